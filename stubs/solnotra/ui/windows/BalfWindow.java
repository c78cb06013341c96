/*
 * Small stand-in for the maker's UI library, written from this project's calls.
 */
package solnotra.ui.windows;

import solnotra.ui.BalfLafManager;
import solnotra.ui.UITheme;
import solnotra.ui.components.BalfMenuBar;
import solnotra.ui.components.BalfTitleBar;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A frame with its own title bar, menu bar and footer. The system's window frame stays (no
 * rounded corners here), and closing it goes through the title bar's close listener as the
 * title bar's own close button does. Without initialise() the title bar exists but is not shown,
 * the menu bar is the frame's usual one and there is no footer.
 */
public class BalfWindow extends JFrame
{
    private final BalfTitleBar titleBar;
    private final JPanel header = new JPanel(new BorderLayout());
    private Footer footer;
    private BalfMenuBar menu;
    private Dimension normalSize;
    private Point normalLocation;
    private Color[] ownColours;

    public BalfWindow(String title, int rounding, Color titleBarColour, Color titleTextColour, ImageIcon icon)
    {
        super(title);
        titleBar = new BalfTitleBar(title, icon, titleBarColour, titleTextColour);
        if (icon != null)
        {
            setIconImage(icon.getImage());
        }

        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                titleBar.fireClose();
            }
        });
        // Remembers the bounds the window has when it is neither maximised nor minimised.
        addComponentListener(new ComponentAdapter()
        {
            @Override
            public void componentResized(ComponentEvent e)
            {
                rememberNormalBounds();
            }

            @Override
            public void componentMoved(ComponentEvent e)
            {
                rememberNormalBounds();
            }
        });
        BalfLafManager.getInstance().addThemeListener(this::applyTheme);
    }

    /**
     * Puts the title bar at the top (the menu goes under it) and the footer at the bottom.
     */
    public void initialise()
    {
        footer = new Footer(titleBar.getBackground(), titleBar.getLabelColour());
        header.add(titleBar, BorderLayout.NORTH);
        getContentPane().add(header, BorderLayout.NORTH);
        getContentPane().add(footer, BorderLayout.SOUTH);
    }

    public BalfTitleBar getTitleBar()
    {
        return titleBar;
    }

    public void setTitleBarText(String text)
    {
        titleBar.setLabelText(text);
    }

    /**
     * The menu bar stays a JMenuBar inside the window either way, so its accelerators work.
     */
    public void setMenu(BalfMenuBar menuBar)
    {
        if (footer == null)
        {
            setJMenuBar(menuBar.toJMenuBar());
        }
        else
        {
            if (menu != null)
            {
                header.remove(menu.toJMenuBar());
            }
            header.add(menuBar.toJMenuBar(), BorderLayout.CENTER);
            header.revalidate();
        }
        menu = menuBar;
    }

    public BalfMenuBar getMenu()
    {
        return menu;
    }

    /**
     * Null until initialise() has run.
     */
    public Footer getFooter()
    {
        return footer;
    }

    /**
     * Reads the WIDTH, HEIGHT, XPOS, YPOS (numbers, possibly with decimals) and MAXIMISED values;
     * missing ones leave the window as it is.
     */
    public void readStandardProperties(Properties properties)
    {
        if (properties.containsKey("WIDTH") && properties.containsKey("HEIGHT"))
        {
            setSize((int) Double.parseDouble(properties.getProperty("WIDTH")), (int) Double.parseDouble(properties.getProperty("HEIGHT")));
        }
        if (properties.containsKey("XPOS") && properties.containsKey("YPOS"))
        {
            setLocation((int) Double.parseDouble(properties.getProperty("XPOS")), (int) Double.parseDouble(properties.getProperty("YPOS")));
        }
        normalSize = getSize();
        normalLocation = getLocation();
        if ("true".equals(properties.getProperty("MAXIMISED")))
        {
            setExtendedState(MAXIMIZED_BOTH);
        }
    }

    public boolean isMaximised()
    {
        return (getExtendedState() & MAXIMIZED_BOTH) == MAXIMIZED_BOTH;
    }

    public Dimension getNormalFrameSize()
    {
        return getExtendedState() != NORMAL && normalSize != null ? normalSize : getSize();
    }

    public Point getNormalFrameLocation()
    {
        return getExtendedState() != NORMAL && normalLocation != null ? normalLocation : getLocation();
    }

    private void rememberNormalBounds()
    {
        if (getExtendedState() == NORMAL)
        {
            normalSize = getSize();
            normalLocation = getLocation();
        }
    }

    public void dockTop()
    {
        dock(0, 0, 1, 0.5);
    }

    public void dockBottom()
    {
        dock(0, 0.5, 1, 0.5);
    }

    public void dockLeft()
    {
        dock(0, 0, 0.5, 1);
    }

    public void dockRight()
    {
        dock(0.5, 0, 0.5, 1);
    }

    /**
     * Gives the window the part of the screen's usable area (less task bars) named by the
     * fractions.
     */
    private void dock(double x, double y, double width, double height)
    {
        Rectangle r = getGraphicsConfiguration().getBounds();
        Insets i = Toolkit.getDefaultToolkit().getScreenInsets(getGraphicsConfiguration());
        int w = r.width - i.left - i.right;
        int h = r.height - i.top - i.bottom;
        setExtendedState(NORMAL);
        setBounds(r.x + i.left + (int) (w * x), r.y + i.top + (int) (h * y), (int) (w * width), (int) (h * height));
    }

    /**
     * Makes the theme the current one, which colours this window.
     */
    public void setTheme(UITheme theme)
    {
        BalfLafManager.getInstance().setTheme(theme);
    }

    /**
     * Lets the user pick a theme file and applies it; null when cancelled or unreadable.
     */
    public UITheme openThemeUsingDialog()
    {
        JFileChooser chooser = new JFileChooser();
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
        {
            return null;
        }
        try
        {
            UITheme theme = UITheme.loadFromFile(chooser.getSelectedFile().getAbsolutePath());
            setTheme(theme);
            return theme;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * A null theme brings back the colours the window had before its first theme.
     */
    private void applyTheme(UITheme theme)
    {
        if (ownColours == null)
        {
            ownColours = new Color[]{getContentPane().getBackground(), getContentPane().getForeground(), titleBar.getBackground(), titleBar.getLabelColour()};
        }
        UITheme t = theme == null ? new UITheme() : theme;
        getContentPane().setBackground(t.getColour("background", ownColours[0]));
        getContentPane().setForeground(t.getColour("foreground", ownColours[1]));
        titleBar.setColours(t.getColour("titlebar.background", ownColours[2]), t.getColour("titlebar.foreground", ownColours[3]));
        if (footer != null)
        {
            footer.setColours(titleBar.getBackground(), titleBar.getLabelColour());
        }
        repaint();
    }

    /**
     * A line at the bottom of the window: text on the left, status on the right.
     */
    public static class Footer extends JPanel
    {
        private final JLabel text = new JLabel();
        private final JLabel status = new JLabel();

        public Footer(Color background, Color foreground)
        {
            super(new BorderLayout());
            setBorder(BorderFactory.createEmptyBorder(3, 10, 3, 10));
            add(text, BorderLayout.WEST);
            add(status, BorderLayout.EAST);
            setColours(background, foreground);
        }

        public void setColours(Color background, Color foreground)
        {
            setBackground(background);
            text.setForeground(foreground);
            status.setForeground(foreground);
        }

        public void setText(String html)
        {
            text.setText(html);
        }

        public void setStatusText(String text)
        {
            status.setText(text);
        }
    }
}
