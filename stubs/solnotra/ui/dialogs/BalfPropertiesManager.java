/*
 * Small stand-in for the maker's UI library, written from this project's calls.
 */
package solnotra.ui.dialogs;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;
import java.util.TreeSet;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * A table of the properties, one row a key; the values can be edited and Save writes them all
 * to the file.
 */
public class BalfPropertiesManager extends JDialog
{
    public BalfPropertiesManager(Properties properties, File file)
    {
        setTitle(file.getName());
        DefaultTableModel model = new DefaultTableModel(new Object[]{"Property", "Value"}, 0)
        {
            @Override
            public boolean isCellEditable(int row, int column)
            {
                return column == 1;
            }
        };
        for (String key : new TreeSet<>(properties.stringPropertyNames()))
        {
            model.addRow(new Object[]{key, properties.getProperty(key)});
        }
        JTable table = new JTable(model);

        JButton save = new JButton("Save");
        save.addActionListener(e ->
        {
            if (table.isEditing())
            {
                table.getCellEditor().stopCellEditing();
            }
            for (int i = 0; i < model.getRowCount(); i++)
            {
                properties.setProperty(model.getValueAt(i, 0).toString(), model.getValueAt(i, 1).toString());
            }
            try (OutputStream out = new FileOutputStream(file))
            {
                properties.store(out, null);
            }
            catch (IOException ex)
            {
                JOptionPane.showMessageDialog(table, "Could not save " + file + ": " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(save);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
    }
}
