/*
 * Small stand-in for the maker's UI library, written from this project's calls.
 */
package solnotra.ui.components;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A window's own title bar: the label on the left, extra buttons and the close button on the
 * right. The close button asks the window to close; the window passes that on to fireClose.
 */
public class BalfTitleBar extends JPanel
{
    public interface TitleBarLabelListener
    {
        void labelClicked(MouseEvent e);
    }

    private final JLabel label;
    private final JPanel rightPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 2));
    private TitleBarLabelListener labelListener;
    private ActionListener closeListener;

    public BalfTitleBar(String text, ImageIcon icon, Color background, Color foreground)
    {
        super(new BorderLayout());
        label = new JLabel(text, icon, JLabel.LEFT);
        label.setBorder(BorderFactory.createEmptyBorder(4, 10, 4, 10));
        label.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                if (labelListener != null)
                {
                    labelListener.labelClicked(e);
                }
            }
        });

        JButton close = new JButton("\u00D7");
        close.setToolTipText("Close");
        close.addActionListener(e ->
        {
            Window w = SwingUtilities.getWindowAncestor(this);
            w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
        });
        rightPanel.setOpaque(false);
        rightPanel.add(close);

        add(label, BorderLayout.CENTER);
        add(rightPanel, BorderLayout.EAST);
        setColours(background, foreground);
    }

    public void setColours(Color background, Color foreground)
    {
        setBackground(background);
        label.setForeground(foreground);
    }

    public Color getLabelColour()
    {
        return label.getForeground();
    }

    public void setTitleBarLabelListener(TitleBarLabelListener listener)
    {
        labelListener = listener;
    }

    public void setCloseListener(ActionListener listener)
    {
        closeListener = listener;
    }

    /**
     * Calls the close listener, if one is set.
     */
    public void fireClose()
    {
        if (closeListener != null)
        {
            closeListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "close"));
        }
    }

    public String getLabelText()
    {
        return label.getText();
    }

    public void setLabelText(String text)
    {
        label.setText(text);
    }

    /**
     * Extra buttons go to the left of the close button.
     */
    public void addRightButton(rightPanelButton button)
    {
        rightPanel.add(button, rightPanel.getComponentCount() - 1);
        rightPanel.revalidate();
    }

    /**
     * The icon is scaled to 20 by 20 to fit the bar.
     */
    public static class rightPanelButton extends JButton
    {
        public rightPanelButton(ImageIcon icon)
        {
            super(new ImageIcon(icon.getImage().getScaledInstance(20, 20, Image.SCALE_SMOOTH)));
        }
    }
}
