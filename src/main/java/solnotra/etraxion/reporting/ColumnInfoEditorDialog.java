/*
 * Modal dialog for editing one column of a DataTable. It offers a name field and a disabled type
 * combo whose selection flips a CardLayout between TEXT, LIST, MAP and CALCULATED panels. The
 * constructor fills the matching panel from the existing DataColumn, after which users add list
 * items, map rows through a MapDataEntry popup, or calculation text, or import lines from a .txt
 * file for LIST and MAP columns. Save turns the panel into text with saveData, wraps it in a new
 * DataColumn that keeps the old formatting rules, and passes it to editColumnData at the original
 * column index.
 */
package solnotra.etraxion.reporting;

import solnotra.FileHelperFunctions;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfScrollbar;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEList;
import solnotra.zpe.types.ZPEMap;
import solnotra.zpe.types.ZPEString;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

public class ColumnInfoEditorDialog extends JDialog
{

    private final String columnName;
    private final JTextField columnNameField = new JTextField();
    /**
     * Order matters: the constructor selects indices 1, 2 and 3 for LIST, MAP and CALCULATED. The
     * strings also serve as the CardLayout card names.
     */
    private final JComboBox<String> columnTypeCombo = new JComboBox<>(new String[]{"TEXT", "LIST", "MAP", "CALCULATED"});
    private final JPanel columnDataPanel = new JPanel(new CardLayout());
    /**
     * One-based position, so column index 0 becomes display order 1. It is written into the saved
     * column.
     */
    int displayOrder;
    private final JPanel textPanel = new JPanel();
    private final JTextArea calculateTextArea = new JTextArea();
    private final DefaultListModel<String> listModel = new DefaultListModel<>();
    /**
     * Column 0 holds the map key and column 1 its value; rowExists, saveData and the add and
     * import handlers all rely on these indices.
     */
    private final JTable mapTable = new JTable(new DefaultTableModel(new Object[]{"Display Name", "Value"}, 0));

