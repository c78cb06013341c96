/*
 * Opens the builder's table dialogs directly and drives them as a user would: adding and editing
 * columns, importing map items, choosing primary keys and reading the footer, find and replace,
 * the record view, filters, format rules, and the Edit menu tools. The dialogs' fields are
 * private, so get() reads them by reflection, while press() and click() find a button by its text
 * and click it. Tables come from TableFilesTest.build with its COLS columns (Name, Sex and Mark,
 * going by the asserts), plus a blank row after the given rows. Each step runs on the event thread
 * through onEdt.
 */
package solnotra.etraxion.reporting;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.DefaultTableModel;

import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.types.ZPEList;
import solnotra.zpe.types.ZPEMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static solnotra.etraxion.reporting.TableFilesTest.COLS;
import static solnotra.etraxion.reporting.TableFilesTest.build;
import static solnotra.etraxion.reporting.TestSupport.button;
import static solnotra.etraxion.reporting.TestSupport.onEdt;

class TableDialogsTest
{
    /**
     * Reads a field declared on the object's exact runtime class, bypassing access checks.
     * getDeclaredField ignores superclasses, so a name the class does not declare itself throws
     * NoSuchFieldException.
     */
    @SuppressWarnings("unchecked")
    static <T> T get(Object o, String name) throws Exception
    {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    static void press(JDialog d, String text)
    {
        // button() returns null when no button has that text, and doClick then throws a
        // NullPointerException.
        button(d.getRootPane(), text).doClick();
    }

    static void click(ReportBuilderMain main, String text)
    {
        button(main.getRootPane(), text).doClick();
    }

    @Test
    void addColumnMakesEachType() throws Exception
    {
        ReportBuilderMain main = TestSupport.newBuilder();
        DataTable t = TestSupport.table(main);
        // The LIST text "A\n\nB " is expected to become [A, B], with the blank line dropped and
        // the trailing space trimmed.
        String[][] specs = {{"Name", "TEXT", ""}, {"Grade", "LIST", "A\n\nB "}, {"Result", "MAP", ""}, {"Shout", "CALCULATED", "Name + '!'"}};
        onEdt(() ->
        {
            for (String[] s : specs)
            {
                // A new dialog is built for each spec, so every Add appends one column after those
                // added before it.
                NewColumnEditorDialog d = new NewColumnEditorDialog(main, t, t.getColumnData());
                ((JTextField) get(d, "nameField")).setText(s[0]);
                ((JComboBox<?>) get(d, "typeCombo")).setSelectedItem(s[1]);
                ((JTextArea) get(d, s[1].equals("LIST") ? "listArea" : "expressionArea")).setText(s[2]);
                // What the modal Add Item entry (MapDataEntry) adds.
                ((DefaultTableModel) get(d, "mapModel")).addRow(new Object[]{"pass", "{Name} passed"});
                // LIST text goes into listArea and every other type's text goes into
                // expressionArea, which is empty for the TEXT and MAP specs here.
                press(d, "Add");
            }
            // Typing Ann into Name lets the CALCULATED column evaluate Name + '!' to "Ann!".
            t.setValueAt("Ann", 0, 0);
            return null;
        });
        assertEquals(4, t.getColumnCount());
        for (int c = 0; c < 4; c++)
        {
            assertEquals(specs[c][0], t.getColumnName(c));
            assertEquals(specs[c][1], t.getColumnData().get(c).getTypeAsString());
        }
        assertEquals("[A, B]", t.getColumnData().get(1).getJsonData().toString());
        // The LIST column's cell editor is a combo box that holds the two items.
        JComboBox<?> grades = (JComboBox<?>) ((DefaultCellEditor) t.getColumnModel().getColumn(1).getCellEditor()).getComponent();
        assertEquals(2, grades.getItemCount());
        ZPEMap map = (ZPEMap) t.getColumnData().get(2).getJsonData();
        // The MAP column keeps the pass entry, with {Name} left unexpanded in the stored text.
        assertEquals("{Name} passed", map.get(map.keySet().iterator().next()).toString());
        assertEquals("Ann!", t.getValueAt(0, 3).toString());
    }

    @Test
    void editColumnDataRenamesKeepsItemsAndSavesUnderTheNewName(@TempDir Path dir) throws Exception
    {
        String file = dir.resolve("m.db").toString();
        ReportBuilderMain main = TestSupport.newBuilder();
        DataTable t = build(main, COLS, "Ann,f,60", "Bob,m,40");
        onEdt(() ->
        {
            main.saveFile(file);
            // The dialog is given the column's current name, its index and its DataColumn.
            ColumnInfoEditorDialog d = new ColumnInfoEditorDialog(main, t, "Sex", 1, t.getColumnData().get(1));
            // The Sex column's list shows its two items in the dialog.
            assertEquals(2, ((DefaultListModel<?>) get(d, "listModel")).getSize());
            ((JTextField) get(d, "columnNameField")).setText("Gender");
            press(d, "Save");
            // The file is saved before the rename, after it, and again after an edit, so the
            // reopened file must hold the new name, both items and the changed mark of 41.
            main.saveFile(file);
            t.setValueAt("41", 1, 2);
            return main.saveFile(file);
        });
        assertEquals("Gender", t.getColumnModel().getColumn(1).getHeaderValue());
        DataTable u = TableFilesTest.open(file);
        assertEquals("Gender", u.getColumnName(1));
        assertEquals(2, ((ZPEList) u.getColumnData().get(1).getJsonData()).size());
        assertEquals(List.of("Ann,f,60", "Bob,m,41"), TableFilesTest.rows(u));
    }

    @Test
    void mapImportPassesOverBlankLinesAndLinesWithoutAColon(@TempDir Path dir) throws Exception
    {
        // Of the four lines, the blank one and "note" (no colon) are skipped. "late: came at 9:30"
        // splits only at its first colon, so 9:30 stays whole, and each value loses the space
        // after its colon.
        File txt = Files.writeString(dir.resolve("m.txt"), "good: did well\n\nnote\nlate: came at 9:30\n").toFile();
        ReportBuilderMain main = TestSupport.newBuilder();
        DataTable t = build(main, new String[][]{COLS[0], {"Comment", "MAP", "{}"}}, "Ann,good");
        onEdt(() ->
        {
            // Overriding showOpenDialog replaces the modal chooser: it sets the text file as the
            // selection and reports approval, so nothing blocks the test.
            ColumnInfoEditorDialog d = new ColumnInfoEditorDialog(main, t, "Comment", 1, t.getColumnData().get(1))
            {
                @Override
                int showOpenDialog(JFileChooser fileChooser)
                {
                    fileChooser.setSelectedFile(txt);
                    return JFileChooser.APPROVE_OPTION;
                }
            };
            press(d, "Import");
            press(d, "Save");
            return null;
        });
        // The imported items end up on the column only after Save.
        assertEquals("{\"good\":\"did well\",\"late\":\"came at 9:30\"}", new ZenithJSONParser().jsonEncode(t.getColumnData().get(1).getJsonData()));
    }

    @Test
    void renamedKeyColumnKeepsItsNameWhenAColumnIsInserted() throws Exception
    {
        ReportBuilderMain main = TestSupport.newBuilder();
        DataTable t = build(main, COLS, "Ann,f,60");
        String report = onEdt(() ->
        {
            // The key column Name is renamed, then a new column is added. The primary key list and
            // a template using the new name must both still resolve to the first column.
            ColumnInfoEditorDialog d = new ColumnInfoEditorDialog(main, t, "Name", 0, t.getColumnData().get(0));
            ((JTextField) get(d, "columnNameField")).setText("Full Name");
            press(d, "Save");
            NewColumnEditorDialog n = new NewColumnEditorDialog(main, t, t.getColumnData());
            ((JTextField) get(n, "nameField")).setText("Note");
            press(n, "Add");
            // Produces row 0's report for the template "{Full Name}", which should give just
            // "Ann".
            return ReportGenerator.produceIndividualReport("{Full Name}", 0, t, t.getColumnData());
        });
        assertEquals("Full Name", t.getColumnModel().getColumn(0).getHeaderValue());
        assertEquals("Ann", report);
        assertEquals(List.of("Full Name"), t.getPrimaryKeyColumns());
    }

    @Test
    void primaryKeyDialogAndFooter() throws Exception
    {
        ReportBuilderMain main = TestSupport.newBuilder();
        DataTable t = build(main, COLS, "Ann,f,60", "Bob,m,40", "Cat,f,70");
        onEdt(() ->
        {
            // Column 2 is preselected and confirmed with OK, which gives the index-to-name map {2:
            // Mark}; pressing Cancel leaves the result null.
            ColumnSelectionDialog d = new ColumnSelectionDialog("Keys", main, t, new ArrayList<>(List.of(2)), false);
            press(d, "OK");
            assertEquals(Map.of(2, "Mark"), d.getSelectedColumns());
            d = new ColumnSelectionDialog("Keys", main, t, true);
            press(d, "Cancel");
            assertNull(d.getSelectedColumns());

            // Sorted by Mark (the blank row first): view row 2 is Ann, model row 0.
            t.getRowSorter().setSortKeys(List.of(new RowSorter.SortKey(2, SortOrder.ASCENDING)));
            // Selecting view row 2 selects Ann, who is model row 0.
            t.changeSelection(2, 0, false, false);
            assertEquals("Ann", t.getValueAt(2, 0));
            return null;
        });
        // The footer labels are joined in order. The text must end with a marker followed by the
        // hash code of "Ann", so the footer reads the key through the sorter and not at the raw
        // view index.
        String status = "";
        for (Component c : main.getFooter().getComponents())
        {
            // The cast expects every footer component to be a JLabel.
            status += ((JLabel) c).getText();
        }
        assertTrue(status.endsWith("\uD83D\uDD11 " + "Ann".hashCode()), status);
    }

    @Test
    void findNextSelectsAndReplaceChangesTheCell() throws Exception
    {
        ReportBuilderMain main = TestSupport.newBuilder();
        DataTable t = build(main, COLS, "Ann,f,60", "Bob,m,40", "Joanna,f,70");
        onEdt(() ->
        {
            // Find ignores case: "ANN" first matches Ann in row 0, then Joanna in row 2.
            FindReplaceDialog d = new FindReplaceDialog(main, t);
            ((JTextField) get(d, "findField")).setText("ANN");
            ((JTextField) get(d, "replaceField")).setText("o");
            press(d, "Find Next");
            assertEquals(List.of(0, 0), List.of(t.getSelectedRow(), t.getSelectedColumn()));
            press(d, "Find Next");
            assertEquals(List.of(2, 0), List.of(t.getSelectedRow(), t.getSelectedColumn()));
            // Replace writes the cell, then finds the next match round from the top.
            press(d, "Replace");
            // Only the matched "ann" in Joanna is replaced by "o": "Jo" + "o" + "a" gives "Jooa".
            // The search then wraps round to Ann in row 0.
            assertEquals("Jooa", t.getValueAt(2, 0));
            assertEquals(0, t.getSelectedRow());
            return null;
        });
    }

    @Test
    void recordViewStepsAndWritesBack() throws Exception
    {
        ReportBuilderMain main = TestSupport.newBuilder();
        DataTable t = build(main, COLS, "Ann,f,60", "Bob,m,40");
        onEdt(() ->
        {
            RecordViewDialog d = new RecordViewDialog(main, t);
            // The first text field in the dialog shows the Name of the current record.
            JTextField name = TestSupport.find(d.getContentPane(), JTextField.class);
            assertEquals("Ann", name.getText());
            press(d, "Next");
            assertEquals("Bob", name.getText());
            // Editing the field and then stepping to another record writes Rob into row 1 of the
            // table.
            name.setText("Rob");
            press(d, "Previous");
            assertEquals("Ann", name.getText());
            assertEquals("Rob", t.getValueAt(1, 0));
            return null;
        });
    }

    @Test
    void filterKeepsOnlyTickedValues() throws Exception
    {
        ReportBuilderMain main = TestSupport.newBuilder();
        DataTable t = build(main, COLS, "Ann,f,60", "Bob,m,40", "Cat,f,70");
        ReportFilterWindow w = onEdt(() -> new ReportFilterWindow(main, t));
        onEdt(() ->
        {
            // Every distinct value has a toggle button. Unticking m and Cat leaves Ann and Bob for
            // Name and f for Sex, and the result lists only these two columns.
            button(w.getRootPane(), "m").doClick();
            button(w.getRootPane(), "Cat").doClick();
            press(w, "Apply");
            return null;
        });
        assertEquals(Map.of(0, Set.of("Ann", "Bob"), 1, Set.of("f")), w.getSelectedFilters());
    }

    @Test
    void formatRuleSavedOnTheColumnColoursMatchingCells() throws Exception
    {
        ReportBuilderMain main = TestSupport.newBuilder();
        DataTable t = build(main, COLS, "Ann,f,60", "Bob,m,40");
        DataTable.DataColumn mark = t.getColumnData().get(2);
        onEdt(() ->
        {
            FormatRuleEditor e = new FormatRuleEditor(main, mark);
            // What the modal Add Rule prompt and colour choosers add.
            ((DefaultTableModel) TestSupport.find(e.getContentPane(), JTable.class).getModel()).addRow(new Object[]{">50", "#ffffff", "#00ff00"});
            press(e, "Save");
            return null;
        });
        assertEquals(1, mark.getFormatRules().size());
        // Ann's 60 meets >50 and is painted green; Bob's 40 is not.
        Color[] backs = onEdt(() -> new Color[]{background(t, 0), background(t, 1)});
        assertEquals(Color.decode("#00ff00"), backs[0]);
        assertNotEquals(Color.decode("#00ff00"), backs[1]);
        // A new editor on the same column lists the saved rule, because rules are stored on the
        // DataColumn.
        assertEquals(1, onEdt(() -> TestSupport.find(new FormatRuleEditor(main, mark).getContentPane(), JTable.class).getRowCount()));
    }

    static Color background(DataTable t, int row)
    {
        // The renderer is asked for an unselected, unfocused cell, so selection colours cannot
        // hide the rule's colour.
        return t.getCellRenderer(row, 2).getTableCellRendererComponent(t, t.getValueAt(row, 2), false, false, row, 2).getBackground();
    }

    @Test
    void menuToolsOnSelectedEntriesAndColumns() throws Exception
    {
        ReportBuilderMain main = TestSupport.newBuilder();
        DataTable t = build(main, COLS, "Ann,m,60", "Bob,f,40", "Cat,f,70");
        onEdt(() ->
        {
            // With rows 0 and 1 selected in column 0, removing entries leaves Cat first. Undo
            // restores all three, redo removes them again, and a final undo restores them for the
            // steps below.
            t.setRowSelectionInterval(0, 1);
            t.setColumnSelectionInterval(0, 0);
            click(main, "Remove Selected Entries");
            assertEquals("Cat", t.getValueAt(0, 0));
            main.undoMenuItem.doClick();
            assertEquals(List.of("Ann", "Bob", "Cat"), List.of(t.getValueAt(0, 0), t.getValueAt(1, 0), t.getValueAt(2, 0)));
            main.redoMenuItem.doClick();
            assertEquals("Cat", t.getValueAt(0, 0));
            main.undoMenuItem.doClick();

            t.setRowSelectionInterval(0, 2);
            t.setColumnSelectionInterval(2, 2);
            // Duplicate down copies the top selected cell (Ann's 60) into the other selected rows
            // of column 2.
            click(main, "Duplicate down");
            assertEquals(List.of("60", "60"), List.of(t.getValueAt(1, 2), t.getValueAt(2, 2)));

            t.changeSelection(0, 1, false, false);
            // Sex values m and f become he and she, and the next tool turns those subject pronouns
            // into him and her.
            click(main, "Convert sex to pronoun");
            assertEquals(List.of("he", "she"), List.of(t.getValueAt(0, 1), t.getValueAt(1, 1)));
            click(main, "Convert subject pronoun to object pronoun");
            assertEquals(List.of("him", "her"), List.of(t.getValueAt(0, 1), t.getValueAt(1, 1)));

            // Hiding the selected Sex column removes it from the view and from the getColumnData
            // positions. Show All puts it back at index 1.
            click(main, "Hide Column(s)");
            assertEquals(List.of("Name", "Mark"), List.of(t.getColumnName(0), t.getColumnName(1)));
            assertEquals("Mark", t.getColumnData().get(1).getName());
            click(main, "Show All Hidden Column(s)");
            assertEquals(List.of("Name", "Sex", "Mark"), List.of(t.getColumnName(0), t.getColumnName(1), t.getColumnName(2)));
            assertEquals("Sex", t.getColumnData().get(1).getName());

            t.changeSelection(0, 0, false, false);
            // Cut empties Ann's Name cell. Pasting into row 3, the blank row, puts Ann there.
            click(main, "Cut");
            assertNull(t.getValueAt(0, 0));
            t.changeSelection(3, 0, false, false);
            click(main, "Paste");
            assertEquals("Ann", t.getValueAt(3, 0));
            return null;
        });
    }
}
