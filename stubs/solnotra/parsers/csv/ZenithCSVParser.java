/*
 * Small stand-in for the maker's parser library, written from this project's calls.
 */
package solnotra.parsers.csv;

/**
 * The project only creates one of these; it parses its CSV itself.
 */
public class ZenithCSVParser
{
}