    public ColumnInfoEditorDialog(JFrame parent, DataTable dataTable, String columnName, int columnNumber, DataTable.DataColumn columnData)
    {
        super(parent, "Edit Column Info", true);
        this.displayOrder = columnNumber + 1;
        this.columnName = columnName;
        this.columnNameField.setText(columnName);
        setLayout(new BorderLayout());

        // === Form Panel ===
        JPanel formPanel = new JPanel(new GridBagLayout());
        formPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridx = 0;
        gbc.gridy = 0;





        gbc.gridx = 0;
        gbc.gridy++;
        formPanel.add(new JLabel("Column Name:"), gbc);
        gbc.gridx = 1;
        formPanel.add(columnNameField, gbc);

        gbc.gridx = 0;
        gbc.gridy++;
        formPanel.add(new JLabel("Column Type:"), gbc);
        gbc.gridx = 1;
        formPanel.add(columnTypeCombo, gbc);

        // The user cannot change the type, but the constructor's setSelectedIndex calls below
        // still fire the combo's action listener, which switches the visible card.
        columnTypeCombo.setEnabled(false);

        gbc.gridx = 0;
        gbc.gridy++;
        formPanel.add(new JLabel("Column Data:"), gbc);
        gbc.gridx = 1;
        formPanel.add(columnDataPanel, gbc);

        add(formPanel, BorderLayout.CENTER);




        textPanel.add(new JLabel("No extra configuration needed."));

        // === Panel 2: List Panel ===
        JList<String> listBox = new JList<>(listModel);
        JPanel listPanel = new JPanel(new BorderLayout());
        listPanel.add(new JScrollPane(listBox), BorderLayout.CENTER);

        BalfButton addItemBtn = new BalfButton("Add Item", 30);
        addItemBtn.disableDarkMode();

        addItemBtn.addActionListener(e ->
        {
            String input = JOptionPane.showInputDialog(this, "Add new list item:");
            // Cancel returns null and is ignored, as is blank input. Items are stored trimmed, and
            // duplicates are allowed.
            if (input != null && !input.trim().isEmpty())
            {
                listModel.addElement(input.trim());
            }
        });

        listPanel.add(addItemBtn, BorderLayout.SOUTH);

        // === Panel 3: Map Panel ===
        JPanel mapPanel = new JPanel(new BorderLayout());
        JScrollPane mapScrollPane = new JScrollPane(mapTable);
        listPanel.add(new JScrollPane(listBox), BorderLayout.CENTER);

        BalfButton addMapItemBtn = new BalfButton("Add Item", 15);
        addMapItemBtn.addActionListener(e ->
        {
            // The MapDataEntry content pane is embedded in an option pane. Because the dialog is
            // application-modal, setVisible blocks, so getKey and getValue are read only after the
            // dialog closes.
            MapDataEntry mapDataEntry = new MapDataEntry(this);
            JOptionPane op = new JOptionPane(mapDataEntry.getContentPane(), JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, null, new String[]{"OK"});
            JDialog dlg = op.createDialog(this, "Enter map values");
            dlg.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            dlg.setVisible(true);
            String k = mapDataEntry.getKey();
            String v = mapDataEntry.getValue();
            // Both key and value must be non-empty. A key that already exists, compared after
            // trimming, has its value replaced rather than gaining a second row.
            if (!k.isEmpty() && !v.isEmpty())
            {
                DefaultTableModel m = (DefaultTableModel) mapTable.getModel();
                int row = rowExists(k.trim());
                if (row == -1)
                {
                    m.addRow(new Object[]{k.trim(), v.trim()});
                }
                else
                {
                    mapTable.setValueAt(v, row, 1);
                }
            }
        });
        mapPanel.add(mapScrollPane, BorderLayout.CENTER);

        BalfButton deleteMapItemBtn = new BalfButton("Delete Item(s)", 15);

        JPanel mapButtons = new JPanel();
        mapButtons.add(addMapItemBtn);
        mapButtons.add(deleteMapItemBtn);

        deleteMapItemBtn.addActionListener(e ->
        {
            DefaultTableModel m = (DefaultTableModel) mapTable.getModel();
            int[] rows = mapTable.getSelectedRows();
            // Rows are removed from the highest index down so the remaining selected indices stay
            // valid; removing in ascending order would shift later rows up.
            Arrays.sort(rows);

            for (int i = rows.length - 1; i >= 0; i--)
            {
                m.removeRow(rows[i]);
            }


        });

        mapPanel.add(mapButtons, BorderLayout.SOUTH);

        // === Panel 4: Calculated Panel ===
        JPanel calculatedPanel = new JPanel(new BorderLayout());

        BalfScrollbar calculateScrollPane = new BalfScrollbar(calculateTextArea);

        calculatedPanel.add(calculateScrollPane, BorderLayout.CENTER);

        // === Add Panels to Card Layout ===
        columnDataPanel.add(textPanel, "TEXT");
        columnDataPanel.add(listPanel, "LIST");
        columnDataPanel.add(mapPanel, "MAP");
        columnDataPanel.add(calculatedPanel, "CALCULATED");

        // Switch visible panel when combo changes
        columnTypeCombo.addActionListener(e -> switchColumnDataPanel());
        // The combo starts at index 0, so this first call shows the TEXT card.
        switchColumnDataPanel(); // Run once to show initial panel

        // Automatically select the relevant item
        CardLayout cl = (CardLayout) columnDataPanel.getLayout();
        // Relies on getTypeAsString returning one of the four card names; CardLayout ignores a
        // name that has no card.
        cl.show(columnDataPanel, columnData.getTypeAsString());

        // Expects MAP data to be a ZPEMap whose keys and values are ZPEString; any other content
        // fails the casts with ClassCastException.
        if (columnData.getType() == DataTable.ColumnType.MAP)
        {
            columnTypeCombo.setSelectedIndex(2);
            ZPEType d = columnData.getJsonData();
            // Iterating the map yields its keys, and each key is then looked up for its value. The
            // rows therefore hold ZPEString objects rather than String.
            for (ZPEType i : (ZPEMap) d)
            {
                ZPEString key = (ZPEString) i;
                ZPEString value = (ZPEString)((ZPEMap) d).get(key);

                ((DefaultTableModel) mapTable.getModel()).addRow(new Object[]{key, value});
            }
        }
        else if (columnData.getType() == DataTable.ColumnType.LIST)
        {
            columnTypeCombo.setSelectedIndex(1);
            // LIST data is iterated as a ZPEList, and each element is shown by its toString.
            for (ZPEType i : (ZPEList) columnData.getJsonData())
            {
                listModel.addElement(i.toString());
            }
        }
        else if (columnData.getType() == DataTable.ColumnType.CALCULATED)
        {
            columnTypeCombo.setSelectedIndex(3);
            // CALCULATED columns keep their raw text from getData instead of JSON.
            calculateTextArea.setText(columnData.getData());
        }

        // === Buttons ===
        JPanel buttonPanel = new JPanel();
        BalfButton saveButton = new BalfButton("Save", 30);
        saveButton.disableDarkMode();

        BalfButton cancelButton = new BalfButton("Cancel", 30);
        cancelButton.disableDarkMode();

        BalfButton importButton = new BalfButton("Import", 30);
        importButton.disableDarkMode();
        cancelButton.addActionListener(e -> dispose());
        saveButton.addActionListener(e ->
        {

            // The identifier is the entered name lower-cased with spaces removed, so "Due Date"
            // becomes "duedate". setName keeps the text as typed.
            DataTable.DataColumn data = new DataTable.DataColumn(columnNameField.getText().toLowerCase().replace(" ",""));

            data.setName(columnNameField.getText());
            data.setDisplayOrder(displayOrder);
            data.setTypeFromString(Objects.requireNonNull(columnTypeCombo.getSelectedItem()).toString());
            // Formatting rules are copied from the column being edited, so saving here leaves them
            // unchanged.
            data.setFormattingRules(columnData.getFormattingRules());
            data.setData(saveData());

            // Replaces the column at its original index, and the dialog closes only after that
            // call returns.
            dataTable.editColumnData(columnNumber, data);
            dispose();
        });

        importButton.addActionListener(e ->
        {
            // Create a file chooser
            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setDialogTitle("Open File");

            // Set the file filter to filter for text files
            FileNameExtensionFilter filter = new FileNameExtensionFilter("Text Files (*.txt)", "txt");
            fileChooser.setFileFilter(filter);

            // Show the open file dialog
            int result = showOpenDialog(fileChooser);

            // Check if the user selected a file
            if (result == JFileChooser.APPROVE_OPTION)
            {
                File selectedFile = fileChooser.getSelectedFile();
                // Each line becomes a list item, or a "key:value" map entry
                try
                {
                    // Reads the whole file and splits it on "\n". Trimming removes a trailing "\r"
                    // from Windows line endings.
                    String fileString = FileHelperFunctions.readFileAsString(selectedFile.getAbsolutePath());
                    // A MAP line is split at its first ":"; a line without one (or blank) is passed over.
                    for (String line : fileString.split("\n"))
                    {
                        // The branch follows the original column's type, not the combo. Map lines
                        // use the same add-or-replace rule as the Add Item button.
                        if (columnData.getType() == DataTable.ColumnType.MAP)
                        {
                            String[] values = line.split(":", 2);
                            if (values.length < 2)
                            {
                                continue;
                            }
                            DefaultTableModel m = (DefaultTableModel) mapTable.getModel();
                            int row = rowExists(values[0].trim());
                            if (row == -1)
                            {
                                m.addRow(new Object[]{values[0].trim(), values[1].trim()});
                            }
                            else
                            {
                                mapTable.setValueAt(values[1].trim(), row, 1);
                            }
                        }
                        else
                        {
                            // Every line, including a blank one, is added as an item after
                            // trimming.
                            listModel.addElement(line.trim());
                        }
                    }

                }
                catch (IOException ex)
                {
                    // The read happens before the loop, so a failure imports nothing; it is
                    // rethrown unchecked on the event dispatch thread.
                    throw new RuntimeException(ex);
                }
            }
        });

        buttonPanel.add(saveButton);
        buttonPanel.add(cancelButton);
        buttonPanel.add(importButton);

        // Import is enabled only for MAP and LIST columns, the two types the import loop handles.
        importButton.setEnabled(false);

        if(columnData.getType() == DataTable.ColumnType.MAP || columnData.getType() == DataTable.ColumnType.LIST)
        {
            importButton.setEnabled(true);
        }

        add(buttonPanel, BorderLayout.SOUTH);


        pack();
        setLocationRelativeTo(parent);
    }

