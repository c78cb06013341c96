/*
 * Small stand-in for the maker's UI library, written from this project's calls.
 */
package solnotra.ui.windows;

import java.awt.Color;
import java.awt.Font;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * An undecorated window with the logo, the application's name, a loading line and the
 * copyright, in white on the given colour.
 */
public class BalfSplashScreen extends JFrame
{
    public BalfSplashScreen(String title, String appName, String copyright, String loadingText, ImageIcon logo, Color background, ImageIcon windowIcon)
    {
        super(title);
        setUndecorated(true);
        if (windowIcon != null)
        {
            setIconImage(windowIcon.getImage());
        }

        JLabel name = new JLabel(appName, JLabel.CENTER);
        name.setFont(name.getFont().deriveFont(Font.BOLD, 28f));
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBackground(background);
        panel.setBorder(BorderFactory.createEmptyBorder(20, 40, 20, 40));
        panel.add(new JLabel(logo, JLabel.CENTER));
        panel.add(name);
        panel.add(new JLabel(loadingText, JLabel.CENTER));
        panel.add(new JLabel(copyright, JLabel.CENTER));
        for (Component c : panel.getComponents())
        {
            ((JLabel) c).setAlignmentX(Component.CENTER_ALIGNMENT);
            c.setForeground(Color.white);
        }
        setContentPane(panel);
        pack();
        setLocationRelativeTo(null);
    }

    /**
     * Shows the window, waits the given time and closes it again.
     */
    public void showFor(int milliseconds)
    {
        setVisible(true);
        try
        {
            Thread.sleep(milliseconds);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        dispose();
    }
}
