/*
 * Saves, opens and imports report tables through the builder's own file actions and checks that
 * columns, rows and settings come back as they were. The static helpers are shared with the
 * editing tests. build fills a builder's table on the event thread, rows reads the non-blank model
 * rows sorted so checks do not depend on row order, and open loads a file in a fresh builder that
 * answers the password prompt. Each file test writes into a JUnit temporary folder, saving with
 * one builder and reading back with another, so nothing carries over in memory. The last test
 * checks that a failed load is reported and leaves no decrypted copy or open descriptor behind.
 */
package solnotra.etraxion.reporting;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solnotra.HelperFunctions;
import solnotra.etraxion.eTraxion;

import java.awt.Color;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static solnotra.etraxion.reporting.TestSupport.onEdt;

class TableFilesTest
{
    /**
     * Three columns, where Sex is a LIST with two choices.
     */
    static final String[][] COLS = {{"Name", "TEXT", ""}, {"Sex", "LIST", "[\"m\",\"f\"]"}, {"Mark", "TEXT", ""}};
    /**
     * A JSON list with one formatting rule: cells matching ">50" get the given text and background
     * colours. The tests read back the background colour from the renderer.
     */
    static final String RULE = "[{\"rule\": \">50\", \"color\": \"#000000\", \"background\": \"#00ff00\"}]";

    /** The builder's table with these columns and rows (cells split on ","), a blank row last, key Name. */
    static DataTable build(ReportBuilderMain main, String[][] cols, String... rows) throws Exception
    {
        return onEdt(() ->
        {
            DataTable t = TestSupport.table(main);
            for (String[] c : cols)
            {
                DataTable.DataColumn d = new DataTable.DataColumn("");
                d.setName(c[0]);
                d.setTypeFromString(c[1]);
                d.setData(c[2]);
                // Display order is the column count before the add, so the columns get 0, 1, 2 and
                // so on in array order.
                d.setDisplayOrder(t.getColumnCount());
                t.addColumnData(d);
            }
            DefaultTableModel m = (DefaultTableModel) t.getModel();
            // Existing model rows are dropped so the table holds exactly the given rows.
            m.setRowCount(0);
            for (String r : rows)
            {
                // The -1 limit keeps trailing empty cells, so "Dave,10,12,,A," gives six cells,
                // the last one empty, rather than five.
                m.addRow(r.split(",", -1));
            }
            // A row of nulls, one per column, goes after the data rows as the blank last row.
            m.addRow(new Object[cols.length]);
            // Name is the key column for every table built here.
            t.setPrimaryKeyColumns(new ArrayList<>(List.of("Name")), false);
            return t;
        });
    }

    /** The non-blank model rows as "a,b,c", sorted. */
    static List<String> rows(DataTable t)
    {
        List<String> out = new ArrayList<>();
        for (int r = 0; r < t.getModel().getRowCount(); r++)
        {
            // Blank rows, such as the last one build adds, are left out.
            if (!t.rowIsBlank(r))
            {
                StringBuilder s = new StringBuilder();
                for (int c = 0; c < t.getModel().getColumnCount(); c++)
                {
                    // Cells are joined with commas in model column order, and a null cell is
                    // written as "null" by StringBuilder.
                    s.append(c == 0 ? "" : ",").append(t.getModel().getValueAt(r, c));
                }
                out.add(s.toString());
            }
        }
        // A null comparator sorts by natural String order, so rows come out alphabetically
        // whatever the model order.
        out.sort(null);
        return out;
    }

    /** The table as Open shows the file, a .pdb opened with the password "secret". */
    static DataTable open(String file) throws Exception
    {
        // No file is chosen through the dialog here; only the password answer is used, for .pdb
        // files.
        ReportBuilderMain main = TestSupport.answering(null, "secret");
        onEdt(() ->
        {
            main.openFile(file);
            return null;
        });
        return TestSupport.table(main);
    }

