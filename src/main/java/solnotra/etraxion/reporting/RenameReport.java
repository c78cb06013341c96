package solnotra.etraxion.reporting;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Asks for a new report name.
 */
public class RenameReport
{
    /**
     * Returns the trimmed new name, or null when the dialog is cancelled or the name is empty.
     */
    public static String showRenameDialog(Component owner, String current)
    {
        String name = JOptionPane.showInputDialog(owner, "Report name:", current);
        // Whitespace-only counts as empty, so "   " gives null.
        if (name == null || name.trim().isEmpty())
        {
            return null;
        }
        return name.trim();
    }
}
