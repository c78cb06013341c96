/*
 * Small stand-in for the maker's ZPE library, written from this project's calls.
 */
package solnotra.zpe.exceptions;

public class ZPERuntimeException extends Exception
{
    public ZPERuntimeException(String message)
    {
        super(message);
    }
}
