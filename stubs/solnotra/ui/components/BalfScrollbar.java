/*
 * Small stand-in for the maker's UI library, written from this project's calls.
 */
package solnotra.ui.components;

import solnotra.ui.BalfLafManager;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JScrollPane;

/**
 * A scroll pane whose empty viewport follows dark mode.
 */
public class BalfScrollbar extends JScrollPane
{
    private final Color lightBackground = getViewport().getBackground();

    public BalfScrollbar()
    {
        BalfLafManager.getInstance().addDarkModeListener(dark -> getViewport().setBackground(dark ? BalfLafManager.DARK_BACKGROUND : lightBackground));
    }

    public BalfScrollbar(Component view)
    {
        this();
        setViewportView(view);
    }
}
