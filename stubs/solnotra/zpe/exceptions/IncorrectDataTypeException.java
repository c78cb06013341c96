/*
 * Small stand-in for the maker's ZPE library, written from this project's calls.
 */
package solnotra.zpe.exceptions;

public class IncorrectDataTypeException extends Exception
{
    public IncorrectDataTypeException(String message)
    {
        super(message);
    }
}
