/*
 * Drives the builder's table through its Edit, Table and View tools the way a user would. Each
 * test builds a six-column marks table with TableFilesTest.build. Then, on the Swing event thread,
 * it selects cells, hands key presses to the table's own key listeners or clicks menu items by
 * their text. Cell edits are undone and redone from the menus and from the table's action map, and
 * removals, the Delete key and Paste are checked against a sorted view. Deleted and hidden columns
 * are checked against the columns string taken before.
 */
package solnotra.etraxion.reporting;

import org.junit.jupiter.api.Test;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.RowSorter;
import javax.swing.SortOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static solnotra.etraxion.reporting.TableDialogsTest.click;
import static solnotra.etraxion.reporting.TableFilesTest.build;
import static solnotra.etraxion.reporting.TestSupport.onEdt;

/** The Edit, Table and View menu tools on a table like the demo configuration's. */
class TableEditingTest
{
    /**
     * Six column definitions as name, type and data. Total is calculated from the two mark
     * columns, so a change to either mark shows in it. Grade lists two choices, and the view
     * indexes 1 to 4 used below follow this order.
     */
    static final String[][] MARKS = {{"Name", "TEXT", ""}, {"Mark1", "TEXT", ""}, {"Mark2", "TEXT", ""},
        {"Total", "CALCULATED", "Mark1 + Mark2"}, {"Grade", "LIST", "[\"A\",\"B\"]"}, {"Effort", "TEXT", ""}};

    /** The header and the first row's cell of each view column, and the column definitions' names. */
    static String columns(DataTable t)
    {
        List<String> out = new ArrayList<>();
        for (int c = 0; c < t.getColumnCount(); c++)
        {
            // Each column reads as "header=value/name", for example "Total=22/Total". Because the
            // definition is looked up by the view index c, the string only matches when the
            // definitions follow the view order.
            out.add(t.getColumnName(c) + "=" + t.getValueAt(0, c) + "/" + t.getColumnData().get(c).getName());
        }
        return String.join(" ", out);
    }

    /**
     * Hands a key press straight to every key listener on the table, so no focus or real keyboard
     * is needed. The event carries only the key code and no character.
     */
    static void press(DataTable t, int keyCode)
    {
        for (KeyListener l : t.getKeyListeners())
        {
            l.keyPressed(new KeyEvent(t, KeyEvent.KEY_PRESSED, 0, 0, keyCode, KeyEvent.CHAR_UNDEFINED));
        }
    }

    @Test
    void undoAndRedoOfACellEditFromTheMenuAndTheKeys() throws Exception
    {
        ReportBuilderMain main = TestSupport.newBuilder();
        DataTable t = build(main, MARKS, "Dave,10,12,,A,");
        onEdt(() ->
        {
            // A key pressed on Dave's Mark2, then the editor's 20 written to the cell.
            t.changeSelection(0, 2, false, false);
            press(t, KeyEvent.VK_SHIFT);
            t.setValueAt("20", 0, 2);
            // Total follows the new mark: 10 + 20 = 30.
            assertEquals("30", t.getValueAt(0, 3).toString());

            click(main, "Undo Cell Edit");
            // Undo brings Mark2 back to 12 and Total to 10 + 12 = 22.
            assertEquals(List.of("12", "22"), List.of(t.getValueAt(0, 2), t.getValueAt(0, 3).toString()));
            click(main, "Redo Cell Edit");
            assertEquals(List.of("20", "30"), List.of(t.getValueAt(0, 2), t.getValueAt(0, 3).toString()));
            // The table's Undo and Redo actions are called with a null event. After the Undo
            // action, the Redo menu item's text shows the cell edit is redoable from the menu too.
            t.getActionMap().get("Undo").actionPerformed(null);
            assertEquals(List.of("12", "22"), List.of(t.getValueAt(0, 2), t.getValueAt(0, 3).toString()));
            assertEquals("Redo Cell Edit", main.redoMenuItem.getText());
            t.getActionMap().get("Redo").actionPerformed(null);
            assertEquals(List.of("20", "30"), List.of(t.getValueAt(0, 2), t.getValueAt(0, 3).toString()));
            // After the last redo nothing is left to redo, so the Redo menu item is disabled.
            assertEquals(false, main.redoMenuItem.isEnabled());
            return null;
        });
    }

    @Test
    void removeDeleteKeyAndPasteTakeTheSelectedRowOfASortedTable() throws Exception
    {
        ReportBuilderMain main = TestSupport.newBuilder();
        DataTable t = build(main, MARKS, "Alice,40,35,,,", "Bob,22,18,,,", "Carol,55,30,,,", "Dave,10,12,,,");
        onEdt(() ->
        {
            // Sorted by Mark1, the blank row first: Dave is view row 1.
            t.getRowSorter().setSortKeys(List.of(new RowSorter.SortKey(1, SortOrder.ASCENDING)));
            // View row 1 is Dave's model row 3, so the removal has to map the view row to the
            // model and not remove model row 1.
            t.changeSelection(1, 0, false, false);
            click(main, "Remove Selected Entries");
            assertEquals(List.of("Alice", "Bob", "Carol"), TableFilesTest.rows(t).stream().map(r -> r.split(",")[0]).toList());
            main.undoMenuItem.doClick();
            // Undo puts Dave back at his old model row 3.
            assertEquals("Dave", t.getModel().getValueAt(3, 0));

            // Bob is view row 2: the Delete key clears his Mark2.
            t.changeSelection(2, 2, false, false);
            press(t, KeyEvent.VK_DELETE);
            // The cleared cell holds null in the model, not an empty string.
            assertNull(t.getModel().getValueAt(1, 2));

            // Paste reads the system clipboard, so "7" is put there first. It lands in Bob's
            // still-selected Mark2 cell, and Total becomes 22 + 7 = 29.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("7"), null);
            click(main, "Paste");
            assertEquals(List.of("7", "29"), List.of(t.getModel().getValueAt(1, 2), t.getModel().getValueAt(1, 3).toString()));
            return null;
        });
    }

