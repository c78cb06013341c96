/*
 * Drives the builder's scripting features: macros bound to the table and the main window, the
 * macro editor and saved macros that return as buttons, calculated columns, and the standalone
 * code editor. The table() helper fills the builder's own table on the event thread and makes its
 * first column the primary key. The macro() helper binds a TableObject as "table" and a
 * WindowObject as "window", runs the code on the event thread and returns the value the code
 * evaluates to. Cell colours are read through prepareRenderer, the same path the table uses to
 * paint a cell.
 */
package solnotra.etraxion.reporting;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solnotra.etraxion.eTraxion;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.gui.ZPEMacroInterface;
import solnotra.zpe.interfaces.ZPEType;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.table.DefaultTableModel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ScriptingTest
{
    /** Gives the builder's table the columns (TEXT, or CALCULATED with the expression after "=") and rows. */
    private static DataTable table(ReportBuilderMain main, String[] columns, Object[]... rows) throws Exception
    {
        DataTable t = TestSupport.table(main);
        return TestSupport.onEdt(() ->
        {
            for (String c : columns)
            {
                // A split limit of 2 keeps any later '=' inside the expression: "Total=Mark1 +
                // Mark2" gives the name Total and the expression "Mark1 + Mark2".
                String[] parts = c.split("=", 2);
                DataTable.DataColumn d = new DataTable.DataColumn("");
                d.setName(parts[0]);
                // A column with no '=' keeps the type a new DataColumn starts with.
                if (parts.length > 1)
                {
                    d.setType(DataTable.ColumnType.CALCULATED);
                    d.setData(parts[1]);
                }
                t.addColumnData(d);
            }
            DefaultTableModel model = (DefaultTableModel) t.getModel();
            // Rows the table already holds are dropped, so the model holds exactly the given rows.
            model.setRowCount(0);
            for (Object[] r : rows)
            {
                model.addRow(r);
            }
            // The first named column becomes the primary key.
            t.setPrimaryKeyColumns(new ArrayList<>(List.of(columns[0])), false);
            return t;
        });
    }

    /** Runs a macro the way the sidebar buttons and Run do. */
    private static ZPEType macro(ReportBuilderMain main, String code) throws Exception
    {
        return TestSupport.onEdt(() ->
        {
            ZPERuntimeEnvironment z = new ZPERuntimeEnvironment(3);
            Map<String, ZPEType> vars = new HashMap<>();
            // TestSupport.table(main) is the builder's own table, so whatever a macro changes is
            // visible through the DataTable the tests read.
            vars.put("table", new TableObject(z, ZPEKit.getGlobalFunction(z), TestSupport.table(main)));
            vars.put("window", new WindowObject(z, ZPEKit.getGlobalFunction(z), main));
            // Returns what the code evaluates to; the sorted-table test ends its code with n to
            // read a value back this way.
            return ZPEKit.interpret(new ZPERuntimeEnvironment(), code, new ZPEType[]{}, false, vars, false);
        });
    }

    private static Color background(DataTable t, int row, int column) throws Exception
    {
        // Asks the renderer for the cell exactly as the table would paint it, so highlight colours
        // applied in prepareRenderer are included.
        return TestSupport.onEdt(() -> t.prepareRenderer(t.getCellRenderer(row, column), row, column).getBackground());
    }

    @Test
    void macroChangesTheTable(@TempDir Path dir) throws Exception
    {
        ReportBuilderMain main = TestSupport.newBuilder();
        DataTable t = table(main, new String[]{"Name", "Mark"}, new Object[]{"Ann", "50"}, new Object[]{"Bob", "70"},
                new Object[]{"Cy", "75"});
        Path csv = dir.resolve("out.csv");
        String db = dir.resolve("m.db").toString();
        // Trace: row_count 3 and column_count 2 give 3 * 10 + 2 = 32 in Ann's Mark.
        // search_by_column(m, '7') finds rows 1 and 2 (70 and 75), joined as "1+2"; adding
        // read_cell(2, 0) "Cy" puts "1+2Cy" in Bob's Name. Row 2 is then removed and Bob's Mark
        // emptied. Row 0 and column 0 stay highlighted, while row 1 and column 1 are highlighted
        // and then cleared.
        macro(main, "var m = table.get_column_number_by_name('Mark');"
                + "table.write_cell(0, m, table.row_count() * 10 + table.column_count());"
                + "table.write_cell(1, 0, table.search_by_column(m, '7').join('+') + table.read_cell(2, 0));"
                + "table.remove_row(2); table.empty_cell(1, m);"
                + "table.highlight_row(0); table.highlight_row(1); table.unhighlight_row(1);"
                + "table.highlight_column(0); table.highlight_column(1); table.unhighlight_column(1);"
                + "table.to_csv('" + csv + "'); window.save('" + db + "');"
                + "table.write_cell(0, 0, 'Changed'); window.open('" + db + "');");

        // "Changed" is written after the save and then thrown away when window.open reloads the
        // saved file, which is why cell (0, 0) still reads Ann.
        assertEquals(2, t.getRowCount());
        assertEquals("Ann", t.getValueAt(0, 0).toString());
        assertEquals("32", t.getValueAt(0, 1).toString());
        assertEquals("1+2Cy", t.getValueAt(1, 0).toString());
        assertTrue(t.getValueAt(1, 1) == null || t.getValueAt(1, 1).toString().isEmpty());
        assertTrue(Files.readString(csv).contains("1+2Cy"), Files.readString(csv));
        // Each cell covered by a highlighted row or column is painted green, but (1, 1) sits in a
        // row and a column that were both cleared.
        assertEquals(Color.GREEN, background(t, 0, 1));
        assertEquals(Color.GREEN, background(t, 1, 0));
        assertNotEquals(Color.GREEN, background(t, 1, 1));

        // A macro's throw surfaces as a ZPERuntimeException whose message holds the thrown text.
        ZPERuntimeException e = assertThrows(ZPERuntimeException.class, () -> macro(main, "throw Error('bad mark')"));
        assertTrue(e.getMessage().contains("bad mark"), e.getMessage());
    }

    @Test
    void highlightWithOnlyAForegroundKeepsTheDefaultBackground() throws Exception
    {
        ReportBuilderMain main = TestSupport.newBuilder();
        DataTable t = table(main, new String[]{"Name", "Mark"}, new Object[]{"Ann", "50"}, new Object[]{"Bob", "70"});
        // Leaving the background argument undefined changes only the foreground: row 0 gets red
        // text over the default green highlight.
        macro(main, "table.highlight_row(0, undefined, 'red')");
        assertEquals(List.of(Color.RED, Color.GREEN), colours(t, 0, 1));
        // The same rule applies to columns: cell (1, 0) gets blue text over the green background.
        macro(main, "table.highlight_column(0, undefined, 'blue')");
        assertEquals(List.of(Color.BLUE, Color.GREEN), colours(t, 1, 0));
    }

    private static List<Color> colours(DataTable t, int row, int column) throws Exception
    {
        return TestSupport.onEdt(() ->
        {
            Component c = t.prepareRenderer(t.getCellRenderer(row, column), row, column);
            return List.of(c.getForeground(), c.getBackground());
        });
    }

    @Test
    void macroEditorRunsAndSavedMacrosComeBackAsButtons(@TempDir Path dir) throws Exception
    {
        ReportBuilderMain main = TestSupport.newBuilder();
        DataTable t = table(main, new String[]{"Name", "Mark"}, new Object[]{"Ann", "50"});
        // The editor opens as its own frame, so it is found by type among the showing frames.
        ZPEMacroInterface editor = TestSupport.onEdt(() ->
        {
            TestSupport.button(main.getRootPane(), "Open ZPE Macro Interface Editor").doClick();
            for (Frame f : Frame.getFrames())
            {
                if (f instanceof ZPEMacroInterface m && m.isShowing())
                {
                    return m;
                }
            }
            return null;
        });
        TestSupport.onEdt(() ->
        {
            // Code typed into the editor and run with Run acts on the builder's table.
            TestSupport.find(editor.getRootPane(), JTextArea.class).setText("table.write_cell(0, 1, 'Zed')");
            TestSupport.button(editor.getRootPane(), "Run").doClick();
            editor.dispose();
            return null;
        });
        assertEquals("Zed", t.getValueAt(0, 1).toString());

        String db = dir.resolve("macros.db").toString();
        TestSupport.onEdt(() ->
        {
            // A macro put straight into the map is saved with the file. After a fresh builder
            // opens the file, a button named after the macro runs it.
            main.macros.put("Grade", "table.write_cell(0, 1, 'A')");
            return main.saveFile(db);
        });
        ReportBuilderMain again = TestSupport.newBuilder();
        TestSupport.onEdt(() ->
        {
            again.openFile(db);
            TestSupport.button(again.getRootPane(), "Grade").doClick();
            return null;
        });
        assertEquals("A", TestSupport.table(again).getValueAt(0, 1).toString());
    }

    @Test
    void removeRowTakesTheRowTheMacroReadsInASortedTable() throws Exception
    {
        ReportBuilderMain main = TestSupport.newBuilder();
        DataTable t = table(main, new String[]{"Name"}, new Object[]{"Ann"}, new Object[]{"Bob"});
        TestSupport.onEdt(() ->
        {
            // The first toggle sorts column 0 ascending and the second reverses it, so view row 0
            // is Bob while model row 0 is Ann.
            t.getRowSorter().toggleSortOrder(0);
            t.getRowSorter().toggleSortOrder(0);
            return null;
        });
        // read_cell and remove_row both take view indexes, so the macro removes the same row it
        // read (Bob), leaving Ann.
        assertEquals("Bob", macro(main, "var n = table.read_cell(0, 0); table.remove_row(0); n").toString());
        assertEquals("Ann", t.getValueAt(0, 0).toString());
    }

    @Test
    void openingAFileDropsTheMacrosOfTheFileBefore(@TempDir Path dir) throws Exception
    {
        ReportBuilderMain main = TestSupport.newBuilder();
        table(main, new String[]{"Name"}, new Object[]{"Ann"});
        String a = dir.resolve("a.db").toString(), b = dir.resolve("b.db").toString();
        ReportBuilderMain again = TestSupport.newBuilder();
        TestSupport.onEdt(() ->
        {
            // Trace: b is saved with no macros, then Old is added and saved into a. Opening b must
            // clear Old from main, so the second save of b still holds no macros and a fresh
            // builder that opens b shows no Old button.
            main.saveFile(b);
            main.macros.put("Old", "1");
            main.saveFile(a);
            main.openFile(b);
            main.saveFile(b);
            again.openFile(b);
            return null;
        });
        // button() returns null when no button has that text.
        assertNull(TestSupport.button(again.getRootPane(), "Old"));
    }

    @Test
    void calculatedColumnsFollowTheirRow() throws Exception
    {
        // Rows give values only for the four plain columns, and the three calculated columns are
        // filled in by reload. "Bad=Mark1 +" is an incomplete expression.
        DataTable t = table(TestSupport.newBuilder(), new String[]{"Mark1", "Mark2", "Name", "Surname",
                "Total=Mark1 + Mark2", "Full=Name + Surname", "Bad=Mark1 +"},
                new Object[]{"50", "40", "Ann", "Lee"}, new Object[]{"1", "2", "Bob", "Ray"});
        TestSupport.onEdt(() ->
        {
            t.reload(); // as openFile does once the rows are in
            return null;
        });
        // The marks are text, yet Total adds them as numbers: 50 + 40 = 90. Full joins the two
        // texts, giving BobRay.
        assertEquals("90", t.getValueAt(0, 4).toString());
        assertEquals("3", t.getValueAt(1, 4).toString());
        assertEquals("BobRay", t.getValueAt(1, 5).toString());
        // An expression that cannot be evaluated shows "!ERROR" in its cell.
        assertEquals("!ERROR", t.getValueAt(0, 6).toString());

        TestSupport.onEdt(() ->
        {
            // Setting Mark2 in row 0 to 45 recomputes Total to 50 + 45 = 95 with no further
            // reload.
            t.setValueAt("45", 0, 1);
            return null;
        });
        assertEquals("95", t.getValueAt(0, 4).toString());
    }

    @Test
    void editorRunsCodeAndShowsWhatItPrints() throws Exception
    {
        // Starting with "-z" is expected to open a frame holding a split pane, with code in the
        // top part and printed output in the bottom part.
        eTraxion.main(new String[]{"-z"});
        JSplitPane split = TestSupport.onEdt(() ->
        {
            for (Frame f : Frame.getFrames())
            {
                if (f.isShowing() && TestSupport.find(f, JSplitPane.class) != null)
                {
                    return TestSupport.find(f, JSplitPane.class);
                }
            }
            return null;
        });
        String shown = TestSupport.onEdt(() ->
        {
            // 6 * 7 is evaluated before the string is joined, giving "six times 42".
            TestSupport.find((Container) split.getTopComponent(), JTextArea.class).setText("print('six times ' + 6 * 7)");
            TestSupport.button(split.getTopLevelAncestor(), "Run").doClick();
            return TestSupport.find((Container) split.getBottomComponent(), JTextArea.class).getText();
        });
        // trim drops the line end that print adds after the text.
        assertEquals("six times 42", shown.trim());
    }
}
