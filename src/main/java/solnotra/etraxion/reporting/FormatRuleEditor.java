/*
 * Loads a column's existing rules into a three-column table model that holds the condition and two
 * colours as "#rrggbb" strings, lets the user edit them, and on Save turns the rows back into a
 * ZPE list of maps encoded as JSON. The hex strings are the only colour form kept in the model:
 * toHex writes them, and both the cell renderer and the colour chooser decode them again. Nothing
 * reaches the column until Save; Cancel discards the edits.
 */
package solnotra.etraxion.reporting;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.types.ZPEList;
import solnotra.zpe.types.ZPEMap;
import solnotra.zpe.types.ZPEString;

/**
 * Modal editor of one column's conditional formatting rules. A rule is a condition such as
 * "&gt;50" or "=Absent" with a text colour and a background; the rule text is edited in place and
 * a colour by double-clicking it. Save stores the list on the column as
 * [{"rule": "&gt;50", "color": "#000000", "background": "#00ff00"}] and repaints the window.
 */
public class FormatRuleEditor extends JDialog
{
    private final DefaultTableModel model = new DefaultTableModel(new Object[]{"Rule", "Colour", "Background"}, 0)
    {
        @Override
        public boolean isCellEditable(int row, int column)
        {
            // Only the condition text is edited in place; colour cells change through the
            // double-click chooser, which keeps them valid hex strings.
            return column == 0;
        }
    };
    private final JTable rules = new JTable(model);

    public FormatRuleEditor(ReportBuilderMain owner, DataTable.DataColumn column)
    {
        super(owner, "Formatting Rules: " + column.getName(), true);

        for (DataTable.FormatRule rule : column.getFormatRules())
        {
            model.addRow(new Object[]{rule.rule, toHex(rule.color), toHex(rule.background)});
        }

        DefaultTableCellRenderer colourRenderer = new DefaultTableCellRenderer()
        {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col)
            {
                super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
                // Paints the cell in the colour its hex string names, so the table shows swatches
                // while the text stays as the hex.
                setBackground(Color.decode(value.toString()));
                return this;
            }
        };
        rules.getColumnModel().getColumn(1).setCellRenderer(colourRenderer);
        rules.getColumnModel().getColumn(2).setCellRenderer(colourRenderer);
        rules.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                int row = rules.rowAtPoint(e.getPoint());
                int col = rules.columnAtPoint(e.getPoint());
                // A double click on a row in column 1 or 2 opens the chooser; clicks on the rule
                // column or below the last row are ignored.
                if (e.getClickCount() == 2 && row > -1 && col > 0)
                {
                    // The chooser opens on the cell's current colour; cancelling it returns null,
                    // which leaves the cell as it was.
                    Color chosen = JColorChooser.showDialog(FormatRuleEditor.this, "Choose colour", Color.decode(model.getValueAt(row, col).toString()));
                    if (chosen != null)
                    {
                        model.setValueAt(toHex(chosen), row, col);
                    }
                }
            }
        });

        JButton addButton = new JButton("Add Rule");
        JButton removeButton = new JButton("Remove Rule");
        JButton saveButton = new JButton("Save");
        JButton cancelButton = new JButton("Cancel");

        addButton.addActionListener(e ->
        {
            String rule = JOptionPane.showInputDialog(this, "Condition (for example >50, <=10 and >2, =Absent):");
            // A cancelled or blank condition adds nothing.
            if (rule != null && !rule.trim().isEmpty())
            {
                Color colour = JColorChooser.showDialog(this, "Text colour", Color.BLACK);
                Color background = JColorChooser.showDialog(this, "Background colour", Color.YELLOW);
                // Cancelling a colour chooser keeps the default it opened with, black text or a
                // yellow background.
                model.addRow(new Object[]{rule.trim(), toHex(colour == null ? Color.BLACK : colour), toHex(background == null ? Color.YELLOW : background)});
            }
        });
        removeButton.addActionListener(e ->
        {
            int[] selected = rules.getSelectedRows();
            // Rows are removed starting from the last selected one, so each removal does not shift
            // the indexes still to be removed.
            for (int i = selected.length - 1; i >= 0; i--)
            {
                model.removeRow(selected[i]);
            }
        });
        saveButton.addActionListener(e ->
        {
            if (rules.isEditing())
            {
                // Commits a condition still being typed so that it is saved and not lost.
                rules.getCellEditor().stopCellEditing();
            }
            ZPEList list = new ZPEList();
            for (int i = 0; i < model.getRowCount(); i++)
            {
                ZPEMap rule = new ZPEMap();
                rule.put(new ZPEString("rule"), new ZPEString(model.getValueAt(i, 0).toString()));
                rule.put(new ZPEString("color"), new ZPEString(model.getValueAt(i, 1).toString()));
                rule.put(new ZPEString("background"), new ZPEString(model.getValueAt(i, 2).toString()));
                list.add(rule);
            }
            column.setFormattingRules(new ZenithJSONParser().jsonEncode(list));
            // Repainting the owner lets its cells redraw with the new rules.
            owner.repaint();
            dispose();
        });
        cancelButton.addActionListener(e -> dispose());

        JPanel buttons = new JPanel();
        buttons.add(addButton);
        buttons.add(removeButton);
        buttons.add(saveButton);
        buttons.add(cancelButton);

        add(new JLabel(" Later rules win when several match. Double-click a colour to change it."), BorderLayout.NORTH);
        add(new JScrollPane(rules), BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        setSize(520, 300);
        setLocationRelativeTo(owner);
    }

    private static String toHex(Color c)
    {
        // Masking drops the alpha byte and %06x pads to six lowercase digits. For example,
        // Color.RED's getRGB 0xFFFF0000 becomes "#ff0000" and Color(0, 0, 255) becomes "#0000ff".
        return String.format("#%06x", c.getRGB() & 0xFFFFFF);
    }
}
