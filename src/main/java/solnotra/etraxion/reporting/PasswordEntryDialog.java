/*
 * A modal dialog asks for one password: a labelled field above OK and Cancel buttons. OK sets the
 * confirmed flag and then disposes; Cancel disposes without it, and closing the window also leaves
 * it false. The caller reads both accessors after the blocking setVisible(true) call has returned.
 */
package solnotra.etraxion.reporting;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.border.EmptyBorder;

/**
 * Modal password prompt. After setVisible(true) returns, isConfirmed() tells whether OK was
 * pressed and getPassword() gives the typed text.
 */
public class PasswordEntryDialog extends JDialog
{
    private final JPasswordField passwordField = new JPasswordField(20);
    /**
     * Set only by the OK button; it stays false for Cancel and for closing the window.
     */
    private boolean confirmed = false;

    public PasswordEntryDialog(Frame owner)
    {
        super(owner, "Password", true);

        JPanel fieldPanel = new JPanel(new BorderLayout(5, 5));
        fieldPanel.setBorder(new EmptyBorder(10, 10, 0, 10));
        fieldPanel.add(new JLabel("Password:"), BorderLayout.WEST);
        fieldPanel.add(passwordField, BorderLayout.CENTER);

        JButton okButton = new JButton("OK");
        JButton cancelButton = new JButton("Cancel");
        okButton.addActionListener(e ->
        {
            confirmed = true;
            dispose();
        });
        cancelButton.addActionListener(e -> dispose());

        JPanel buttonPanel = new JPanel();
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);

        add(fieldPanel, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);
        // Makes Enter in the password field act as OK.
        getRootPane().setDefaultButton(okButton);

        pack();
        setLocationRelativeTo(owner);
    }

    public boolean isConfirmed()
    {
        return confirmed;
    }

    public String getPassword()
    {
        // Copies the field's char array into a new String on each call.
        return new String(passwordField.getPassword());
    }
}
