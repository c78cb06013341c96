/*
 * Small stand-in for the maker's UI library, written from this project's calls.
 */
package solnotra.ui.components;

import solnotra.ui.BalfLafManager;

import java.awt.Color;

import javax.swing.JButton;

/**
 * A button that follows dark mode unless told not to. The rounding is not painted here.
 */
public class BalfButton extends JButton
{
    private final Color lightBackground = getBackground();
    private final Color lightForeground = getForeground();
    private boolean darkModeDisabled = false;

    public BalfButton(String text, int rounding)
    {
        super(text);
        BalfLafManager.getInstance().addDarkModeListener(this::setDark);
    }

    public void disableDarkMode()
    {
        setDark(false);
        darkModeDisabled = true;
    }

    private void setDark(boolean dark)
    {
        if (!darkModeDisabled)
        {
            setBackground(dark ? BalfLafManager.DARK_BACKGROUND : lightBackground);
            setForeground(dark ? BalfLafManager.DARK_FOREGROUND : lightForeground);
        }
    }
}
