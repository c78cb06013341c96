/*
 * Small stand-in for the maker's ZPE library, written from this project's calls.
 */
package solnotra.zpe.exceptions;

public class ExitHalt extends Exception
{
    public ExitHalt(String message)
    {
        super(message);
    }
}
