/*
 * Small stand-in for the maker's UI library, written from this project's calls.
 */
package solnotra.ui.components;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Wraps a JMenuBar in the given colours; toJMenuBar gives the bar itself, so menus added later
 * show in it.
 */
public class BalfMenuBar
{
    private final JMenuBar bar = new JMenuBar();
    private final Color foreground;

    public BalfMenuBar(Color background, Color foreground)
    {
        this.foreground = foreground;
        bar.setBackground(background);
    }

    /**
     * Only the top-level menus take the bar's text colour; their pop-ups keep the usual colours.
     */
    public void add(Menu menu)
    {
        menu.setForeground(foreground);
        bar.add(menu);
    }

    public JMenuBar toJMenuBar()
    {
        return bar;
    }

    /**
     * The search box sits at the right-hand end of the bar.
     */
    public BalfSearchBox addSearchBox()
    {
        BalfSearchBox box = new BalfSearchBox();
        bar.add(Box.createHorizontalGlue());
        bar.add(box);
        return box;
    }

    /**
     * The pane colour is drawn as a line under the bar.
     */
    public void setPaneColour(Color colour)
    {
        bar.setBorder(BorderFactory.createMatteBorder(0, 0, 2, 0, colour));
    }

    public static class Menu extends JMenu
    {
        public Menu(String text, BalfMenuBar owner)
        {
            super(text);
        }
    }

    public static class MenuItem extends JMenuItem
    {
        public MenuItem(String text, BalfMenuBar owner)
        {
            super(text);
        }
    }

    public static class CheckBoxMenuItem extends JCheckBoxMenuItem
    {
        public CheckBoxMenuItem(String text, BalfMenuBar owner)
        {
            super(text);
        }
    }

    public static class Separator extends JPopupMenu.Separator
    {
        public Separator(BalfMenuBar owner)
        {
        }
    }
}
