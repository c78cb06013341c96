/*
 * Small stand-in for the maker's UI library, written from this project's calls.
 */
package solnotra.ui;

import java.awt.Color;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Properties;

/**
 * A theme is a properties file of colours written as #rrggbb. A window reads the keys
 * background, foreground, titlebar.background and titlebar.foreground; a missing key keeps the
 * window's own colour.
 */
public class UITheme
{
    private final Properties colours = new Properties();

    public static UITheme loadFromFile(String path) throws IOException
    {
        UITheme theme = new UITheme();
        try (Reader r = new FileReader(path))
        {
            theme.colours.load(r);
        }
        return theme;
    }

    public void saveToFile(String path) throws IOException
    {
        try (Writer w = new FileWriter(path))
        {
            colours.store(w, "UI theme");
        }
    }

    public Color getColour(String key, Color fallback)
    {
        String value = colours.getProperty(key);
        return value == null ? fallback : Color.decode(value.trim());
    }
}
