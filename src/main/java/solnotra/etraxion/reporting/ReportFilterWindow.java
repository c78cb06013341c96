package solnotra.etraxion.reporting;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

/**
 * Modal filter picker: a tab per visible column listing its distinct values, all ticked at the
 * start. Apply keeps, for each column with a value unticked, the ticked values under the column's
 * model index. Cancel or closing the window leaves the result empty, which means no filter.
 */
public class ReportFilterWindow extends JDialog
{
    /**
     * Filled only by Apply, so it stays empty after Cancel or closing the window.
     */
    private final Map<Integer, Set<String>> selectedFilters = new HashMap<>();

    public ReportFilterWindow(ReportBuilderMain owner, DataTable table)
    {
        super(owner, "Filter Rows", true);

        JTabbedPane tabs = new JTabbedPane();
        Map<Integer, ArrayList<JCheckBox>> columnBoxes = new HashMap<>();

        for (int c = 0; c < table.getColumnCount(); c++)
        {
            // Keyed by model index, so the result still holds if the view columns are reordered.
            int modelColumn = table.convertColumnIndexToModel(c);

            // Distinct values over every model row, so rows hidden by an earlier filter show up too.
            TreeSet<String> values = new TreeSet<>();
            for (int r = 0; r < table.getModel().getRowCount(); r++)
            {
                Object value = table.getModel().getValueAt(r, modelColumn);
                // Null cells are never listed, so they can be neither kept nor dropped here.
                if (value != null)
                {
                    // The TreeSet drops duplicates and sorts as strings, so "10" comes before "9".
                    values.add(value.toString());
                }
            }

            JPanel boxPanel = new JPanel();
            boxPanel.setLayout(new BoxLayout(boxPanel, BoxLayout.Y_AXIS));
            ArrayList<JCheckBox> boxes = new ArrayList<>();
            for (String value : values)
            {
                // An empty value shows as "(blank)". The real value rides in the client property,
                // and Apply reads that.
                JCheckBox box = new JCheckBox(value.isEmpty() ? "(blank)" : value, true);
                box.putClientProperty("value", value);
                boxes.add(box);
                boxPanel.add(box);
            }
            columnBoxes.put(modelColumn, boxes);
            tabs.addTab(table.getColumnName(c), new JScrollPane(boxPanel));
        }

        JButton applyButton = new JButton("Apply");
        JButton cancelButton = new JButton("Cancel");
        applyButton.addActionListener(e ->
        {
            for (Map.Entry<Integer, ArrayList<JCheckBox>> entry : columnBoxes.entrySet())
            {
                Set<String> kept = new HashSet<>();
                for (JCheckBox box : entry.getValue())
                {
                    if (box.isSelected())
                    {
                        kept.add((String) box.getClientProperty("value"));
                    }
                }
                // A column with every box still ticked adds no entry. One with every box unticked
                // gets an empty set.
                if (kept.size() < entry.getValue().size())
                {
                    selectedFilters.put(entry.getKey(), kept);
                }
            }
            dispose();
        });
        cancelButton.addActionListener(e -> dispose());

        JPanel buttons = new JPanel();
        buttons.add(applyButton);
        buttons.add(cancelButton);

        add(tabs, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        setSize(new Dimension(450, 400));
        setLocationRelativeTo(owner);
    }

    /**
     * Model column index to the values to keep, only for the narrowed columns; empty for no filter.
     */
    public Map<Integer, Set<String>> getSelectedFilters()
    {
        return selectedFilters;
    }
}