    @Test
    void saveAsThenOpenBringsEverythingBackAndKeepsRowsBelowABlankRow(@TempDir Path dir) throws Exception
    {
        String file = dir.resolve("class.db").toString();
        ReportBuilderMain main = TestSupport.newBuilder();
        // Comment is a MAP column and Twice is calculated from Mark, so the file also has to carry
        // these types' data strings.
        String[][] cols = {COLS[0], COLS[1], COLS[2], {"Comment", "MAP", "{\"good\":\"{Name} did well\"}"}, {"Twice", "CALCULATED", "Mark * 2"}};
        DataTable t = build(main, cols, "Ann,f,60,good,", ",,,,", "Bob,m,40,,");
        assertTrue(onEdt(() ->
        {
            t.getColumnData().get(2).setFormattingRules(RULE);
            main.template = "Dear {Name}";
            main.getTitleBar().setLabelText("Class 5");
            main.macros.put("hello", "print(1)");
            // A search that shows only Ann: the save still writes every row.
            ((TableRowSorter<?>) t.getRowSorter()).setRowFilter(RowFilter.regexFilter("Ann"));
            return main.saveFile(file);
        }));

        ReportBuilderMain other = TestSupport.newBuilder();
        DataTable u = TestSupport.table(other);
        onEdt(() ->
        {
            other.openFile(file);
            return null;
        });
        // Twice is recomputed on open: 60 * 2 = 120 and 40 * 2 = 80. The blank middle row is
        // skipped by rows, but Bob below it was saved.
        assertEquals(List.of("Ann,f,60,good,120", "Bob,m,40,,80"), rows(u));
        // Each column's name, type string and data string must match what build was given.
        for (int c = 0; c < cols.length; c++)
        {
            DataTable.DataColumn d = u.getColumnData().get(c);
            assertEquals(cols[c][0], u.getColumnName(c));
            assertEquals(cols[c][1], d.getTypeAsString());
            assertEquals(cols[c][2], d.getData());
        }
        assertEquals(List.of("Name"), u.getPrimaryKeyColumns());
        assertEquals("Dear {Name}", other.template);
        assertEquals("Class 5", other.getTitleBar().getLabelText());
        assertEquals(Map.of("hello", "print(1)"), other.macros);
        assertEquals(1, u.getColumnData().get(2).getFormatRules().size());
        // Ann's model row is found rather than assumed, since this test does not fix the reopened
        // row order.
        int ann = u.getModel().getValueAt(0, 0).equals("Ann") ? 0 : 1;
        // Rendering Ann's Mark of 60 applies the ">50" rule, so the background must be the rule's
        // background colour.
        Color back = onEdt(() -> u.getCellRenderer(ann, 2).getTableCellRendererComponent(u, "60", false, false, ann, 2).getBackground());
        assertEquals(Color.decode("#00ff00"), back);
    }

    @Test
    void editingOneRowOfAnOpenedSortedFileChangesOnlyThatRow(@TempDir Path dir) throws Exception
    {
        String file = dir.resolve("marks.db").toString();
        ReportBuilderMain main = TestSupport.newBuilder();
        build(main, COLS, "Ann,f,60", "Bob,m,40", "Cat,f,70", "Dan,m,50");
        onEdt(() -> main.saveFile(file));

        ReportBuilderMain other = TestSupport.newBuilder();
        DataTable t = TestSupport.table(other);
        onEdt(() ->
        {
            other.openFile(file);
            // Sorted by Mark, descending: Bob's view row is not his model row or the first row.
            t.getRowSorter().setSortKeys(List.of(new RowSorter.SortKey(2, SortOrder.DESCENDING)));
            // Descending by Mark the named rows run Cat, Ann, Dan, Bob. The loop finds Bob's view
            // row instead of relying on where the blank row sorts.
            int bob = 0;
            while (!"Bob".equals(t.getValueAt(bob, 0)))
            {
                bob++;
            }
            // The write goes through the view index, so the table must map it to Bob's model row;
            // only his Mark changes to 45.
            t.setValueAt("45", bob, 2);
            return other.saveFile(file);
        });
        // Read back in a fresh builder, only Bob's row differs from what was first saved.
        assertEquals(List.of("Ann,f,60", "Bob,m,45", "Cat,f,70", "Dan,m,50"), rows(open(file)));
    }

    @Test
    void savingAfterADragAndAHideKeepsEachColumnsCells(@TempDir Path dir) throws Exception
    {
        String file = dir.resolve("d.db").toString();
        ReportBuilderMain main = TestSupport.newBuilder();
        DataTable t = build(main, COLS, "Ann,f,60", "Bob,m,40");
        onEdt(() ->
        {
            // Name dragged behind Mark, then Sex hidden.
            t.moveColumn(0, 2);
            t.changeSelection(0, 0, false, false);
            // With view column 0 selected, this hides Sex.
            TestSupport.button(main.getRootPane(), "Hide Column(s)").doClick();
            return main.saveFile(file);
        });
        DataTable u = open(file);
        // Sex comes back where it was hidden from.
        assertEquals(List.of("Sex", "Mark", "Name"), List.of(u.getColumnName(0), u.getColumnName(1), u.getColumnName(2)));
        // The reopened model columns follow the saved view order, so each row reads Sex, Mark,
        // Name with every cell under its own column.
        assertEquals(List.of("f,60,Ann", "m,40,Bob"), rows(u));
    }