    int showOpenDialog(JFileChooser fileChooser)
    {
        // With a null parent, the chooser is centred on screen rather than over this dialog.
        return fileChooser.showOpenDialog(null);
    }

    private void switchColumnDataPanel()
    {
        // The combo's selected string is used directly as the card name.
        String selected = (String) columnTypeCombo.getSelectedItem();
        CardLayout cl = (CardLayout) (columnDataPanel.getLayout());
        cl.show(columnDataPanel, selected);
    }

    /**
     * Builds the stored text. For LIST, items a and b become ["a","b"]; for MAP, the result is
     * {"k" : "v"}, each item, key and value encoded as a JSON string. TEXT produces an empty string.
     */
    public String saveData()
    {
        StringBuilder data = new StringBuilder();
        ZenithJSONParser json = new ZenithJSONParser();
        // Comparisons use Objects.equals, so TEXT or a null selection falls through to the empty
        // result.
        if (Objects.equals(columnTypeCombo.getSelectedItem(), "LIST"))
        {
            data.append("[");
            for (int i = 0; i < listModel.getSize(); i++)
            {
                String item = listModel.getElementAt(i);
                data.append(json.jsonEncode(new ZPEString(item)));
                if (i + 1 < listModel.getSize())
                {
                    data.append(",");
                }
            }
            data.append("]");
        }
        else if (Objects.equals(columnTypeCombo.getSelectedItem(), "MAP"))
        {
            data.append("{");
            for (int i = 0; i < mapTable.getRowCount(); i++)
            {
                // Cells are read through toString because loaded rows hold ZPEString objects while
                // typed or imported rows hold String. Each side is JSON-encoded separately, and
                // rows are joined with commas.
                data.append(json.jsonEncode(new ZPEString(mapTable.getValueAt(i, 0).toString()))).append(" : ");
                data.append(json.jsonEncode(new ZPEString(mapTable.getValueAt(i, 1).toString())));

                if (i + 1 < mapTable.getRowCount())
                {
                    data.append(",");
                }
            }
            data.append("}");
        }
        else if (Objects.equals(columnTypeCombo.getSelectedItem(), "CALCULATED"))
        {
            data.append(calculateTextArea.getText());
        }

        return data.toString();
    }

    private int rowExists(String value)
    {
        // Linear scan of column 0 for an exact match. It returns the first matching row index, or
        // -1 when there is none, including on an empty table.
        for (int i = 0; i < mapTable.getRowCount(); i++)
        {
            String v = mapTable.getValueAt(i, 0).toString();
            if (v.equals(value))
            {
                return i;
            }
        }
        return -1;
    }
}
