/*
 * A non-modal window shows a report as read-only, wrapped text. setContent() swaps that text, so
 * one window can be reused as the report changes.
 */
package solnotra.etraxion.reporting;

import java.awt.Font;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A window showing the selected row's report; the main window refreshes it as the selection moves.
 */
public class ReportView extends JFrame
{
    private final JTextArea textArea = new JTextArea();

    public ReportView(ReportBuilderMain owner, String text)
    {
        super("Report View");
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 14));
        add(new JScrollPane(textArea));
        setContent(text);
        // Closing only hides the frame, so the same instance can be shown again.
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        setSize(500, 400);
        setLocationRelativeTo(owner);
    }

    public void setContent(String text)
    {
        textArea.setText(text);
        // Moves the caret to the start so each new report is shown from its top.
        textArea.setCaretPosition(0);
    }
}
