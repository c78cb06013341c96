/*
 * open() builds and shows a modal dialog over the main window. It has a wrapped text area seeded
 * with main.template, a header list with an Insert button, and Save and Cancel buttons. Save
 * copies the text back into main.template; Cancel and closing the window drop the edits. Because
 * the dialog is modal, open() returns only after it has gone.
 */
package solnotra.etraxion.reporting;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

/**
 * Modal editor of the report template. Picking a header inserts {header} at the caret; Save stores
 * the text in the main window's template.
 */
public class ReportTemplateEditor
{
    public static void open(ReportBuilderMain main, String[] headers)
    {
        JDialog dialog = new JDialog(main, "Report Template Editor", true);
        JTextArea text = new JTextArea(main.template);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);

        JList<String> list = new JList<>(headers);
        JButton insert = new JButton("Insert");
        // Shared by the Insert button and by a double-click on the list; it does nothing when no
        // header is picked.
        Runnable insertHeader = () ->
        {
            if (list.getSelectedValue() != null)
            {
                // replaceSelection puts the placeholder at the caret, or over any selected text.
                text.replaceSelection("{" + list.getSelectedValue() + "}");
                // Hands focus back to the text area so typing can go on after the insert.
                text.requestFocusInWindow();
            }
        };
        insert.addActionListener(e -> insertHeader.run());
        list.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // A single click only selects a header; a double-click also inserts it.
                if (e.getClickCount() == 2)
                {
                    insertHeader.run();
                }
            }
        });

        JPanel side = new JPanel(new BorderLayout(0, 5));
        side.add(new JScrollPane(list), BorderLayout.CENTER);
        side.add(insert, BorderLayout.SOUTH);

        JButton save = new JButton("Save");
        save.addActionListener(e ->
        {
            main.template = text.getText();
            dialog.dispose();
        });
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> dialog.dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(save);
        buttons.add(cancel);

        JPanel content = new JPanel(new BorderLayout(5, 5));
        content.setBorder(new EmptyBorder(10, 10, 10, 10));
        content.add(new JScrollPane(text), BorderLayout.CENTER);
        content.add(side, BorderLayout.EAST);
        content.add(buttons, BorderLayout.SOUTH);

        dialog.setContentPane(content);
        dialog.setSize(700, 450);
        dialog.setLocationRelativeTo(main);
        dialog.setVisible(true);
    }
}
