/*
 * Small stand-in for the maker's UI library, written from this project's calls.
 */
package solnotra.ui.components;

import solnotra.ui.BalfLafManager;

import java.awt.Color;

import javax.swing.JLabel;

/**
 * A label in the given colour, light on dark in dark mode.
 */
public class BalfLabel extends JLabel
{
    public BalfLabel(String html, Color foreground)
    {
        super(html);
        BalfLafManager.getInstance().addDarkModeListener(dark -> setForeground(dark ? BalfLafManager.DARK_FOREGROUND : foreground));
    }
}