    @Test
    void passwordProtectedSaveWritesAPdbThatOpensWithItsPasswordAndSavesProtectedAgain(@TempDir Path dir) throws Exception
    {
        ReportBuilderMain main = TestSupport.newBuilder();
        build(main, COLS, "Ann,f,60");
        // What Password Protect keeps after its modal dialog.
        Field password = ReportBuilderMain.class.getDeclaredField("password");
        password.setAccessible(true);
        password.set(main, "secret");
        String db = dir.resolve("p.db").toString();
        String pdb = dir.resolve("p.pdb").toString();
        // Asked to save to p.db with a password set, the builder writes p.pdb and leaves no plain
        // p.db.
        assertTrue(onEdt(() -> main.saveFile(db)));
        assertTrue(Files.notExists(dir.resolve("p.db")));

        // Opened with its password, changed and saved again: the file stays protected.
        ReportBuilderMain other = TestSupport.answering(null, "secret");
        DataTable t = TestSupport.table(other);
        assertTrue(onEdt(() ->
        {
            other.openFile(pdb);
            t.setValueAt("61", 0, 2);
            // Saving to the .db name again still writes only the .pdb, now holding Ann's mark of
            // 61.
            return other.saveFile(db);
        }));
        assertTrue(Files.notExists(dir.resolve("p.db")));
        assertEquals(List.of("Ann,f,61"), rows(open(pdb)));
    }

    @Test
    void savingOverTheOpenFileKeepsExactlyTheTablesRows(@TempDir Path dir) throws Exception
    {
        String file = dir.resolve("c.db").toString();
        ReportBuilderMain main = TestSupport.newBuilder();
        DataTable t = build(main, COLS, "Ann,f,60", "Bob,m,40", "Cy,f,70", "Dan,m,50");
        onEdt(() ->
        {
            main.saveFile(file);
            // Bob removed, Cy's key changed and Dan's cells blanked, then saved over the same file.
            t.setRowSelectionInterval(1, 1);
            TestSupport.button(main.getRootPane(), "Remove Selected Entries").doClick();
            // With Cy's key changed, the saved file must not keep the old Cy row as well.
            t.setValueAt("Cyd", 1, 0);
            // Blanking every cell makes Dan's row blank, so it is not among the rows read back.
            for (int c = 0; c < 3; c++)
            {
                t.setValueAt("", 2, c);
            }
            return main.saveFile(file);
        });
        // Bob, the old Cy and Dan are all gone from the file, and only Ann and the renamed Cyd
        // remain.
        assertEquals(List.of("Ann,f,60", "Cyd,f,70"), rows(open(file)));
    }

    @Test
    void newAndImportStructureLeaveNoColumnsOfTheTableBefore(@TempDir Path dir) throws Exception
    {
        Path file = dir.resolve("s.db");
        // The chooser answers with the saved s.db, which Import Structure uses later; the password
        // answer is empty.
        ReportBuilderMain main = TestSupport.answering(file, "");
        DataTable t = build(main, COLS, "Ann,f,60");
        onEdt(() ->
        {
            main.template = "Dear {Name}";
            main.macros.put("hello", "print(1)");
            main.saveFile(file.toString());
            // New must clear columns, key fields, template and macros, as the next assertion
            // checks.
            TestSupport.button(main.getRootPane(), "New").doClick();
            return null;
        });
        assertTrue(t.getFullColumnData().isEmpty() && t.primaryKeyFields.isEmpty() && main.template.isEmpty() && main.macros.isEmpty());

        // A LIST column added after New gets its drop-down.
        build(main, new String[][]{{"House", "LIST", "[\"Red\"]"}});
        // The column's editor wraps a JComboBox, which is how the LIST column offers its choices.
        assertTrue(((DefaultCellEditor) t.getColumnModel().getColumn(0).getCellEditor()).getComponent() instanceof JComboBox);

        // Import Structure puts the file's columns, template and macros in place of House.
        onEdt(() ->
        {
            TestSupport.button(main.getRootPane(), "Import Structure from Existing Database File").doClick();
            return null;
        });
        // House is replaced, not kept alongside the imported columns.
        assertEquals(List.of("Name", "Sex", "Mark"), t.getFullColumnData().stream().map(DataTable.DataColumn::getName).toList());
        assertEquals("Dear {Name}", main.template);
        assertEquals(Map.of("hello", "print(1)"), main.macros);
    }

