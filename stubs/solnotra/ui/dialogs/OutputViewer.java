/*
 * Small stand-in for the maker's UI library, written from this project's calls.
 */
package solnotra.ui.dialogs;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Shows the lines handed in and, while it is open, each line printed to System.out, which still
 * reaches the console. The new lines are added to the list too. Closing the window puts the old
 * System.out back.
 */
public class OutputViewer extends JFrame
{
    private final JTextArea area = new JTextArea();
    private final PrintStream original = System.out;

    public OutputViewer(List<String> lines)
    {
        super("Output");
        for (String line : lines)
        {
            area.append(line + "\n");
        }
        area.setEditable(false);
        add(new JScrollPane(area));
        setSize(600, 400);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        System.setOut(new PrintStream(new OutputStream()
        {
            private final ByteArrayOutputStream line = new ByteArrayOutputStream();

            @Override
            public void write(int b)
            {
                original.write(b);
                if (b == '\n')
                {
                    String s = line.toString();
                    line.reset();
                    SwingUtilities.invokeLater(() ->
                    {
                        lines.add(s);
                        area.append(s + "\n");
                    });
                }
                else
                {
                    line.write(b);
                }
            }

            @Override
            public void flush()
            {
                original.flush();
            }
        }, true));

        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosed(WindowEvent e)
            {
                System.setOut(original);
            }
        });
    }
}
