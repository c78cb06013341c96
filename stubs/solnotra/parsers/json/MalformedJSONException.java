/*
 * Small stand-in for the maker's parser library, written from this project's calls.
 */
package solnotra.parsers.json;

/**
 * Thrown when text is not valid JSON.
 */
public class MalformedJSONException extends Exception
{
    public MalformedJSONException(String message)
    {
        super(message);
    }
}
