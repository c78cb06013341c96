/*
 * Small stand-in for the maker's ZPE library, written from this project's calls.
 */
package solnotra.zpe.editor;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import java.awt.Dimension;
import java.awt.Frame;

/**
 * A dialog showing a changelog's text.
 */
public class ZPEChangelogDialog extends JDialog
{
    public ZPEChangelogDialog(String changelogText, String title)
    {
        super((Frame) null, title);
        JTextArea text = new JTextArea(changelogText);
        text.setEditable(false);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        text.setCaretPosition(0);
        JScrollPane scroll = new JScrollPane(text);
        scroll.setPreferredSize(new Dimension(500, 400));
        getContentPane().add(scroll);
        pack();
    }
}
