/*
 * Builds a column definition from a form whose lower part is a CardLayout with one card per type,
 * switched by the type combo. Add creates a DataTable.DataColumn from the name, the type, the
 * display order and the string that buildData encodes from the selected type's card, then hands it
 * to the table and closes. The MAP card collects pairs by showing MapDataEntry's fields inside an
 * option pane. Other cards keep what was typed in them, but only the selected type's input is
 * stored.
 */
package solnotra.etraxion.reporting;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.types.ZPEList;
import solnotra.zpe.types.ZPEMap;
import solnotra.zpe.types.ZPEString;

/**
 * Modal dialog for a new column: its name, type and the type's data (LIST items one per line, MAP
 * display name and value pairs, or a CALCULATED expression). Add appends the column to the table
 * after the visible ones.
 */
public class NewColumnEditorDialog extends JDialog
{
    private final JTextField nameField = new JTextField(20);
    /**
     * The item strings serve as card names and as the text given to setTypeFromString, so they
     * must stay in step with both.
     */
    private final JComboBox<String> typeCombo = new JComboBox<>(new String[]{"TEXT", "LIST", "MAP", "CALCULATED"});
    private final JTextArea listArea = new JTextArea(8, 20);
    private final DefaultTableModel mapModel = new DefaultTableModel(new Object[]{"Display Name", "Value"}, 0);
    private final JTextArea expressionArea = new JTextArea(4, 20);

    public NewColumnEditorDialog(ReportBuilderMain owner, DataTable table, ArrayList<DataTable.DataColumn> visible)
    {
        super(owner, "New Column", true);

        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(new EmptyBorder(10, 10, 10, 10));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridx = 0;
        gbc.gridy = 0;
        form.add(new JLabel("Column Name:"), gbc);
        gbc.gridx = 1;
        form.add(nameField, gbc);
        gbc.gridx = 0;
        gbc.gridy = 1;
        form.add(new JLabel("Column Type:"), gbc);
        gbc.gridx = 1;
        form.add(typeCombo, gbc);

        // One card per type, keyed by the type name.
        JPanel dataPanel = new JPanel(new CardLayout());
        // CardLayout first shows the first card added, which matches the combo's default TEXT.
        dataPanel.add(new JLabel("No extra configuration needed."), "TEXT");

        JPanel listPanel = new JPanel(new BorderLayout());
        listPanel.add(new JLabel("One item per line:"), BorderLayout.NORTH);
        listPanel.add(new JScrollPane(listArea), BorderLayout.CENTER);
        dataPanel.add(listPanel, "LIST");

        JTable mapTable = new JTable(mapModel);
        JButton addEntryButton = new JButton("Add Item");
        JButton deleteEntryButton = new JButton("Delete Item(s)");
        addEntryButton.addActionListener(e ->
        {
            // The MapDataEntry dialog itself is never shown; only its content pane goes into the
            // option pane, and its fields are read once that pane closes.
            MapDataEntry entry = new MapDataEntry(this);
            JOptionPane op = new JOptionPane(entry.getContentPane(), JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, null, new String[]{"OK"});
            JDialog dlg = op.createDialog(this, "Enter map values");
            // Application modality blocks here until the pane closes, so the fields are read only
            // after the user is done.
            dlg.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            dlg.setVisible(true);
            // Both fields must be non-blank after trimming. Closing the pane without OK reads the
            // same fields, so values entered before closing still count.
            if (!entry.getKey().trim().isEmpty() && !entry.getValue().trim().isEmpty())
            {
                mapModel.addRow(new Object[]{entry.getKey().trim(), entry.getValue().trim()});
            }
        });
        deleteEntryButton.addActionListener(e ->
        {
            int[] rows = mapTable.getSelectedRows();
            // Rows are removed starting from the last selected one, so removals do not shift the
            // indexes still to be removed.
            for (int i = rows.length - 1; i >= 0; i--)
            {
                mapModel.removeRow(rows[i]);
            }
        });
        JPanel mapButtons = new JPanel();
        mapButtons.add(addEntryButton);
        mapButtons.add(deleteEntryButton);
        JPanel mapPanel = new JPanel(new BorderLayout());
        JScrollPane mapScroll = new JScrollPane(mapTable);
        mapScroll.setPreferredSize(new java.awt.Dimension(300, 150));
        mapPanel.add(mapScroll, BorderLayout.CENTER);
        mapPanel.add(mapButtons, BorderLayout.SOUTH);
        dataPanel.add(mapPanel, "MAP");

        JPanel calculatedPanel = new JPanel(new BorderLayout());
        calculatedPanel.add(new JLabel("Expression using column names:"), BorderLayout.NORTH);
        calculatedPanel.add(new JScrollPane(expressionArea), BorderLayout.CENTER);
        dataPanel.add(calculatedPanel, "CALCULATED");

        // Shows the card named by the chosen type's text.
        typeCombo.addActionListener(e -> ((CardLayout) dataPanel.getLayout()).show(dataPanel, Objects.requireNonNull(typeCombo.getSelectedItem()).toString()));

        gbc.gridx = 0;
        gbc.gridy = 2;
        form.add(new JLabel("Column Data:"), gbc);
        gbc.gridx = 1;
        form.add(dataPanel, gbc);

        JButton addButton = new JButton("Add");
        JButton cancelButton = new JButton("Cancel");
        addButton.addActionListener(e ->
        {
            String name = nameField.getText().trim();
            // The id is the lowercased name with spaces removed, e.g. "Final Mark" gives
            // "finalmark"; the display name keeps the trimmed text.
            DataTable.DataColumn column = new DataTable.DataColumn(name.toLowerCase().replace(" ", ""));
            column.setName(name);
            column.setTypeFromString(Objects.requireNonNull(typeCombo.getSelectedItem()).toString());
            // With five visible columns the new column gets order 5.
            column.setDisplayOrder(visible.size());
            column.setData(buildData());
            table.addColumnData(column);
            dispose();
        });
        cancelButton.addActionListener(e -> dispose());

        JPanel buttons = new JPanel();
        buttons.add(addButton);
        buttons.add(cancelButton);

        add(form, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * The stored data: a JSON list of strings for LIST, a JSON object of display name to value for
     * MAP, the expression for CALCULATED and "" for TEXT.
     */
    private String buildData()
    {
        String type = Objects.requireNonNull(typeCombo.getSelectedItem()).toString();
        if (type.equals("LIST"))
        {
            ZPEList list = new ZPEList();
            // \R splits on any line break, so "a\r\n\nb " gives ["a", "b"]: blank lines are
            // dropped and items are trimmed.
            for (String line : listArea.getText().split("\\R"))
            {
                if (!line.trim().isEmpty())
                {
                    list.add(new ZPEString(line.trim()));
                }
            }
            return new ZenithJSONParser().jsonEncode(list);
        }
        else if (type.equals("MAP"))
        {
            ZPEMap map = new ZPEMap();
            for (int i = 0; i < mapModel.getRowCount(); i++)
            {
                // Pairs go in table row order; they are stored as shown, since trimming was done
                // when each row was added.
                map.put(new ZPEString(mapModel.getValueAt(i, 0).toString()), new ZPEString(mapModel.getValueAt(i, 1).toString()));
            }
            return new ZenithJSONParser().jsonEncode(map);
        }
        else if (type.equals("CALCULATED"))
        {
            return expressionArea.getText();
        }
        // TEXT is the only remaining combo item, and it stores an empty string.
        return "";
    }
}
