/*
 * Builds a JFreeChart bar chart in its own frame from one table row. Each picked view column whose
 * cell parses as a number becomes a bar named after that column. showChart() checks its input and
 * the selection before opening the chart for the selected row.
 */
package solnotra.etraxion.reporting;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.data.category.DefaultCategoryDataset;

import java.util.Map;
import java.util.TreeMap;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * A bar chart of the selected row's numeric values in the picked columns (view index -> name).
 * Cells that are not numbers are left out.
 */
public class RowChartView extends JFrame
{
    public RowChartView(DataTable table, int row, Map<Integer, String> columns, String title)
    {
        super(title);
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        // The TreeMap orders bars by view column index. Bars that share a name fall into one
        // category, and the later value replaces the earlier one.
        for (Map.Entry<Integer, String> c : new TreeMap<>(columns).entrySet())
        {
            Object value = table.getValueAt(row, c.getKey());
            try
            {
                // A null cell becomes the text "null" and fails to parse, so it is skipped like
                // any other text; " 12.5 " gives 12.5 after trimming.
                dataset.setValue(Double.parseDouble(String.valueOf(value).trim()), "Value", c.getValue());
            }
            catch (NumberFormatException ignored)
            {
            }
        }
        add(new ChartPanel(ChartFactory.createBarChart(getTitle(), "Column", "Value", dataset)));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setSize(600, 400);
        setLocationRelativeTo(null);
    }

    public static void showChart(DataTable table, Map<Integer, String> columns)
    {
        if (columns == null)
        {
            return;
        }
        if (table.getSelectedRow() < 0)
        {
            JOptionPane.showMessageDialog(null, "No row selected.", "Chart", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The title counts rows from 1, so view row 0 is "Row 1".
        new RowChartView(table, table.getSelectedRow(), columns, "Row " + (table.getSelectedRow() + 1)).setVisible(true);
    }
}