    @Test
    void deletedColumnsComeBackInPlaceWithTheirValuesAndLook() throws Exception
    {
        ReportBuilderMain main = TestSupport.newBuilder();
        DataTable t = build(main, MARKS, "Dave,10,12,,A,Good");
        String before = onEdt(() ->
        {
            t.reload();
            return columns(t);
        });
        onEdt(() ->
        {
            // Total, then Mark2 and Total: deleted right to left, restored left to right, as the
            // menu and its undo do.
            for (int[] deletion : new int[][]{{3}, {3, 2}})
            {
                List<DataTable.DataColumn> removed = new ArrayList<>();
                for (int c : deletion)
                {
                    // deleteColumn hands back the removed definition, which is what
                    // readdDeletedColumn takes to restore it.
                    removed.add(t.deleteColumn(c));
                }
                // Restoring in reverse order puts Mark2 back at index 2 before Total returns at
                // index 3.
                for (int i = removed.size() - 1; i >= 0; i--)
                {
                    t.readdDeletedColumn(removed.get(i));
                }
                assertEquals(before, columns(t));
            }

            // Index 0 twice removes Name and then Mark1, which has slid into index 0.
            t.deleteColumn(0);
            t.deleteColumn(0);
            // Total still refers to the deleted Mark1, so its cell shows !ERROR while the other
            // columns keep their values.
            assertEquals("Mark2=12/Mark2 Total=!ERROR/Total Grade=A/Grade Effort=Good/Effort", columns(t));
            return null;
        });
    }

    @Test
    void showAllHiddenColumnsGivesBackEveryColumnInItsOrderAfterAnyHides() throws Exception
    {
        ReportBuilderMain main = TestSupport.newBuilder();
        DataTable t = build(main, MARKS, "Dave,10,12,,A,Good");
        String before = onEdt(() -> columns(t));
        // Each pair is the first and last view column selected for one round. Equal indexes mean
        // one column is hidden, then the one that moves into its place.
        int[][] hides = {{4, 4}, {1, 2}, {1, 1}};
        for (int[] h : hides)
        {
            onEdt(() ->
            {
                // Grade, then Effort; Mark1 and Mark2 together; Mark1, then Mark2 at the same place.
                t.changeSelection(0, h[0], false, false);
                t.setColumnSelectionInterval(h[0], h[1]);
                click(main, "Hide Column(s)");
                // With a single column hidden, the column now at the same index is hidden too, so
                // every round hides two of the six columns and leaves four.
                if (h[0] == h[1])
                {
                    t.changeSelection(0, h[1], false, false);
                    click(main, "Hide Column(s)");
                }
                assertEquals(4, t.getColumnCount());
                click(main, "Show All Hidden Column(s)");
                assertEquals(before, columns(t));
                return null;
            });
        }
        onEdt(() ->
        {
            // A column added while Mark1 is hidden: Mark1 stays hidden until Show All.
            t.changeSelection(0, 1, false, false);
            click(main, "Hide Column(s)");
            DataTable.DataColumn added = new DataTable.DataColumn("");
            added.setName("Notes");
            // Added while Mark1 is hidden, Notes makes six visible columns: the five left plus
            // Notes.
            t.addColumnData(added);
            assertEquals(6, t.getColumnCount());
            click(main, "Show All Hidden Column(s)");
            t.reload();
            // Mark1 comes back at its own place and Notes goes last. Notes' empty cell leaves
            // nothing after its = sign.
            assertEquals("Name=Dave/Name Mark1=10/Mark1 Mark2=12/Mark2 Total=22/Total Grade=A/Grade Effort=Good/Effort Notes=/Notes", columns(t));
            return null;
        });
    }

    @Test
    void calculatedColumnTakesTextCellsAsText() throws Exception
    {
        // Label joins the Name text, a literal colon and space, and Mark times two.
        String[][] cols = {{"Name", "TEXT", ""}, {"Mark", "TEXT", ""}, {"Label", "CALCULATED", "Name + \": \" + Mark * 2"}};
        DataTable t = build(TestSupport.newBuilder(), cols, "Jo \"JJ\" Smith,4,");
        // Mark's text "4" is doubled to 8, while Name, quotes and all, is joined as text.
        assertEquals("Jo \"JJ\" Smith: 8", onEdt(() ->
        {
            t.reload();
            return t.getValueAt(0, 2).toString();
        }));
    }
}
