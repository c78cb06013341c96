/*
 * Drives a real ReportBuilderMain window through TestSupport's helpers: the menus, view settings
 * saved to gui.properties, the search box, the file watcher and the macro editor. forgetSettings
 * runs before and after every test, deleting the properties file and turning dark mode off, so one
 * test's saved settings never carry into the next. Window work runs inside onEdt blocks, and
 * people() loads the one-column table that the row-based tests share.
 */
package solnotra.etraxion.reporting;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solnotra.HelperFunctions;
import solnotra.etraxion.eTraxion;
import solnotra.ui.BalfLafManager;
import solnotra.ui.components.BalfSearchBox;
import solnotra.zpe.gui.ZPEMacroInterface;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.table.DefaultTableModel;

import static org.junit.jupiter.api.Assertions.*;
import static solnotra.etraxion.reporting.TestSupport.*;

class ReportBuilderWindowTest
{
    /**
     * The settings file under the install path that the tests check and edit.
     */
    private final File gui = new File(eTraxion.INSTALL_PATH + "gui.properties");

    @BeforeEach
    @AfterEach
    void forgetSettings()
    {
        gui.delete();
        // The look-and-feel manager is a single instance for the whole JVM, so dark mode has to be
        // reset by hand as well.
        BalfLafManager.getInstance().toggleDarkMode(false);
    }

    /** A Name column (the primary key) holding the given names, one a row. */
    private static DataTable people(ReportBuilderMain main, String... names) throws Exception
    {
        DataTable table = table(main);
        return onEdt(() ->
        {
            DataTable.DataColumn c = new DataTable.DataColumn("name");
            c.setName("Name");
            table.addColumnData(c);
            table.setPrimaryKeyColumns(new ArrayList<>(List.of("Name")), false);
            DefaultTableModel model = (DefaultTableModel) table.getModel();
            // Clears any rows the new table already had, so the given names are the only rows.
            model.setRowCount(0);
            for (String n : names)
            {
                model.addRow(new Object[]{n});
            }
            return table;
        });
    }

    @Test
    void builderShowsTitleMenusQuickActionsAndVersion() throws Exception
    {
        ReportBuilderMain main = newBuilder();
        assertEquals("Untitled", main.getTitleBar().getLabelText());
        List<String> menus = new ArrayList<>();
        JMenuBar bar = main.getMenu().toJMenuBar();
        for (int i = 0; i < bar.getComponentCount(); i++)
        {
            // Only JMenu children count, so other items in the bar don't change the list.
            if (bar.getComponent(i) instanceof JMenu)
            {
                menus.add(((JMenu) bar.getComponent(i)).getText());
            }
        }
        assertEquals(List.of("File", "Edit", "View", "Reporting", "Table", "Tools", "Window", "Help"), menus);

        // Three parents up from the table is the container searched for the quick-action buttons.
        Container content = table(main).getParent().getParent().getParent();
        for (String action : List.of("Add Column", "Add Entry", "Open Report View"))
        {
            assertNotNull(button(content, action), action);
        }
        String footer = find(main.getFooter(), JLabel.class).getText();
        // The footer label must name both the version and the build.
        assertTrue(footer.contains("1.1.3") && footer.contains("build 2001"), footer);
    }

    @Test
    void viewSettingsAndBoundsComeBackAtNextStart() throws Exception
    {
        ReportBuilderMain first = newBuilder();
        List<String> items = List.of("Dark Mode", "Show Row Selection", "Show Column Selection");
        onEdt(() ->
        {
            for (String item : items)
            {
                button(first.getRootPane(), item).doClick();
            }
            // Fixed bounds that the second window must come back with.
            first.setBounds(40, 50, 700, 500);
            first.closeUp();
            return null;
        });
        assertTrue(gui.exists());
        // Turns the shared dark mode off again, so the second window's ticked Dark Mode item can
        // only come from the saved settings.
        BalfLafManager.getInstance().toggleDarkMode(false);

        ReportBuilderMain second = newBuilder();
        for (String item : items)
        {
            assertTrue(button(second.getRootPane(), item).isSelected(), item);
        }
        assertEquals(new Dimension(700, 500), second.getNormalFrameSize());
        assertEquals(new Point(40, 50), second.getLocation());

        onEdt(() ->
        {
            button(second.getRootPane(), "Dock to the Left").doClick();
            return null;
        });
        Rectangle usable = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        // Docking fills the left half of the usable screen area: with usable bounds 0, 0, 1920,
        // 1040 the window becomes 0, 0, 960, 1040.
        assertEquals(new Rectangle(usable.x, usable.y, usable.width / 2, usable.height), second.getBounds());
    }

