/*
 * Small stand-in for the maker's helper library, written from this project's calls.
 */
package solnotra;

import java.awt.Color;

/**
 * Turns colour text from scripts into colours.
 */
public class ColourUtils
{
    /**
     * Reads a hex colour ("#00ff00" or "00ff00") or a name of a java.awt.Color constant ("red",
     * "dark gray").
     */
    public static Color parseColor(String text)
    {
        String s = text.trim();
        if (s.startsWith("#"))
        {
            return Color.decode(s);
        }
        try
        {
            return (Color) Color.class.getField(s.toUpperCase().replace(' ', '_')).get(null);
        }
        catch (ReflectiveOperationException e)
        {
            return Color.decode("#" + s);
        }
    }
}
