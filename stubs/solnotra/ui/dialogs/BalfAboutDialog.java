/*
 * Small stand-in for the maker's UI library, written from this project's calls.
 */
package solnotra.ui.dialogs;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * The application's name, the message and the extra button, one under the other.
 */
public class BalfAboutDialog extends JDialog
{
    public BalfAboutDialog(String appName, String message, JButton extraButton)
    {
        setTitle("About " + appName);
        JLabel name = new JLabel(appName);
        name.setFont(name.getFont().deriveFont(Font.BOLD, 18f));

        JTextArea text = new JTextArea(message);
        text.setEditable(false);
        text.setOpaque(false);
        text.setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 0));

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        buttons.add(extraButton);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(name, BorderLayout.NORTH);
        getContentPane().add(text, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
    }
}
