/*
 * Counts the text of every non-empty cell in one view column of a DataTable and shows the counts
 * as a single-series bar chart in its own window. showChart is the guarded entry point and refuses
 * a negative column.
 */
package solnotra.etraxion.reporting;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.data.category.DefaultCategoryDataset;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * A bar chart of how often each distinct value occurs in a (view) column. Empty cells are not
 * counted.
 */
public class ColumnChartView extends JFrame
{
    public ColumnChartView(DataTable table, int columnIndex, String title)
    {
        super(title);
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        for (int r = 0; r < table.getRowCount(); r++)
        {
            Object value = table.getValueAt(r, columnIndex);
            if (value != null && !value.toString().isEmpty())
            {
                String key = value.toString();
                // Reads the running total for this value, or 0 the first time it is seen; values
                // with equal text share one bar.
                int count = dataset.getColumnKeys().contains(key) ? dataset.getValue("Count", key).intValue() : 0;
                dataset.setValue(count + 1, "Count", key);
            }
        }
        add(new ChartPanel(ChartFactory.createBarChart(title, "Value", "Occurrences", dataset)));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setSize(600, 400);
        setLocationRelativeTo(null);
    }

    public static void showChart(DataTable table, int column, String title)
    {
        // A negative index, as from a table with no selected column, shows a warning instead of a
        // chart.
        if (column < 0)
        {
            JOptionPane.showMessageDialog(null, "No column selected.", "Chart", JOptionPane.WARNING_MESSAGE);
            return;
        }
        new ColumnChartView(table, column, title).setVisible(true);
    }
}