    @Test
    void propertiesFileTheEditorOpensIsMadeOnAFreshStart() throws Exception
    {
        newBuilder();
        // forgetSettings has deleted the file, so the builder itself must create it.
        assertTrue(gui.exists());
    }

    @Test
    void valuesSavedInThePropertiesEditorSurviveClosing() throws Exception
    {
        ReportBuilderMain first = newBuilder();
        onEdt(() ->
        {
            button(first.getRootPane(), "Show Row Selection").doClick();
            // The editor's Save writes the file from its own copy.
            Properties edited = HelperFunctions.readProperties(gui.getPath());
            // The file now says false while the open window shows the item ticked.
            edited.setProperty("ROW_SELECTION", "false");
            try (OutputStream out = new FileOutputStream(gui))
            {
                edited.store(out, null);
            }
            first.closeUp();
            return null;
        });
        // Passes only if closeUp() leaves the file's false in place instead of writing the
        // window's ticked state over it.
        assertFalse(button(newBuilder().getRootPane(), "Show Row Selection").isSelected());
    }

    @Test
    void searchBoxFiltersRows() throws Exception
    {
        ReportBuilderMain main = newBuilder();
        DataTable table = people(main, "Alice", "Bob", "Carol");
        BalfSearchBox box = find(main.getRootPane(), BalfSearchBox.class);
        // Upper-case letters find the mixed-case name, so matching ignores case.
        assertEquals(1, type(box, "ALI", table));
        assertEquals("Alice", table.getValueAt(0, 0));
        // A dot matches no name, so the text is not used as a regular expression, where it would
        // match all three names.
        assertEquals(0, type(box, ".", table));
        // Clearing the box brings every row back.
        assertEquals(3, type(box, "", table));
    }

    /** Puts the text in the box and tells its key listeners a key went up, as typing does. */
    private static int type(BalfSearchBox box, String text, DataTable table) throws Exception
    {
        return onEdt(() ->
        {
            box.setText(text);
            // setText() alone raises no key events, so each listener gets a key-released call by
            // hand; the key code and character are arbitrary.
            for (KeyListener l : box.getKeyListeners())
            {
                l.keyReleased(new KeyEvent(box, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_A, 'a'));
            }
            return table.getRowCount();
        });
    }

    @Test
    void watcherReportsAChangedFile(@TempDir Path dir) throws Exception
    {
        ReportBuilderMain main = newBuilder();
        people(main, "Alice");
        String path = dir.resolve("people.db").toString();
        assertTrue(onEdt(() -> main.saveFile(path)));

        // Tees System.out: every byte goes into the buffer and on to the real stream.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(new OutputStream()
        {
            @Override
            public void write(int b)
            {
                printed.write(b);
                out.write(b);
            }
        }, true));
        try
        {
            onEdt(() ->
            {
                main.openFile(path);
                return null;
            });
            // Output printed before this point, such as while the file was opening, is left out of
            // the search.
            int before = printed.size();
            // Appends a byte every 100 ms, up to 50 times, until the watcher prints the file's
            // path.
            for (int i = 0; i < 50 && !printed.toString().substring(before).contains(path); i++)
            {
                Files.write(Path.of(path), new byte[]{0}, StandardOpenOption.APPEND);
                Thread.sleep(100);
            }
            assertTrue(printed.toString().substring(before).contains(path), printed.toString());
        }
        finally
        {
            // Puts the real System.out back even when the assertion fails.
            System.setOut(out);
        }
    }

    @Test
    void cancellingTheMacroNamePromptAddsAndRenamesNothing() throws Exception
    {
        new File(eTraxion.INSTALL_PATH).mkdirs();
        // The subclass answers every macro-name prompt with null, as cancelling the prompt does.
        ReportBuilderMain main = onEdt(() -> new ReportBuilderMain(20)
        {
            @Override
            String askMacroName(String currentName)
            {
                return null;
            }
        });
        // One existing macro, so both adding and renaming have something to act on.
        main.macros.put("Grade", "1");
        onEdt(() ->
        {
            button(main.getRootPane(), "Open ZPE Macro Interface Editor").doClick();
            for (Frame f : Frame.getFrames())
            {
                // Finds, among all frames, the macro editor window that the menu item opened.
                if (f instanceof ZPEMacroInterface editor && editor.isShowing())
                {
                    button(editor.getRootPane(), "Add as macro").doClick();
                    // Selects the existing macro so that Save macro works on it.
                    find(editor.getRootPane(), JList.class).setSelectedValue("Grade", false);
                    button(editor.getRootPane(), "Save macro").doClick();
                    editor.dispose();
                }
            }
            return null;
        });
        // Neither the add nor the save may change the map: it must still hold only the one macro.
        assertEquals(Map.of("Grade", "1"), main.macros);
    }
}
