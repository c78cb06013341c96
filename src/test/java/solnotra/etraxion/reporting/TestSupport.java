package solnotra.etraxion.reporting;

import solnotra.etraxion.eTraxion;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

/**
 * Shared test plumbing: builds the Report Builder on the event thread as the program does, reaches
 * its table, and finds buttons and menu items by their text so tests press them as a user would.
 */
public class TestSupport
{
    /**
     * A result-returning action that may throw checked exceptions, for onEdt. Tests with nothing
     * to return give null.
     */
    public interface Action<T>
    {
        T run() throws Exception;
    }

    /** Runs the action on the Swing event thread and waits for its result. */
    public static <T> T onEdt(Action<T> action) throws Exception
    {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        // invokeAndWait throws an Error when called on the event thread itself, so onEdt calls
        // must not nest.
        SwingUtilities.invokeAndWait(() ->
        {
            try
            {
                result.set(action.run());
            }
            catch (Exception e)
            {
                // Exceptions are rethrown unchanged on the test thread. An Error, such as a failed
                // assertion, reaches the caller wrapped by invokeAndWait.
                failure.set(e);
            }
        });
        if (failure.get() != null)
        {
            throw failure.get();
        }
        return result.get();
    }

    /** A Report Builder as `eTraxion -r` opens it, with the install folder made first as main does. */
    public static ReportBuilderMain newBuilder() throws Exception
    {
        new File(eTraxion.INSTALL_PATH).mkdirs();
        return onEdt(() -> new ReportBuilderMain(20));
    }

    /** A Report Builder whose import file chooser picks the given file and whose password prompt is answered, as by a user. */
    public static ReportBuilderMain answering(Path chosen, String password) throws Exception
    {
        new File(eTraxion.INSTALL_PATH).mkdirs();
        return onEdt(() -> new ReportBuilderMain(20)
        {
            @Override
            int showOpenDialog(JFileChooser fileChooser)
            {
                // chosen has to be a path if a file chooser is shown; builders made with null must
                // not reach one.
                fileChooser.setSelectedFile(chosen.toFile());
                return JFileChooser.APPROVE_OPTION;
            }

            @Override
            String askPassword()
            {
                return password;
            }
        });
    }

    public static DataTable table(ReportBuilderMain main) throws Exception
    {
        // The field is private, so it is read by reflection; renaming it breaks every test that
        // reaches the table.
        Field f = ReportBuilderMain.class.getDeclaredField("table");
        f.setAccessible(true);
        return (DataTable) f.get(main);
    }

    /** The first button or menu item under root whose text is the given text, looking into menus. */
    public static AbstractButton button(Container root, String text)
    {
        // A JMenu keeps its items in its popup, not as child components, so getMenuComponents is
        // needed to see them.
        Component[] children = root instanceof JMenu ? ((JMenu) root).getMenuComponents() : root.getComponents();
        for (Component c : children)
        {
            // Depth-first search: when two items share a text, the earlier one in component order
            // wins.
            if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))
            {
                return (AbstractButton) c;
            }
            if (c instanceof Container)
            {
                AbstractButton found = button((Container) c, text);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first component of the given type under root, in layout order. */
    public static <T extends Component> T find(Container root, Class<T> type)
    {
        for (Component c : root.getComponents())
        {
            if (type.isInstance(c))
            {
                return type.cast(c);
            }
            if (c instanceof Container)
            {
                T found = find((Container) c, type);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }
}