    @Test
    void importedConfigurationColumnsCarryTheirFormattingRules(@TempDir Path dir) throws Exception
    {
        // As Export Columns to Configuration File writes a column with a rule.
        Path config = dir.resolve("c.json");
        // The rule is stored as a JSON string inside the column, so its quotes are escaped with
        // backslashes.
        Files.writeString(config, "{\"columns\": {\"0\": {\"name\": \"Mark\", \"type\": \"TEXT\", \"formatting\": \""
            + RULE.replace("\"", "\\\"") + "\"}}}");
        // Import Columns picks c.json through the overridden chooser.
        ReportBuilderMain main = TestSupport.answering(config, "");
        DataTable t = TestSupport.table(main);
        Color back = onEdt(() ->
        {
            TestSupport.button(main.getRootPane(), "Import Columns from Configuration File").doClick();
            // The first row gets a mark of 60, which matches the ">50" rule.
            t.setValueAt("60", 0, 0);
            return t.getCellRenderer(0, 0).getTableCellRendererComponent(t, "60", false, false, 0, 0).getBackground();
        });
        assertEquals(Color.decode("#00ff00"), back);
    }

    @Test
    void csvImportThenExportGivesTheSameRows(@TempDir Path dir) throws Exception
    {
        Path csv = dir.resolve("in.csv");
        // Mixed \r\n and \n endings, a quoted Bob, a short Cat row and a long Dan row.
        Files.writeString(csv, "Ann,f,60\r\n\"Bob\",m,40\nCat,f\nDan,m,50,late\n");
        DataTable t = build(TestSupport.newBuilder(), COLS);
        String out = onEdt(() ->
        {
            eTraxionHelperFunctions.importFromCsv(csv.toString(), t.getModel());
            // As Import Data from CSV does after importing.
            t.removeToLastRow();
            return eTraxionHelperFunctions.toCSV(t);
        });
        // Cat's missing mark is an empty cell, written empty; Dan's cell past the last column is dropped.
        assertEquals("Ann,f,60\nBob,m,40\nCat,f,\nDan,m,50\n", out);
    }

    @Test
    void aFileThatFailsToLoadIsReportedAndLeftClosedWithNoDecryptedCopy(@TempDir Path dir) throws Exception
    {
        // A database, but not one of the program's: it has no column_info.
        Path db = dir.resolve("other.db");
        // SQLite creates the file on connect, and its only table, t, is created here.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db))
        {
            c.createStatement().execute("CREATE TABLE t (x TEXT)");
        }
        // The same database bytes are encrypted with the password padded to 16 characters,
        // matching the prompt's answer of "secret".
        Path pdb = Files.write(dir.resolve("other.pdb"),
                HelperFunctions.writeEncryptedObject(Files.readAllBytes(db), HelperFunctions.padString("secret", 16)));
        // A one-element array lets the anonymous subclass count errors.
        int[] errors = {0};
        new File(eTraxion.INSTALL_PATH).mkdirs();
        // Both dialogs are overridden: the password answer is fixed, and each open error is
        // counted instead of shown.
        ReportBuilderMain main = onEdt(() -> new ReportBuilderMain(20)
        {
            @Override
            String askPassword()
            {
                return "secret";
            }

            @Override
            void showOpenError()
            {
                errors[0]++;
            }
        });
        onEdt(() ->
        {
            // The plain file and then the .pdb are opened, and each is expected to fail with one
            // error.
            main.openFile(db.toString());
            main.openFile(pdb.toString());
            return null;
        });
        assertEquals(2, errors[0]);
        // The install folder's tmp.db must not exist after the failed opens.
        assertTrue(Files.notExists(Path.of(eTraxion.INSTALL_PATH, "tmp.db")));
        // No descriptor of this process is left on the file.
        for (File fd : new File("/proc/self/fd").listFiles())
        {
            // toRealPath resolves links in the temporary folder's path so it compares like with
            // like against each descriptor's canonical target.
            assertNotEquals(db.toRealPath().toString(), fd.getCanonicalPath());
        }
    }
}
