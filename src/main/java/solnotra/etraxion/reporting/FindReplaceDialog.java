/*
 * Runs case-insensitive literal find and replace over a DataTable from a non-modal dialog. Each
 * action rebuilds its pattern from the current Find text and first finishes any cell edit in
 * progress, so the typed value is what gets searched. Replace and Find Next share the table
 * selection as their cursor: Replace rewrites the selected cell and then calls Find Next to move
 * on. replaceCell is the single write path and refuses calculated columns, so Replace All counts
 * only the cells it actually changed.
 */
package solnotra.etraxion.reporting;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Non-modal find and replace over the visible cells. Matching ignores case. Find Next searches row
 * by row from the selected cell, wrapping round, and selects the cell it finds; Replace changes
 * the selected cell when it holds a match; Replace All changes every matching cell. Calculated
 * columns are searched but never written.
 */
public class FindReplaceDialog extends JDialog
{
    private final DataTable table;
    private final JTextField findField = new JTextField(20);
    private final JTextField replaceField = new JTextField(20);

    public FindReplaceDialog(ReportBuilderMain owner, DataTable table)
    {
        super(owner, "Find and Replace", false);
        this.table = table;

        JPanel fields = new JPanel(new GridLayout(2, 2, 5, 5));
        fields.setBorder(new EmptyBorder(10, 10, 10, 10));
        fields.add(new JLabel("Find:"));
        fields.add(findField);
        fields.add(new JLabel("Replace with:"));
        fields.add(replaceField);

        JButton findButton = new JButton("Find Next");
        JButton replaceButton = new JButton("Replace");
        JButton replaceAllButton = new JButton("Replace All");
        JButton closeButton = new JButton("Close");
        findButton.addActionListener(e -> findNext());
        replaceButton.addActionListener(e -> replace());
        replaceAllButton.addActionListener(e -> replaceAll());
        closeButton.addActionListener(e -> dispose());

        JPanel buttons = new JPanel();
        buttons.add(findButton);
        buttons.add(replaceButton);
        buttons.add(replaceAllButton);
        buttons.add(closeButton);

        add(fields, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(findButton);

        pack();
        setLocationRelativeTo(owner);
    }

    private Pattern pattern()
    {
        // Quoting makes the Find text match literally, so characters such as . or * are not regex
        // operators; UNICODE_CASE extends case folding beyond ASCII.
        return Pattern.compile(Pattern.quote(findField.getText()), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    private boolean matches(int row, int column)
    {
        Object value = table.getValueAt(row, column);
        // Null cells never match; any other value matches when its toString text contains the Find
        // text anywhere.
        return value != null && pattern().matcher(value.toString()).find();
    }

    private void findNext()
    {
        int rows = table.getRowCount();
        int columns = table.getColumnCount();
        // An empty search or an empty table leaves the selection as it is.
        if (findField.getText().isEmpty() || rows == 0 || columns == 0)
        {
            return;
        }
        stopEditing();

        // Cells are numbered row by row; the search starts just after the selected cell.
        int start = Math.max(table.getSelectedRow(), 0) * columns + Math.max(table.getSelectedColumn(), -1) + 1;
        // With no selection the start is 0 * columns + (-1) + 1 = 0, the first cell. With 3 rows,
        // 4 columns and cell (1, 2) selected, start is 7, so the first cell tried is row 1, column
        // 3. The modulo wraps past cell 11 back to 0, and the last of the 12 steps lands on the
        // selected cell itself.
        for (int i = 0; i < rows * columns; i++)
        {
            int cell = (start + i) % (rows * columns);
            if (matches(cell / columns, cell % columns))
            {
                table.changeSelection(cell / columns, cell % columns, false, false);
                table.scrollRectToVisible(table.getCellRect(cell / columns, cell % columns, true));
                return;
            }
        }
        JOptionPane.showMessageDialog(this, "\"" + findField.getText() + "\" was not found.");
    }

    private void replace()
    {
        stopEditing();
        int row = table.getSelectedRow();
        int column = table.getSelectedColumn();
        // Only a selected cell that still holds a match is rewritten; otherwise Replace acts just
        // as Find Next.
        if (!findField.getText().isEmpty() && row > -1 && column > -1 && matches(row, column))
        {
            replaceCell(row, column);
        }
        findNext();
    }

    private void replaceAll()
    {
        if (findField.getText().isEmpty())
        {
            return;
        }
        stopEditing();

        int count = 0;
        for (int row = 0; row < table.getRowCount(); row++)
        {
            for (int column = 0; column < table.getColumnCount(); column++)
            {
                // The count rises only when replaceCell writes, so matching cells in calculated
                // columns are passed over and not counted.
                if (matches(row, column) && replaceCell(row, column))
                {
                    count++;
                }
            }
        }
        JOptionPane.showMessageDialog(this, count + " cell(s) replaced.");
    }

    private boolean replaceCell(int row, int column)
    {
        // The column index is used directly as an index into getColumnData.
        if (table.getColumnData().get(column).getType() == DataTable.ColumnType.CALCULATED)
        {
            return false;
        }
        // Both callers check matches first, so the value is not null here.
        String value = table.getValueAt(row, column).toString();
        // quoteReplacement keeps $ and \ in the replacement literal. Every occurrence in the cell
        // is replaced, e.g. finding "ab" in "Abcab" with "x" gives "xcx".
        table.setValueAt(pattern().matcher(value).replaceAll(Matcher.quoteReplacement(replaceField.getText())), row, column);
        return true;
    }

    private void stopEditing()
    {
        // Stopping the editor commits the typed text to the table before cells are read or
        // written.
        if (table.isEditing())
        {
            table.getCellEditor().stopCellEditing();
        }
    }
}
