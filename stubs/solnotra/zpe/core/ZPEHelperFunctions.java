/*
 * Small stand-in for the maker's ZPE library, written from this project's calls.
 */
package solnotra.zpe.core;

import solnotra.parsers.json.MalformedJSONException;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.interfaces.ZPEType;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * Helpers for fetching JSON and styling console text.
 */
public class ZPEHelperFunctions
{
    private static final String RESET = "\u001B[0m";

    /**
     * Reads the address and decodes its JSON.
     */
    public static ZPEType urlToJson(String url) throws IOException, MalformedJSONException
    {
        try (InputStream in = URI.create(url).toURL().openStream())
        {
            return new ZenithJSONParser().jsonDecode(new String(in.readAllBytes(), StandardCharsets.UTF_8), false);
        }
    }

    public static String setConsoleEffectToCyan(String text)
    {
        return "\u001B[36m" + text + RESET;
    }

    public static String setConsoleEffectToItalic(String text)
    {
        return "\u001B[3m" + text + RESET;
    }
}
