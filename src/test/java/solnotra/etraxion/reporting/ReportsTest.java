/*
 * Exercises the report features of the builder against one four-column table that is rebuilt
 * before each test. It covers saving and reopening the template, the live report view, Word output
 * of report lists and mail merges, map previews, column and row charts started from the menu and
 * from macros, and template expansion. setUp fills the table on the event thread through
 * TestSupport. tearDown disposes every open window, so a later window() lookup cannot return a
 * window left over from an earlier test. UI steps run inside TestSupport.onEdt, and each assertion
 * reads components only after those steps have finished there.
 */
package solnotra.etraxion.reporting;

import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.interfaces.ZPEType;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.table.DefaultTableModel;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.jfree.chart.ChartPanel;
import org.jfree.data.category.CategoryDataset;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ReportsTest
{
    /**
     * Each placeholder in braces names a column. {Outcome} is a MAP column whose chosen key
     * expands to a text that itself holds {Name}, so Bob's row (poor, 3) becomes "Report for Bob:
     * Bob struggled. Score 3.".
     */
    static final String TEMPLATE = "Report for {Name}: {Outcome} Score {Score}.";

    ReportBuilderMain main;
    DataTable table;

    /**
     * JUnit gives each test its own temporary folder for the saved .db and .docx files.
     */
    @TempDir
    Path dir;

    /** Name TEXT, Outcome MAP (values use {Name}), Score numeric; rows Ann, Bob, Cat and a blank one. */
    @BeforeEach
    void setUp() throws Exception
    {
        main = TestSupport.newBuilder();
        table = TestSupport.table(main);
        TestSupport.onEdt(() ->
        {
            add("Name", "TEXT", "");
            add("Outcome", "MAP", "{\"good\": \"{Name} worked well.\", \"poor\": \"{Name} struggled.\"}");
            add("Score", "TEXT", "");
            // removeRow(0) drops the row the model starts with, so model rows 0 to 3 become Ann,
            // Bob, Cat and an all-null row.
            DefaultTableModel model = (DefaultTableModel) table.getModel();
            model.removeRow(0);
            model.addRow(new Object[]{"Ann", "good", "7"});
            model.addRow(new Object[]{"Bob", "poor", "3"});
            model.addRow(new Object[]{"Cat", "good", "9"});
            // The all-null row is the one that parseTemplate turns into empty strings; the Word
            // export and the mail merge produce nothing for it.
            model.addRow(new Object[3]);
            // The template is set on the builder directly, not typed through the UI.
            main.template = TEMPLATE;
            return null;
        });
    }

    /**
     * Builds a column whose id is the lower-cased name and appends it at the next display
     * position. getColumnCount is read before the add, so Name gets order 0, Outcome 1 and Score
     * 2. For a MAP column the data is the JSON text of its key-to-text map.
     */
    void add(String name, String type, String data)
    {
        DataTable.DataColumn c = new DataTable.DataColumn(name.toLowerCase());
        c.setName(name);
        c.setTypeFromString(type);
        c.setDisplayOrder(table.getColumnCount());
        c.setData(data);
        table.addColumnData(c);
    }

    @AfterEach
    void tearDown() throws Exception
    {
        TestSupport.onEdt(() ->
        {
            for (Window w : Window.getWindows())
            {
                w.dispose();
            }
            return null;
        });
    }

    /**
     * Returns the first visible window of the given class, or null if none is showing. The window
     * list is read on the event thread, where Swing components belong.
     */
    static <T extends Window> T window(Class<T> type) throws Exception
    {
        return TestSupport.onEdt(() ->
        {
            for (Window w : Window.getWindows())
            {
                if (type.isInstance(w) && w.isVisible())
                {
                    return type.cast(w);
                }
            }
            return null;
        });
    }

    /** Runs the code as a macro with the table bound, as the program runs macros. */
    void macro(String code) throws Exception
    {
        ZPERuntimeEnvironment z = new ZPERuntimeEnvironment(3);
        // The table is bound under the name "table", so macro code reaches it as
        // table.some_method(...).
        ZPEKit.interpret(new ZPERuntimeEnvironment(), code, new ZPEType[]{}, false,
                Map.of("table", new TableObject(z, ZPEKit.getGlobalFunction(z), table)), false);
    }

    /**
     * Finds the ChartPanel inside the window and returns the data behind its plot; the chart must
     * have a category plot, or getCategoryPlot fails.
     */
    static CategoryDataset dataset(Window w)
    {
        return TestSupport.find(w, ChartPanel.class).getChart().getCategoryPlot().getDataset();
    }

    @Test
    void templateIsSavedWithTheFileAndBackOnOpen() throws Exception
    {
        String file = dir.resolve("people.db").toString();
        TestSupport.onEdt(() ->
        {
            table.setPrimaryKeyColumns(new ArrayList<>(List.of("Name")), false);
            assertTrue(main.saveFile(file));
            return null;
        });
        // A second, separate builder opens the file, so the template it holds can only have come
        // from the file.
        ReportBuilderMain other = TestSupport.newBuilder();
        TestSupport.onEdt(() ->
        {
            other.openFile(file);
            return null;
        });
        assertEquals(TEMPLATE, other.template);
    }

    @Test
    void reportViewShowsTheSelectedRowsReportAndFollowsTheSelection() throws Exception
    {
        TestSupport.onEdt(() ->
        {
            TestSupport.button(main.getRootPane(), "Open Report View").doClick();
            return null;
        });
        ReportView view = window(ReportView.class);
        assertNotNull(view);
        JTextArea text = TestSupport.find(view.getRootPane(), JTextArea.class);
        // Before any row is selected, the view shows a fixed message instead of a report.
        assertEquals("No row selected", text.getText());

        TestSupport.onEdt(() ->
        {
            // Selecting view row 1 (Bob) must update the open view with no further action, because
            // the text follows the table's selection.
            table.changeSelection(1, 0, false, false);
            return null;
        });
        assertEquals("Report for Bob: Bob struggled. Score 3.", text.getText());
    }

    @Test
    void listOfReportsHoldsThePickedColumnsAndEachRowsReport() throws Exception
    {
        File out = dir.resolve("reports.docx").toFile();
        // The map sends model column index to heading. The export lays the columns out in index
        // order (Name at 0 before Score at 2), whatever order the map has, and adds a Report
        // column at the end.
        ReportGenerator.exportTableToWord(main.template, table, out, Map.of(2, "Score", 0, "Name"), table.getColumnData());

        try (XWPFDocument doc = new XWPFDocument(new FileInputStream(out)))
        {
            XWPFTable t = doc.getTables().get(0);
            // One header row plus Ann, Bob and Cat; the all-null row gives no line.
            assertEquals(4, t.getNumberOfRows());
            assertEquals("Name|Score|Report", row(t, 0));
            assertEquals("Ann|7|Report for Ann: Ann worked well. Score 7.", row(t, 1));
            assertEquals("Cat|9|Report for Cat: Cat worked well. Score 9.", row(t, 3));
        }
    }

    /**
     * Joins the text of every cell in row r with '|' so a whole row can be compared as one string.
     */
    static String row(XWPFTable t, int r)
    {
        List<String> cells = new ArrayList<>();
        t.getRow(r).getTableCells().forEach(c -> cells.add(c.getText()));
        return String.join("|", cells);
    }

    @Test
    void mailMergeWritesOneFilledDocumentPerRowNamedFromTheColumn() throws Exception
    {
        File template = dir.resolve("letter.docx").toFile();
        try (XWPFDocument doc = new XWPFDocument(); FileOutputStream os = new FileOutputStream(template))
        {
            XWPFParagraph p = doc.createParagraph();
            // Word often splits a placeholder over several runs.
            p.createRun().setText("Dear {Na");
            // The second run finishes the {Name} placeholder that the first run started.
            p.createRun().setText("me}, {Outcome}");
            doc.write(os);
        }
        File folder = dir.resolve("out").toFile();
        folder.mkdir();

        // merge takes the template, the output folder and the column (0, Name) whose value names
        // each file, and returns how many documents it wrote. Three are expected from four rows,
        // so the blank row produces no file.
        int n = TestSupport.onEdt(() -> new MailMergeDialog(table).merge(template, folder, 0));

        assertEquals(3, n);
        assertEquals(3, folder.list().length);
        try (XWPFDocument doc = new XWPFDocument(new FileInputStream(new File(folder, "Bob.docx"))))
        {
            // The split placeholder is still replaced and the MAP key is expanded, giving the
            // joined paragraph text.
            assertEquals("Dear Bob, Bob struggled.", doc.getParagraphs().get(0).getText());
        }
    }

    @Test
    void mapPreviewShowsExpandedOptionsAndChoosingOnePutsItsKeyInTheCell() throws Exception
    {
        TestSupport.onEdt(() ->
        {
            // With map previews on, selecting Ann's Outcome cell (row 0, column 1) opens a
            // selector that lists each key with its text expanded for that row.
            TestSupport.button(main.getRootPane(), "Show Map Previews").doClick();
            table.changeSelection(0, 1, false, false);
            return null;
        });
        MapViewSelector selector = window(MapViewSelector.class);
        assertNotNull(selector);
        JList<?> list = TestSupport.find(selector.getRootPane(), JList.class);
        assertEquals("good: Ann worked well.", list.getModel().getElementAt(0));
        assertEquals("poor: Ann struggled.", list.getModel().getElementAt(1));

        TestSupport.onEdt(() ->
        {
            // A real mouse click at the middle of the second entry picks 'poor'. The selector
            // writes the key, not the expanded text, back into the cell.
            Rectangle r = list.getCellBounds(1, 1);
            list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                    r.x + 5, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1));
            return null;
        });
        assertEquals("poor", table.getValueAt(0, 1));
    }

    @Test
    void columnChartCountsEachValueFromTheMenuAndFromAMacro() throws Exception
    {
        TestSupport.onEdt(() ->
        {
            // Column 1 (Outcome) is selected, so the chart counts its values: good twice (Ann and
            // Cat) and poor once. The blank row adds no category, which leaves two columns.
            table.changeSelection(0, 1, false, false);
            TestSupport.button(main.getRootPane(), "Generate Chart on Column Data").doClick();
            return null;
        });
        ColumnChartView chart = window(ColumnChartView.class);
        assertNotNull(chart);
        CategoryDataset d = dataset(chart);
        assertEquals(2, d.getColumnCount());
        assertEquals(2, d.getValue("Count", "good").intValue());
        assertEquals(1, d.getValue("Count", "poor").intValue());
        TestSupport.onEdt(() ->
        {
            // The menu's chart is disposed first, so window() finds the chart the macro opens and
            // not the old one.
            chart.dispose();
            // The macro passes the column index and the chart title.
            macro("table.generate_chart_by_column(1, 'Outcomes');");
            return null;
        });
        ColumnChartView fromMacro = window(ColumnChartView.class);
        assertEquals("Outcomes", fromMacro.getTitle());
        assertEquals(2, dataset(fromMacro).getValue("Count", "good").intValue());
    }

    @Test
    void rowChartShowsTheRowsNumbersForTheSelectionAndForAMacro() throws Exception
    {
        TestSupport.onEdt(() ->
        {
            // View row 2 is Cat, whose Score is 9.
            table.changeSelection(2, 0, false, false);
            RowChartView.showChart(table, Map.of(0, "Name", 2, "Score"));
            return null;
        });
        RowChartView chart = window(RowChartView.class);
        CategoryDataset d = dataset(chart);
        // Name is not a number, so only Score is charted.
        assertEquals(List.of("Score"), d.getColumnKeys());
        assertEquals(9.0, d.getValue("Value", "Score").doubleValue());
        TestSupport.onEdt(() ->
        {
            chart.dispose();
            // Row 1 is Bob, so the only numeric value charted is his Score of 3; the second
            // argument becomes the window title.
            macro("table.generate_chart_by_row(1, 'Bob');");
            return null;
        });
        RowChartView fromMacro = window(RowChartView.class);
        assertEquals("Bob", fromMacro.getTitle());
        assertEquals(List.of("Score"), dataset(fromMacro).getColumnKeys());
        assertEquals(3.0, dataset(fromMacro).getValue("Value", "Score").doubleValue());
    }

    @Test
    void parseTemplateExpandsMapValuesEmptiesNullCellsAndKeepsUnknownPlaceholders() throws Exception
    {
        String template = "{Name}|{Outcome}|{Nope}";
        // The column data is parsed once and the result is passed to each parseTemplate call.
        var data = ReportGenerator.parseColumnData(table.getColumnData());
        // {Nope} names no column, so it stays in the output exactly as written.
        assertEquals("Bob|Bob struggled.|{Nope}", ReportGenerator.parseTemplate(template, table, 1, data));
        // Row 3 is the all-null row: every known placeholder becomes empty, while the unknown one
        // is kept.
        assertEquals("||{Nope}", ReportGenerator.parseTemplate(template, table, 3, data));
    }
}
