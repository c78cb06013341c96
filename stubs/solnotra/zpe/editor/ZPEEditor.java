/*
 * Small stand-in for the maker's ZPE library, written from this project's calls.
 */
package solnotra.zpe.editor;

import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.interfaces.ZPEType;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import java.awt.BorderLayout;
import java.awt.Font;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;

/**
 * A plain script editor: a code area, Run, and an output area showing what the code prints.
 */
public class ZPEEditor
{
    public static void StartEditor()
    {
        JFrame frame = new JFrame("ZPE editor");
        JTextArea code = new JTextArea(20, 60);
        code.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
        JTextArea output = new JTextArea(8, 60);
        output.setEditable(false);
        JButton run = new JButton("Run");
        run.addActionListener(e -> output.setText(runAndCapture(code.getText())));

        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(code), new JScrollPane(output));
        split.setResizeWeight(0.7);
        frame.add(split, BorderLayout.CENTER);
        frame.add(run, BorderLayout.SOUTH);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    /**
     * Runs the code and gives what it printed, followed by the error's message if it failed.
     */
    static String runAndCapture(String code)
    {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        String error = "";
        try
        {
            ZPEKit.interpret(new ZPERuntimeEnvironment(), code, new ZPEType[]{}, false, new HashMap<>(), false);
        }
        catch (Exception e)
        {
            error = e.getMessage();
        }
        finally
        {
            System.setOut(out);
        }
        return printed + error;
    }
}
