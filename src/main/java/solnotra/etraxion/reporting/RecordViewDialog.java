/*
 * A modal form edits one table row at a time, with one label and text field per view column and
 * the current row index held in a field. Previous, Next and Close each call write() first, which
 * copies the changed editable fields into the current row. The dialog then moves or closes, and
 * showRow() loads the new row's cells. The field list is indexed by view column, so fields.get(c)
 * always pairs with table column c.
 */
package solnotra.etraxion.reporting;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Shows one table row at a time as a form of the visible columns. Previous, Next and Close write
 * the changed fields back to the table; calculated columns are shown read-only.
 */
public class RecordViewDialog extends JDialog
{
    private final DataTable table;
    private final ArrayList<JTextField> fields = new ArrayList<>();
    private final JLabel positionLabel = new JLabel();
    private int row;

    public RecordViewDialog(ReportBuilderMain owner, DataTable table)
    {
        super(owner, "Record View", true);
        this.table = table;
        // Commits any cell edit in progress, so the form loads the edited value and not the one
        // the model held before.
        if (table.isEditing())
        {
            table.getCellEditor().stopCellEditing();
        }
        // With no selection, getSelectedRow() is -1, so the form starts on the first row.
        row = Math.max(table.getSelectedRow(), 0);

        // Zero rows means as many rows as needed, in two columns: label, then field.
        JPanel form = new JPanel(new GridLayout(0, 2, 5, 5));
        form.setBorder(new EmptyBorder(10, 10, 10, 10));
        for (int c = 0; c < table.getColumnCount(); c++)
        {
            JTextField field = new JTextField(25);
            field.setEditable(table.getColumnData().get(c).getType() != DataTable.ColumnType.CALCULATED);
            fields.add(field);
            form.add(new JLabel(table.getColumnName(c) + ":"));
            form.add(field);
        }

        JButton previousButton = new JButton("Previous");
        JButton nextButton = new JButton("Next");
        JButton closeButton = new JButton("Close");
        previousButton.addActionListener(e -> move(-1));
        nextButton.addActionListener(e -> move(1));
        closeButton.addActionListener(e ->
        {
            write();
            dispose();
        });

        JPanel buttons = new JPanel();
        buttons.add(previousButton);
        buttons.add(positionLabel);
        buttons.add(nextButton);
        buttons.add(closeButton);

        add(new JScrollPane(form), BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);

        showRow();
        pack();
        // Widens the dialog by 20 pixels and caps its height at 600, leaving a long form to the
        // scroll pane.
        setSize(getWidth() + 20, Math.min(getHeight(), 600));
        setLocationRelativeTo(owner);
    }

    private void move(int step)
    {
        write();
        // Clamps to the row range. With 5 rows, Next on row 4 gives min(5, 4) = 4 and Previous on
        // row 0 gives max(0, -1) = 0. With no rows the result is 0.
        row = Math.max(0, Math.min(row + step, table.getRowCount() - 1));
        showRow();
    }

    private void showRow()
    {
        // With an empty table, row 0 is past the end, and the fields are left as they are.
        if (row >= table.getRowCount())
        {
            positionLabel.setText("No records");
            return;
        }
        positionLabel.setText("Record " + (row + 1) + " of " + table.getRowCount());
        for (int c = 0; c < fields.size(); c++)
        {
            fields.get(c).setText(Objects.toString(table.getValueAt(row, c), ""));
        }
    }

    /**
     * Writes only the fields whose text differs from the cell, so untouched cells stay as they
     * are (a null cell is not turned into "").
     */
    private void write()
    {
        if (row >= table.getRowCount())
        {
            return;
        }
        for (int c = 0; c < fields.size(); c++)
        {
            String text = fields.get(c).getText();
            if (fields.get(c).isEditable() && !text.equals(Objects.toString(table.getValueAt(row, c), "")))
            {
                // Stores the text as a String, whatever the cell held before.
                table.setValueAt(text, row, c);
            }
        }
    }
}
