/*
 * Small stand-in for the maker's UI library, written from this project's calls.
 */
package solnotra.ui.components;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * A pop-up menu in the given colours. The hover colour is left to the look and feel.
 */
public class BalfContextMenu extends JPopupMenu
{
    public BalfContextMenu(Color background, Color foreground, Color hover, Color border)
    {
        setBackground(background);
        setForeground(foreground);
        setBorder(BorderFactory.createLineBorder(border));
    }

    public static class MenuItem extends JMenuItem
    {
        public MenuItem(String text, BalfContextMenu owner)
        {
            super(text);
            setBackground(owner.getBackground());
            setForeground(owner.getForeground());
        }
    }

    public static class Separator extends JPopupMenu.Separator
    {
        public Separator(BalfContextMenu owner)
        {
        }
    }
}
