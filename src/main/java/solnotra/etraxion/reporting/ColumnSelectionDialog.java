package solnotra.etraxion.reporting;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

/**
 * Modal pick of table columns: one check box per visible column, in view order. OK gives the
 * ticked ones as view index to column name; Cancel or closing the window gives null.
 */
public class ColumnSelectionDialog extends JDialog
{
    private final ArrayList<JCheckBox> boxes = new ArrayList<>();
    /**
     * This stays null until OK is pressed, so Cancel or closing the window leaves it null.
     */
    private Map<Integer, String> selectedColumns = null;

    public ColumnSelectionDialog(String title, ReportBuilderMain owner, DataTable table, boolean allSelected)
    {
        // Delegates with an empty preselection, so only allSelected decides what starts ticked.
        this(title, owner, table, new ArrayList<>(), allSelected);
    }

    /**
     * preselected holds view indexes that start ticked; allSelected ticks every box.
     */
    public ColumnSelectionDialog(String title, ReportBuilderMain owner, DataTable table, ArrayList<Integer> preselected, boolean allSelected)
    {
        // The dialog is modal, so setVisible(true) blocks until dispose(). The caller reads
        // getSelectedColumns afterwards.
        super(owner, "Select Columns", true);
        setLayout(new BorderLayout());

        JLabel prompt = new JLabel(title);
        prompt.setBorder(new EmptyBorder(10, 10, 5, 10));
        add(prompt, BorderLayout.NORTH);

        JPanel boxPanel = new JPanel();
        boxPanel.setLayout(new BoxLayout(boxPanel, BoxLayout.Y_AXIS));
        boxPanel.setBorder(new EmptyBorder(5, 10, 5, 10));
        for (int i = 0; i < table.getColumnCount(); i++)
        {
            // Box i stands for view column i. The box's position in boxes is later used as the
            // key.
            JCheckBox box = new JCheckBox(table.getColumnName(i), allSelected || preselected.contains(i));
            boxes.add(box);
            boxPanel.add(box);
        }
        add(new JScrollPane(boxPanel), BorderLayout.CENTER);

        JButton okButton = new JButton("OK");
        JButton cancelButton = new JButton("Cancel");
        okButton.addActionListener(e ->
        {
            // Insertion order follows the ascending loop, so the map keeps view order. OK with
            // nothing ticked gives an empty map, not null.
            selectedColumns = new LinkedHashMap<>();
            for (int i = 0; i < boxes.size(); i++)
            {
                if (boxes.get(i).isSelected())
                {
                    selectedColumns.put(i, boxes.get(i).getText());
                }
            }
            dispose();
        });
        cancelButton.addActionListener(e -> dispose());

        JPanel buttonPanel = new JPanel();
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        add(buttonPanel, BorderLayout.SOUTH);
        // Enter triggers OK.
        getRootPane().setDefaultButton(okButton);

        pack();
        // Adds 40 px of width for the scroll bar and caps the height at 500. For example, a packed
        // height of 700 becomes 500.
        setSize(getWidth() + 40, Math.min(getHeight(), 500));
        setLocationRelativeTo(owner);
    }

    /**
     * View index to column name of the ticked columns, in view order, or null when cancelled.
     */
    public Map<Integer, String> getSelectedColumns()
    {
        return selectedColumns;
    }
}
