/*
 * Small stand-in for the maker's UI library, written from this project's calls.
 */
package solnotra.ui.components;

import solnotra.ui.BalfLafManager;

import java.awt.Color;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * A panel that follows dark mode.
 */
public class BalfPanel extends JPanel
{
    private final Color lightBackground = getBackground();

    public BalfPanel()
    {
        BalfLafManager.getInstance().addDarkModeListener(dark -> setBackground(dark ? BalfLafManager.DARK_BACKGROUND : lightBackground));
    }

    public BalfPanel(LayoutManager layout)
    {
        this();
        setLayout(layout);
    }
}
