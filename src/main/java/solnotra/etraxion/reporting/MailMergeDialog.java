/*
 * Collects a template path, an output folder and a naming column in a small form; merge then walks
 * the table's visible rows in view order. For each non-blank row it reopens the template, has
 * ReportGenerator replace the placeholder text in every body paragraph and table-cell paragraph,
 * and saves the result as its own .docx. The column definitions are parsed once and shared by
 * every row. The Merge button reports how many files were written and closes, or shows the failure
 * message and stays open so the fields can be corrected.
 */
package solnotra.etraxion.reporting;

import solnotra.zpe.interfaces.ZPEType;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

/**
 * Writes one Word file a non-blank row from a .docx template holding {Column Name} placeholders.
 * Each file is named after the row's value in the chosen column.
 */
public class MailMergeDialog extends JDialog
{
    private final DataTable table;
    private final JTextField templateField = new JTextField(25);
    private final JTextField folderField = new JTextField(25);

    public MailMergeDialog(DataTable table)
    {
        this.table = table;
        setTitle("Mail Merge");

        String[] headers = new String[table.getColumnCount()];
        for (int i = 0; i < headers.length; i++)
        {
            headers[i] = table.getColumnName(i);
        }
        // The combo lists view column names, so its selected index is the view column that merge
        // reads file names from.
        JComboBox<String> nameColumn = new JComboBox<>(headers);

        JButton browseTemplate = new JButton("Browse...");
        // Both Browse buttons share choose; the mode decides between picking a template file and
        // picking a folder.
        browseTemplate.addActionListener(e -> choose(templateField, JFileChooser.FILES_ONLY));
        JButton browseFolder = new JButton("Browse...");
        browseFolder.addActionListener(e -> choose(folderField, JFileChooser.DIRECTORIES_ONLY));

        JPanel form = new JPanel(new GridLayout(3, 3, 5, 5));
        form.add(new JLabel("Template (.docx):"));
        form.add(templateField);
        form.add(browseTemplate);
        form.add(new JLabel("Output folder:"));
        form.add(folderField);
        form.add(browseFolder);
        form.add(new JLabel("Name files by:"));
        form.add(nameColumn);

        JButton mergeButton = new JButton("Merge");
        mergeButton.addActionListener(e ->
        {
            try
            {
                int n = merge(new File(templateField.getText()), new File(folderField.getText()), nameColumn.getSelectedIndex());
                JOptionPane.showMessageDialog(this, n + " files written.", "Mail Merge", JOptionPane.INFORMATION_MESSAGE);
                dispose();
            }
            catch (Exception ex)
            {
                JOptionPane.showMessageDialog(this, "Mail merge failed: " + ex.getMessage(), "Mail Merge", JOptionPane.ERROR_MESSAGE);
            }
        });

        JPanel content = new JPanel(new BorderLayout(5, 10));
        content.setBorder(new EmptyBorder(10, 10, 10, 10));
        content.add(form, BorderLayout.CENTER);
        content.add(mergeButton, BorderLayout.SOUTH);
        setContentPane(content);
        pack();
        // Centred on the screen, since the dialog has no owner.
        setLocationRelativeTo(null);
    }

    private void choose(JTextField field, int mode)
    {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(mode);
        if (mode == JFileChooser.FILES_ONLY)
        {
            // Only file mode gets the .docx filter; the folder chooser has none.
            chooser.setFileFilter(new FileNameExtensionFilter("Microsoft Word files (*.docx)", "docx"));
        }
        // A cancelled chooser leaves the field's text unchanged.
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
        {
            field.setText(chooser.getSelectedFile().getAbsolutePath());
        }
    }

    /**
     * Writes folder/NAME.docx for each non-blank row the table shows, NAME being the row's text in
     * the (view) column nameColumn. Returns the number of files written.
     */
    public int merge(File template, File folder, int nameColumn) throws IOException
    {
        // Parsed once before the loop and handed to every parseTemplate call.
        HashMap<Integer, ZPEType> columnData = ReportGenerator.parseColumnData(table.getColumnData());
        int written = 0;
        for (int r = 0; r < table.getRowCount(); r++)
        {
            // convertRowIndexToModel maps view row r to the model row that rowIsBlank takes, while
            // getValueAt and parseTemplate use r itself.
            if (table.rowIsBlank(table.convertRowIndexToModel(r)))
            {
                continue;
            }
            // The template is read afresh for every row, so each output starts from unedited
            // placeholders. The try closes the stream and the document even when writing fails.
            try (InputStream in = new FileInputStream(template); XWPFDocument doc = new XWPFDocument(in))
            {
                // Body paragraphs and the paragraphs of each body table cell are gathered into one
                // list, so both get the same substitution.
                List<XWPFParagraph> paragraphs = new ArrayList<>(doc.getParagraphs());
                for (XWPFTable t : doc.getTables())
                {
                    for (XWPFTableRow row : t.getRows())
                    {
                        for (XWPFTableCell cell : row.getTableCells())
                        {
                            paragraphs.addAll(cell.getParagraphs());
                        }
                    }
                }
                for (XWPFParagraph p : paragraphs)
                {
                    String text = p.getText();
                    // Paragraphs without a brace hold no placeholder and are left untouched,
                    // keeping their formatting.
                    if (text.contains("{"))
                    {
                        ReportGenerator.setParagraphText(p, ReportGenerator.parseTemplate(text, table, r, columnData));
                    }
                }

                Object name = table.getValueAt(r, nameColumn);
                // A null or empty name falls back to the 1-based view row, so view row 0 becomes
                // "Row 1".
                String fileName = name == null || name.toString().isEmpty() ? "Row " + (r + 1) : name.toString();
                // The characters \ / : * ? " < > | become underscores, e.g. "Smith/Jones" gives
                // "Smith_Jones.docx". An existing file of that name is overwritten.
                try (OutputStream out = new FileOutputStream(new File(folder, fileName.replaceAll("[\\\\/:*?\"<>|]", "_") + ".docx")))
                {
                    doc.write(out);
                }
                written++;
            }
        }
        return written;
    }
}
