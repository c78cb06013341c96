/*
 * Extends a Swing JTable so that each view column is paired with a DataColumn definition: a name,
 * a type (plain text, list or map dropdown, or calculated), dropdown data and colour rules. Edits
 * made through the table recompute the calculated columns in the same row. Model update events
 * record which rows changed. Columns can be hidden, deleted and restored. A shared CellRenderer
 * paints each cell in layers: theme colours, user highlights, colour rules and then selection.
 * Many methods assume that getColumnData's visible list has the same order and length as the
 * view's columns, so every hide, delete, move and add keeps the two in step.
 */
package solnotra.etraxion.reporting;

import solnotra.HelperFunctions;
import solnotra.parsers.json.MalformedJSONException;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.ui.BalfLafManager;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEList;
import solnotra.zpe.types.ZPEMap;
import solnotra.zpe.types.ZPEString;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * The column model, the model's data vector and the columnData list change together. Use the
 * methods here to change columns rather than changing the model directly.
 */
public class DataTable extends JTable {

    /**
     * Model row indices taken from UPDATE events. A row is added again on every update, so the
     * list and getUpdatedRowCount count repeats. Only clearUpdatedRows empties it.
     */
    private final ArrayList<Integer> updatedRows = new ArrayList<>();
    /**
     * All column definitions, including deleted ones, which stay here with their removed flag set.
     * Hidden definitions are moved out into hiddenColumnData while hidden.
     */
    private ArrayList<DataColumn> columnData = new ArrayList<>();

    /**
     * View coordinates of the cell set by setHighlightedCell. A value of -1 matches no cell, so
     * nothing is painted.
     */
    int highlightedRow = -1;
    int highlightedColumn = -1;
    /**
     * View indices with user highlights. Every highlight shares the single colour pair below, so
     * the most recent highlightRow or highlightColumn call sets the colours for all of them.
     */
    private ArrayList<Integer> userHighlightedRows = new ArrayList<>();
    private ArrayList<Integer> userHighlightedColumns = new ArrayList<>();


    private Color userHighlightedColor = Color.GREEN;
    private Color userHighlightedBackgroundColor = Color.BLACK;

    /**
     * When set, selecting a row or column tints its whole span in the renderers, not just the
     * intersection cells.
     */
    boolean rowHighlight = false;
    boolean columnHighlight = false;

    // Primary key can be multi-column
    ArrayList<String> primaryKeyFields;

    boolean darkEnabled = false;

    /**
     * Saved TableColumns of deleted columns. DataColumn does not override equals or hashCode, so
     * lookups need the same instance that deleteColumn returned.
     */
    HashMap<DataColumn, TableColumn> deletedColumnMap = new HashMap<>();

    /**
     * Both maps are keyed by model index. Insertion order is kept so that showAllHiddenColumns can
     * undo hides in reverse.
     */
    Map<Integer, TableColumn> hiddenColumns = new LinkedHashMap<>();
    Map<Integer, DataColumn> hiddenColumnData = new LinkedHashMap<>();

    public DataTable(TableModel t) {
        super(t);

        // Enable double buffering
        setDoubleBuffered(true);

        getModel().addTableModelListener(e -> {
            if (e.getType() == TableModelEvent.INSERT) {

            }
        });

        // Records the changed rows from each UPDATE event. For example, an event for rows 3 to 5
        // adds 3, 4 and 5.
        getModel().addTableModelListener(e -> {
            if (e.getType() == TableModelEvent.UPDATE) {
                // A first row of -1 is the header row, which signals a structure change rather
                // than changed cells, so it is skipped.
                if (e.getFirstRow() != -1) {

                    if (e.getFirstRow() == e.getLastRow()) {
                        updatedRows.add(e.getFirstRow());
                    } else {
                        for (int i = e.getFirstRow(); i <= e.getLastRow(); i++) {
                            updatedRows.add(i);
                        }
                    }
                }
            }
        });

        // Repaints the header once a column selection settles, so HeaderRenderer's selected-column
        // colours follow the selection.
        getColumnModel().getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {

                JTableHeader header = getTableHeader();
                if (header != null) header.repaint();

                repaint();
            }
        });

        setColumnSelectionAllowed(false);
        setRowSelectionAllowed(false);

        getTableHeader().setOpaque(false);
        getTableHeader().setBackground(getBackground());
        getTableHeader().setForeground(getForeground());
        getTableHeader().setOpaque(true);

        // Sets the darkEnabled flag that both renderers read, then recolours the header from the
        // table's new background.
        BalfLafManager.getInstance().addDarkModeListener((enabled) -> {
            if (enabled) {
                switchOnDarkMode();
                darkEnabled = true;
            } else {
                switchOffDarkMode();
                darkEnabled = false;
            }
            getTableHeader().setBackground(getBackground());
            getTableHeader().setForeground(getForeground());
            getTableHeader().setOpaque(true);

        });


        getColumnModel().addColumnModelListener(new TableColumnModelListener() {
            @Override
            public void columnAdded(TableColumnModelEvent e) {
            }

            @Override
            public void columnRemoved(TableColumnModelEvent e) {
            }

            // Swing also fires columnMoved with equal indices while a drag is in progress, so only
            // a real change of position updates the definitions.
            @Override
            public void columnMoved(TableColumnModelEvent e) {
                // Writes each view column's current position into its definition as the display
                // order, then reorders columnData to match the view.
                if (e.getFromIndex() != e.getToIndex()) {
                    // The user has dragged a column, so we need to update the column data to reflect this.
                    // The new column data is based on the visual order in the table.
                    // Get the column model of the table
                    TableColumnModel model = getColumnModel();

                    // Loop through each column in the table
                    for (int i = 0; i < model.getColumnCount(); i++) {
                        // Record the current position of this column
                        setColumnPositions(model.getColumn(i).getHeaderValue().toString(), i);
                    }

                    if (e.getFromIndex() != e.getToIndex()) {
                        updateColumnDataBasedOnVisualOrder();
                    }
                }
            }

            @Override
            public void columnMarginChanged(ChangeEvent e) {

            }

            @Override
            public void columnSelectionChanged(ListSelectionEvent e) {

            }
        });
    }

    /**
     * Rebuilds columnData in view order by matching each header to the first definition with that
     * name. For example, [A,B,C] shown as [C,A,B] becomes [C,A,B]. Hidden or removed definitions
     * go after the visible ones. Definitions that match no header and are not flagged stay at the
     * front.
     */
    private void updateColumnDataBasedOnVisualOrder() {
        List<DataColumn> newOrder = new ArrayList<>();

        for (int j = 0; j < getColumnCount(); j++) {
            for (DataColumn col : columnData) {
                if (getColumnName(j).equals(col.getName())) {
                    newOrder.add(col);
                    // The removal happens inside the for-each loop but is followed at once by
                    // break, so the iterator never advances over the changed list.
                    columnData.remove(col);
                    break;
                }
            }
        }
        // Add removed or hidden columns back to the end
        Iterator<DataColumn> iterator = columnData.iterator();
        // Uses an explicit iterator so that entries can be removed while the rest of the list is
        // scanned.
        while (iterator.hasNext()) {
            DataColumn col = iterator.next();
            if (col.hidden || col.removed) {
                newOrder.add(col);
                iterator.remove();
            }
        }

        // Whatever is left in columnData comes first, followed by the visible columns in view
        // order and then the hidden or removed ones.
        columnData.addAll(newOrder);
    }

    /**
     * Moves one element within a list. Out-of-range indices are ignored. A toIndex equal to the
     * size appends.
     */
    public static <T> void moveItem(List<T> list, int fromIndex, int toIndex) {
        if (fromIndex == toIndex) return;
        if (fromIndex < 0 || fromIndex >= list.size()) return;
        if (toIndex < 0 || toIndex > list.size()) return;

        T item = list.remove(fromIndex);

        // If we removed an item before the insertion point, adjust index
        if (fromIndex < toIndex) {
            // Example: in [a,b,c,d], moving index 1 to 3 removes b to give [a,c,d]. The target
            // index shrinks to 2, and the result is [a,c,b,d]: b lands just before the element
            // that was at the target.
            toIndex--;
        }

        list.add(toIndex, item);
    }

    /**
     * Finds the first visible definition with this name and records pos as its display order.
     * getColumnData returns a new list each call but holds the same DataColumn objects, so the
     * display order is set on the shared definition.
     */
    private void setColumnPositions(String n, int pos) {
        for (int i = 0; i < this.getModel().getColumnCount(); i++) {
            String name = this.getColumnData().get(i).getName();
            if (name.equals(n)) {
                this.getColumnData().get(i).setDisplayOrder(pos);
                moveItem(this.getColumnData(), i, pos);
                return;
            }
        }
    }

    /**
     * Returns the stored key names that are currently a visible header, in their stored order. The
     * list is empty when no key is set.
     */
    public ArrayList<String> getPrimaryKeyColumns() {
        ArrayList<String> pks = new ArrayList<>();
        if (primaryKeyFields == null) {
            return pks;
        }
        for (String k : primaryKeyFields) {
            if (findColumn(k) > -1) {
                pks.add(k);
            }
        }
        return pks;
    }

    /**
     * With ignoreCheck set, the caller's list is stored as the same reference, so later edits to
     * it, including the renames done in editColumnData, are shared. Otherwise only names found
     * among the visible headers are kept, and pk must not be null.
     */
    public void setPrimaryKeyColumns(ArrayList<String> pk, boolean ignoreCheck) {
        if (ignoreCheck) {
            primaryKeyFields = pk;
        } else {
            ArrayList<String> pks = new ArrayList<>();
            for (String k : pk) {
                if (findColumn(k) > -1) {
                    pks.add(k);
                }
            }
            this.primaryKeyFields = pks;
        }
    }

    /**
     * The header the view column shows, which Edit Column Data renames, rather than the model's
     * name for it. No column (-1) keeps JTable's answer.
     */
    @Override
    public String getColumnName(int column) {
        return column < 0 ? super.getColumnName(column) : String.valueOf(getColumnModel().getColumn(column).getHeaderValue());
    }

    /**
     * Linear search of the view headers that returns the first match. Headers are compared after
     * renames, so hidden and deleted columns are never found and the result is -1.
     */
    public int findColumn(String column) {
        for (int i = 0; i < getColumnCount(); i++) {
            if (getColumnName(i).equals(column)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a row identity for a model row by concatenating the key column values and hashing
     * the string, so sorting or filtering the view does not change it. Key
     * fields that are not visible are skipped. Concatenation can make different rows collide:
     * "1"+"23" and "12"+"3" both give "123". With no key set the method returns -1.
     */
    public int getRowId(int row) {
        if (primaryKeyFields == null || primaryKeyFields.isEmpty()) {
            return -1;
        }
        String s = "";

        ArrayList<Integer> columns = new ArrayList<>();
        for (String k : primaryKeyFields) {
            columns.add(findColumn(k));
        }

        for (int c : columns) {
            // row is used directly as a model row, while c is a view column converted to a model
            // column. Example: keys "id" and "region" holding 7 and "N" give "7N".hashCode().
            if (row < getModel().getRowCount() && c < getColumnCount() && c > -1) {
                s += getModel().getValueAt(row, convertColumnIndexToModel(c));
            }
        }
        return s.hashCode();
    }

    /**
     * Only the table background changes here. Cell and header colours follow darkEnabled inside
     * the renderers.
     */
    private void switchOnDarkMode() {
        Color dark = Color.decode("#282D37");
        setBackground(dark);
    }

    private void switchOffDarkMode() {
        Color light = Color.decode("#FFFFFF");
        setBackground(light);
    }

    /**
     * Stores the cell only. The caller must repaint for the change to show.
     */
    public void setHighlightedCell(int row, int column) {

        highlightedRow = row;
        highlightedColumn = column;
    }

    /**
     * Filters out hidden and removed definitions into a new list on each call. Its indices stand
     * for view columns only while columnData's order matches the view.
     */
    public ArrayList<DataColumn> getColumnData() {
        ArrayList<DataColumn> c = new ArrayList<>();

        for (int i = 0; i < columnData.size(); i++) {
            DataColumn current = columnData.get(i);
            if (!current.isHidden() && !current.isRemoved()) {
                c.add(current);
            }
        }
        return c;
    }

    /**
     * Returns the live list, so changes made through it affect the table's definitions.
     */
    public ArrayList<DataColumn> getFullColumnData() {
        return this.columnData;
    }

    /**
     * The model column that holds this column's cells, wherever a drag, a hide or a delete has
     * left it in the view.
     */
    int modelColumnOf(DataColumn data) {
        // The visible lookup uses the list position; the hidden lookup compares by identity. A
        // definition in neither place must be in deletedColumnMap, or the final get returns null
        // and getModelIndex throws.
        int view = getColumnData().indexOf(data);
        if (view >= 0) {
            return convertColumnIndexToModel(view);
        }
        for (Map.Entry<Integer, DataColumn> hidden : hiddenColumnData.entrySet()) {
            if (hidden.getValue() == data) {
                return hidden.getKey();
            }
        }
        return deletedColumnMap.get(data).getModelIndex();
    }

    /**
     * Repeated updates of the same row are counted each time.
     */
    public int getUpdatedRowCount() {
        return updatedRows.size();
    }

    /**
     * Returns the live list, so clearUpdatedRows also empties the list any caller holds.
     */
    public ArrayList<Integer> returnUpdatedRows() {
        return this.updatedRows;
    }

    public void clearUpdatedRows() {
        this.updatedRows.clear();
    }

    /**
     * Copies name, type, data and colour rules from d into the visible definition at this view
     * index, and sets its display order to that index. setName also recomputes the id.
     */
    public void editColumnData(int columnNumber, DataColumn d) {


        String oldName = this.getColumnData().get(columnNumber).getName();

        this.getColumnData().get(columnNumber).setName(d.getName());
        this.getColumnData().get(columnNumber).setType(d.getType());
        this.getColumnData().get(columnNumber).setDisplayOrder(columnNumber);
        this.getColumnData().get(columnNumber).setData(d.getData());
        this.getColumnData().get(columnNumber).setFormattingRules(d.getFormattingRules());

        // oldName is set only on the first rename. For example, "Qty" renamed to "Count" and then
        // to "Units" keeps oldName as "Qty".
        if (this.getColumnData().get(columnNumber).getOldName().isEmpty()) {
            this.getColumnData().get(columnNumber).setOldName(oldName);
        }
        // A key column keeps being the key under its new name.
        if (primaryKeyFields != null) {
            Collections.replaceAll(primaryKeyFields, oldName, d.getName());
        }

        // Only the header value changes, and that is what getColumnName and findColumn read. The
        // model's own column name stays as it was.
        TableColumn column = this.getColumnModel().getColumn(columnNumber);
        column.setHeaderValue(d.getName());
        getTableHeader().repaint();

        // Reinstalls editors for the changed type and refreshes any calculated values.
        resetLook((DefaultTableModel) this.getModel());
    }

    /**
     * Appending the definition before the view column exists means getColumnData has an entry at
     * the new column's index when resetLook runs inside addColumnSafely.
     */
    public void addColumnData(DataColumn data) {

        this.columnData.add(data);
        addColumnSafely(data.getName());

        this.autoResizeColumnWidths();
    }

    /**
     * Rebuilds the whole data vector with one more column, filled with "" for existing rows, and
     * adds a view column for it. Renderers and editors are reapplied afterwards.
     */
    private void addColumnSafely(String newColumnName) {
        // The model must be a DefaultTableModel, or the cast throws ClassCastException.
        DefaultTableModel model = (DefaultTableModel) this.getModel();

        int rowCount = model.getRowCount();
        int oldColCount = model.getColumnCount();

        // Backup existing data
        Object[][] oldData = new Object[rowCount][oldColCount];
        // The copy covers every model column, including hidden and deleted ones, so their cells
        // survive the rebuild.
        for (int row = 0; row < rowCount; row++) {
            for (int col = 0; col < oldColCount; col++) {
                oldData[row][col] = model.getValueAt(row, col);
            }
        }

        // Create new column names array. A shown column keeps its header, so a renamed one keeps its
        // new name.
        String[] newColumnNames = new String[oldColCount + 1];
        for (int i = 0; i < oldColCount; i++) {
            // convertColumnIndexToView returns -1 for a model column that is not shown, and such a
            // column falls back to the model's name.
            int view = convertColumnIndexToView(i);
            newColumnNames[i] = view < 0 ? model.getColumnName(i) : getColumnName(view);
        }
        newColumnNames[oldColCount] = newColumnName;

        // Create new data array
        Object[][] newData = new Object[rowCount][oldColCount + 1];
        for (int row = 0; row < rowCount; row++) {
            System.arraycopy(oldData[row], 0, newData[row], 0, oldColCount);
            newData[row][oldColCount] = ""; // Initialize new column with empty string
        }

        // Update the model's data and column names. The view keeps its own columns, so hidden and
        // deleted ones stay out of it, and only the new one is added.
        autoCreateColumnsFromModel = false;
        // Automatic column creation is off during setDataVector. Otherwise the structure change
        // would rebuild every TableColumn from the model, bringing back hidden and deleted columns
        // and dropping renamed headers.
        model.setDataVector(newData, newColumnNames);
        autoCreateColumnsFromModel = true;
        // The new TableColumn points at the last model index. JTable.addColumn fills in its null
        // header value from the model's column name. Example: with three model columns and two
        // rows, the data becomes 2 by 4 with "" in column 3, shown through TableColumn(3).
        addColumn(new TableColumn(oldColCount));

        // Reinstalls the shared renderer and the type editors across all view columns, the new one
        // included.
        resetLook(model);
    }

    public void reload() {
        resetLook((DefaultTableModel) this.getModel());
    }

    /**
     * Installs one CellRenderer instance on every view column and sets each column's editor from
     * the definition at the same index. There must be at least as many visible definitions as view
     * columns.
     */
    void resetLook(DefaultTableModel model) {
        CellRenderer borderRenderer = new CellRenderer(this);
        for (int col = 0; col < getColumnCount(); col++) {
            DataColumn c = this.getColumnData().get(col);

            this.getColumnModel().getColumn(col).setCellRenderer(borderRenderer);
            setColumnType(c, col);
        }
        repaint();
    }

    /**
     * Chooses the editor by type. MAP offers the map's keys and LIST the list's items, each shown
     * as a string. CALCULATED gets a read-only text field, and its values are computed for every
     * row. Any other type gets a plain text field.
     */
    private void setColumnType(DataColumn column, int index) {
        if (column.getType() == ColumnType.MAP) {
            try {
                ZPEMap z = (ZPEMap) column.getJsonData();
                String[] dropdownOptions = new String[z.size()];

                int j = 0;
                if (column.getType() == ColumnType.MAP) {
                    for (ZPEType m : z.keySet()) {
                        dropdownOptions[j++] = m.toString();
                    }
                }
                // Any exception in these branches, such as jsonData being null or of another type,
                // is swallowed, and the column keeps whatever editor it had before.
                getColumnModel().getColumn(index).setCellEditor(new DefaultCellEditor(new MapComboBox(dropdownOptions, null, this, z)));
            } catch (Exception e) {
            }
        } else if (column.getType() == ColumnType.LIST) {
            try {
                ZPEList z = (ZPEList) column.getJsonData();
                String[] dropdownOptions = new String[z.size()];

                int j = 0;
                for (ZPEType m : z) {
                    dropdownOptions[j++] = m.toString();
                }
                getColumnModel().getColumn(index).setCellEditor(new DefaultCellEditor(new ListComboBox(dropdownOptions, null, this, z)));
            } catch (Exception e) {
            }

        } else if (column.getType() == ColumnType.CALCULATED) {
            // The calculated cell's editor is a non-editable text field, so starting an edit shows
            // the value but cannot change it.
            JTextField label = new JTextField();
            label.setEditable(false);
            getColumnModel().getColumn(index).setCellEditor(new DefaultCellEditor(label));
            // Initialize all the contents of this calculated column
            for (int i = 0; i < this.getRowCount(); i++) {
                evaluateCalculatedColumn(index, i);
            }
        } else {
            getColumnModel().getColumn(index).setCellEditor(new DefaultCellEditor(new JTextField()));
        }

        if (!column.formatRules.isEmpty()) {
            for (int i = 0; i < this.getRowCount(); i++) {

            }

        }

    }

    /**
     * Replaces the definition list with the caller's list, so the two share one list. It then
     * installs plain JComboBox editors for MAP and LIST columns, pairing definition i with view
     * column i. Unlike setColumnType, a failure here is rethrown.
     */
    public void updateColumns(ArrayList<DataColumn> columnData) {
        this.columnData = columnData;

        ZenithJSONParser parser = new ZenithJSONParser();

        TableColumnModel columnModel = getColumnModel();
        for (int i = 0; i < columnData.size(); i++) {
            ColumnType type = columnData.get(i).getType();

            String data = columnData.get(i).getData();
            if (type == ColumnType.MAP || type == ColumnType.LIST) {
                ZPEMap z = null;
                ZPEList l = null;

                if (type == ColumnType.MAP) {
                    try {
                        z = (ZPEMap) columnData.get(i).jsonData;
                        String[] dropdownOptions = new String[z.size()];

                        int j = 0;
                        for (ZPEType m : z.keySet()) {
                            dropdownOptions[j++] = m.toString();
                        }

                        JComboBox<String> comboBox = new JComboBox<>(dropdownOptions);

                        columnModel.getColumn(i).setCellEditor(new DefaultCellEditor(comboBox));
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                } else {
                    try {
                        l = (ZPEList) columnData.get(i).jsonData;
                        String[] dropdownOptions = new String[l.size()];

                        int j = 0;
                        for (ZPEType m : l) {
                            dropdownOptions[j++] = m.toString();
                        }

                        JComboBox<String> comboBox = new JComboBox<>(dropdownOptions);

                        columnModel.getColumn(i).setCellEditor(new DefaultCellEditor(comboBox));
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }

    }

    /**
     * Walks upward from the bottom and drops the trailing blank rows, stopping at the last row
     * that holds data, so blank rows between filled ones stay. Row 0 is never checked. The return
     * value is the index of the last remaining row, or -1 if the table is empty.
     */
    public int removeToLastRow() {
        DefaultTableModel model = (DefaultTableModel) this.getModel();
        for (int r = this.getModel().getRowCount() - 1; r > 0; r--) {
            if (rowIsBlank(r)) {
                // Truncating to r rows drops row r. Example: with five rows where rows 3 and 4 are
                // blank, the count goes to 4 and then to 3, and the method returns 2.
                model.setRowCount(r);
            } else {
                break;
            }
        }
        return this.getModel().getRowCount() - 1;
    }

    /**
     * Checks every model column, including hidden and deleted ones. A null value or an empty
     * string counts as blank, but whitespace does not. A model with no columns counts as blank.
     */
    public boolean rowIsBlank(int row) {
        int rowBlanks = 0;
        for (int c = 0; c < this.getModel().getColumnCount(); c++) {
            Object cellValue = this.getModel().getValueAt(row, c);
            if (cellValue == null || cellValue.toString().isEmpty()) {
                rowBlanks++;
            }
        }
        return rowBlanks == this.getModel().getColumnCount();
    }

    /**
     * Sizes each view column to the widest of 60, its header and every rendered cell, then adds 60
     * more. For example, a widest cell of 120 gives 180. Every cell is rendered, so the cost grows
     * with rows times columns.
     */
    public void autoResizeColumnWidths() {
        for (int col = 0; col < this.getColumnCount(); col++) {
            TableColumn column = this.getColumnModel().getColumn(col);
            int width = 60; // Minimum width

            // Check header width
            TableCellRenderer headerRenderer = this.getTableHeader().getDefaultRenderer();
            Component headerComp = headerRenderer.getTableCellRendererComponent(this, column.getHeaderValue(), false, false, 0, col);
            width = Math.max(width, headerComp.getPreferredSize().width);

            // Check each row's width
            for (int row = 0; row < this.getRowCount(); row++) {
                TableCellRenderer cellRenderer = this.getCellRenderer(row, col);
                // prepareRenderer applies the same renderer settings used when painting, so the
                // measured width matches the width drawn.
                Component comp = this.prepareRenderer(cellRenderer, row, col);
                width = Math.max(width, comp.getPreferredSize().width);
            }

            // Set width (Extra padding)
            column.setPreferredWidth(width + 60);
        }
    }

    /**
     * Reattaches the TableColumn saved by deleteColumn. It is added at the end and then moved to
     * the view index it was deleted from, before the look is reloaded. The order must be a valid
     * view index after the add, or moveColumn throws.
     */
    public void readdDeletedColumn(DataColumn columnData) {
        // Clearing the removed flag first restores the display order saved when the column was
        // deleted, before that order is read below.
        columnData.setRemoved(false);

        // The saved TableColumn keeps its model index and header, so the cells and any rename come
        // back unchanged.
        columnModel.addColumn(deletedColumnMap.get(columnData));

        int lastColumn = columnModel.getColumnCount() - 1;
        int displayOrder = columnData.getDisplayOrder();

        moveColumn(lastColumn, displayOrder);
        reload();

        // The entry is dropped only after the column is back, since the lookup above needs it.
        deletedColumnMap.remove(columnData);
    }

    /**
     * Deletes the first visible column with this header and returns its definition. If no header
     * matches, every definition with this name is flagged removed without saving a TableColumn, so
     * readdDeletedColumn cannot bring it back, and null is returned.
     */
    public DataColumn deleteColumnByName(String name) {
        for (int i = 0; i < getColumnCount(); i++) {
            if (tableHeader.getColumnModel().getColumn(i).getHeaderValue().equals(name)) {
                return this.deleteColumn(i);
            }

        }

        for (int i = 0; i < columnData.size(); i++) {
            if (columnData.get(i).getName().equals(name)) {
                columnData.get(i).setRemoved(true);
            }
        }


        return null;
    }

    /**
     * Takes the view column's entry from the visible columns, whose indices line up with the view,
     * and records the view index as its display order for readdDeletedColumn.
     */
    public DataColumn deleteColumn(int column) {

        DataColumn data = getColumnData().get(column);
        // The display order must be set before setRemoved(true), which saves it as the old order.
        // Example: deleting view column 2 stores 2, setRemoved swaps in 9999, and re-adding
        // restores 2.
        data.setDisplayOrder(column);
        // The TableColumn is saved before it leaves the column model so that readdDeletedColumn
        // can reattach the same object.
        this.deletedColumnMap.put(data, this.columnModel.getColumn(column));
        data.setRemoved(true);

        this.columnModel.removeColumn(this.columnModel.getColumn(column));
        // Reloading after the removal reapplies editors to the columns whose view indices shifted
        // down.
        this.reload();

        return data;
    }

    /**
     * A single instance is shared by every column. Colours are applied in layers, and a later
     * layer overwrites an earlier one: theme, user highlights, the highlighted cell, colour rules
     * and then selection. The border colour is chosen along the way and applied last.
     */
    public static class CellRenderer extends DefaultTableCellRenderer {
        private DataTable table;

        public CellRenderer(DataTable table) {
            this.table = table;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

            Color borderColor = Color.LIGHT_GRAY;

            // Uses a darker grid line in dark mode.
            if (this.table.darkEnabled) borderColor = new Color(51, 51, 51);

            Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            if (comp instanceof JComponent) {
                ((JComponent) comp).setBorder(new MatteBorder(1, 1, 1, 1, borderColor));
            }
            // Alternate row colors
            if (!isSelected) {

                // Alternates colours by view row parity, so rows 0, 2, 4 and so on get the first
                // colour of each pair.
                if (this.table.darkEnabled) {
                    comp.setBackground(row % 2 == 0 ? new Color(22, 22, 22) : Color.BLACK);
                    comp.setForeground(new Color(251, 251, 251));
                } else {
                    comp.setBackground(row % 2 == 0 ? Color.WHITE : new Color(245, 245, 245));
                    comp.setForeground(new Color(31, 31, 31));
                }
                // User highlights apply only to unselected cells. They override the alternating
                // colours and use the single shared colour pair.
                if (this.table.userHighlightedRows.contains(row) || this.table.userHighlightedColumns.contains(column)) {
                    comp.setForeground(this.table.userHighlightedColor);
                    comp.setBackground(this.table.userHighlightedBackgroundColor);
                }
            }

            // The cell set by setHighlightedCell wins over the theme and user highlights, but
            // colour rules and selection can still cover it.
            if (row == this.table.highlightedRow && column == this.table.highlightedColumn) {
                comp.setBackground(new Color(40, 75, 99));
                comp.setForeground(Color.WHITE);
            }


            boolean rowSelected = false;
            boolean columnSelected = false;

            // Get the selected rows and columns
            int[] selectedRows = table.getSelectedRows();
            int[] selectedColumns = table.getSelectedColumns();

            // Check if any selected row or column matches the current cell
            rowSelected = Arrays.stream(selectedRows).anyMatch(r -> r == row);
            columnSelected = Arrays.stream(selectedColumns).anyMatch(c -> c == column);

            // Colour rules come from the definition at the same view index. Rules are tried in
            // list order and each match overwrites the colours, so the last matching rule wins.
            if (table instanceof DataTable dt) {

                DataColumn colMeta = dt.getColumnData().get(column);
                if (colMeta.getFormattingRules() == null || !colMeta.getFormattingRules().isEmpty()) {
                    for (FormatRule formatRule : colMeta.formatRules) {
                        String rule = formatRule.rule;

                        try {
                            // A value counts as numeric if it is a Number or looks like "-3.5" or
                            // "42". Forms such as "1e3" or ".5" go down the text branch.
                            if (value != null && (value instanceof Number || value.toString().matches("-?\\d+(\\.\\d+)?"))) {
                                double num = Double.parseDouble(value.toString());
                                if (DataTable.evaluateCondition(num, rule)) {
                                    comp.setForeground(formatRule.color);
                                    comp.setBackground(formatRule.background);
                                }
                            } else {
                                // With assertions off, a null value fails at toString and the
                                // exception is swallowed, so null cells get no rule colours.
                                assert value != null;
                                if (DataTable.evaluateCondition(value.toString(), rule)) {
                                    comp.setForeground(formatRule.color);
                                    comp.setBackground(formatRule.background);
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
            }


            // Highlight selected cells
            if (rowSelected && columnSelected) {
                // This is an intersection cell


                comp.setBackground(new Color(97, 46, 110));
                comp.setForeground(Color.WHITE);
            } else if (rowSelected && this.table.rowHighlight) {
                // Highlight cells in a selected row (excluding intersection)
                borderColor = new Color(0, 170, 0);


                comp.setBackground(new Color(187, 255, 196));
                comp.setForeground(Color.BLACK);
            } else if (columnSelected && this.table.columnHighlight) {
                // Highlight cells in a selected column (excluding intersection)
                borderColor = new Color(0, 170, 0);

                comp.setBackground(new Color(187, 255, 196));
                comp.setForeground(Color.BLACK);
            }


            // Set the border on the component
            if (comp instanceof JComponent) {
                // The border is set again here because a row or column selection highlight
                // switches it to green. A cell where a selected row meets a selected column gets
                // purple instead and keeps the grey border.
                JComponent jComponent = (JComponent) comp;
                jComponent.setBorder(new MatteBorder(1, 1, 1, 1, borderColor));
            }

            return comp;
        }

        /**
         * Fills the whole cell with the current background on a copy of the graphics context. The
         * copy is disposed at once, so the fill does not change the passed context's state before
         * the default painting draws the text.
         */
        @Override
        protected void paintComponent(java.awt.Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setColor(getBackground());
            g2.fillRect(0, 0, getWidth(), getHeight());

            g2.dispose();

            super.paintComponent(g);
        }
    }


    /**
     * A shift-click on a column whose editor is a text field or combo box, or on one with no
     * column editor, returns false without editing. Every other event goes to JTable.
     */
    @Override
    public boolean editCellAt(int row, int column, EventObject e) {

        if (e instanceof MouseEvent mouseEvent) {
            if (mouseEvent.isShiftDown()) {

                TableCellEditor editor = getColumnModel().getColumn(column).getCellEditor();
                if (editor instanceof DefaultCellEditor defaultEditor) {


                    Component comp = defaultEditor.getComponent();
                    if (comp instanceof JComboBox || comp instanceof JTextField) {
                        return false;
                    }
                } else if (editor == null) {
                    return false;
                }
            }
        }

        return super.editCellAt(row, column, e);
    }

    /**
     * A cell is editable only when it is at the first selected row and the first selected column.
     * For example, with rows 2 to 4 and columns 1 to 3 selected, only cell (2,1) can be edited.
     * The model's own editability is ignored.
     */
    @Override
    public boolean isCellEditable(int row, int column) {

        return getSelectedRow() == row && getSelectedColumn() == column;
    }

    /**
     * Hides the first selected view column.
     */
    public void hideSelectedColumn() {
        // Throws ArrayIndexOutOfBoundsException when no column is selected.
        hideColumn(getSelectedColumns()[0]);
    }

    /**
     * Works from the highest selected index down. Removing a column also drops its selection, and
     * the lower indices still to be hidden do not shift. Example: with [1,3,4] selected, 4 is
     * hidden, then 3, then 1.
     */
    public void hideSelectedColumns() {
        for (int i = columnModel.getSelectedColumnCount() - 1; i >= 0; i--) {
            hideColumn(getSelectedColumns()[i]);
        }
    }

    /**
     * The DataColumn is looked up among the visible columns, whose indices line up with the view,
     * and taken out of columnData. Both are stashed under the model index, in the order of hiding,
     * with the view index kept as the display order so showAllHiddenColumns can put them back.
     */
    private void hideColumn(int colIndex) {
        TableColumn hiddenColumn = this.columnModel.getColumn(colIndex);
        DataColumn data = getColumnData().get(colIndex);
        data.setHidden(true);
        data.setDisplayOrder(colIndex);

        this.columnModel.removeColumn(hiddenColumn);
        // While hidden, the definition lives only in hiddenColumnData, so getFullColumnData does
        // not include it.
        this.columnData.remove(data);

        // Both maps use the model index as their key, which stays stable while view indices shift.
        this.hiddenColumnData.put(hiddenColumn.getModelIndex(), data);
        this.hiddenColumns.put(hiddenColumn.getModelIndex(), hiddenColumn);
    }

    /**
     * Restores columns in the reverse order of hiding. Each one is appended and moved back to the
     * view index it was hidden from, so every column returns to its place whatever the sequence
     * of hides. The metadata goes back at the same index.
     */
    public void showAllHiddenColumns() {
        // Example: from A,B,C,D, hiding B (view index 1) and then D (view index 2) leaves A,C.
        // Restoring D at 2 gives A,C,D, then B at 1 gives A,B,C,D.
        List<Integer> indices = new ArrayList<>(hiddenColumns.keySet());
        Collections.reverse(indices);

        for (int index : indices) {
            TableColumn col = hiddenColumns.get(index);
            DataColumn dataCol = hiddenColumnData.get(index);
            int position = dataCol.getDisplayOrder();

            // JTable.addColumn appends the saved TableColumn with its header and model index
            // unchanged.
            addColumn(col);
            this.columnData.add(position, dataCol);
            dataCol.setHidden(false); // Mark the column as visible
            // The column just appended is the last one in the view, and it moves to its saved
            // position.
            moveColumn(this.getColumnCount() - 1, position);
        }

        hiddenColumns.clear();
        hiddenColumnData.clear();
    }

    /**
     * Drops the saved TableColumns and their definitions.
     */
    public void clearHiddenColumns() {
        // The TableColumns are not put back, and their definitions stay flagged hidden and out of
        // columnData, so those columns cannot be shown again afterwards.
        this.hiddenColumns.clear();
        this.hiddenColumnData.clear();
    }

    /**
     * Sets the flag only. The next repaint shows the effect.
     */
    public void setRowHighlight(boolean rowSelectionAllowed) {
        this.rowHighlight = rowSelectionAllowed;
    }

    public void setColumnHighlight(boolean columnSelectionAllowed) {
        this.columnHighlight = columnSelectionAllowed;
    }

    /**
     * The column is a view index, and the colours replace the shared pair used by every user
     * highlight. Adding the same column twice needs two unhighlight calls, because each removal
     * takes out one entry.
     */
    public void highlightColumn(int column, Color foreground, Color background) {
        this.userHighlightedColumns.add(column);
        this.userHighlightedColor = foreground;
        this.userHighlightedBackgroundColor = background;
        repaint();
    }

    public void highlightRow(int row, Color foreground, Color background) {
        this.userHighlightedRows.add(row);
        this.userHighlightedColor = foreground;
        this.userHighlightedBackgroundColor = background;
        repaint();
    }

    public void unhighlightColumn(int column) {
        // Boxing selects List.remove(Object), which removes the value, rather than remove(int),
        // which would remove by position.
        this.userHighlightedColumns.remove(Integer.valueOf(column));
        repaint();
    }

    public void unhighlightRow(int row) {
        this.userHighlightedRows.remove(Integer.valueOf(row));
        repaint();
    }


    /**
     * Colours header cells by whether their column is selected. Selected columns turn green when
     * columnHighlight is on and grey otherwise. Unselected headers follow the theme, and a
     * LineBorder frames every header.
     */
    public static class HeaderRenderer extends DefaultTableCellRenderer {

        DataTable table;

        public HeaderRenderer(DataTable table) {
            this.table = table;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            Color borderColor = Color.LIGHT_GRAY;

            if (this.table.darkEnabled) borderColor = new Color(51, 51, 51);

            boolean columnSelected = false;
            // The selection comes from the JTable passed in, which shadows the field, while the
            // theme and highlight flags come from the DataTable field.
            int[] selectedColumns = table.getSelectedColumns();
            columnSelected = Arrays.stream(selectedColumns).anyMatch(c -> c == column);

            if (columnSelected) {

                if (this.table.columnHighlight) {
                    comp.setBackground(new Color(187, 255, 196));
                    comp.setForeground(Color.black);
                    borderColor = Color.decode("#00aa00");
                } else {
                    if (this.table.darkEnabled) {
                        comp.setBackground(new Color(92, 92, 92));
                        comp.setForeground(Color.white);
                    } else {
                        comp.setBackground(new Color(202, 202, 202));
                        comp.setForeground(Color.black);
                    }
                }

            } else {
                if (this.table.darkEnabled) {
                    comp.setBackground(new Color(40, 40, 40));
                    comp.setForeground(new Color(200, 200, 200));
                } else {
                    comp.setBackground(new Color(200, 200, 200));
                    comp.setForeground(new Color(51, 51, 51));
                }
            }


            if (comp instanceof JComponent) {
                JComponent jComponent = (JComponent) comp;
                jComponent.setBorder(new LineBorder(borderColor, 1));
            }


            return comp;
        }

        @Override
        protected void paintComponent(java.awt.Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setColor(getBackground());
            g2.fillRect(0, 0, getWidth(), getHeight());

            g2.dispose();

            super.paintComponent(g);
        }
    }

    /**
     * Evaluates a rule such as "> 10 and < 20". The expression is lowercased and split on "and",
     * then each part is split on "or". Every "and" part needs at least one true "or" part.
     * Example: 15 gives "> 10" true and "< 20" true, so the result is true. Splitting is by plain
     * substring, so text operands containing "and" or "or" are cut apart.
     */
    private static boolean evaluateCondition(Object value, String expression) {

        double numericValue = HelperFunctions.stringToDouble(value.toString());

        String[] andChunks = expression.toLowerCase().split("and");

        for (String and : andChunks) {
            and = and.trim();

            boolean orResult = false;

            String[] orChunks = and.split("or");

            for (String or : orChunks) {
                or = or.trim();

                // Two-character operators are tested before one-character ones, so ">=" is never
                // read as ">" followed by "=5".
                if (or.startsWith(">=")) {
                    double operand = HelperFunctions.stringToDouble(or.substring(2).trim());
                    orResult = orResult || numericValue >= operand;
                } else if (or.startsWith("<=")) {
                    double operand = HelperFunctions.stringToDouble(or.substring(2).trim());
                    orResult = orResult || numericValue <= operand;
                } else if (or.startsWith("!=")) {
                    double operand = HelperFunctions.stringToDouble(or.substring(2).trim());
                    orResult = orResult || numericValue != operand;
                } else if (or.startsWith(">")) {
                    double operand = HelperFunctions.stringToDouble(or.substring(1).trim());
                    orResult = orResult || numericValue > operand;
                } else if (or.startsWith("<")) {
                    double operand = HelperFunctions.stringToDouble(or.substring(1).trim());
                    orResult = orResult || numericValue < operand;
                } else if (or.startsWith("=")) {
                    double operand = HelperFunctions.stringToDouble(or.substring(1).trim());
                    // Text values from the renderer arrive as String and are compared without
                    // regard to case, so "= yes" matches "Yes". Numbers arrive boxed and use
                    // numeric equality.
                    if (value instanceof String) {
                        orResult = orResult || ((String) value).equalsIgnoreCase(or.substring(1).trim());
                    } else {
                        orResult = orResult || numericValue == operand;
                    }
                } else {
                    // A part with no operator is treated as an equality test on the number.
                    double operand = HelperFunctions.stringToDouble(or);
                    orResult = orResult || numericValue == operand;
                }
            }

            if (!orResult) {
                return false; // If no "or" chunk passes, the condition fails
            }
        }

        return true; // All "and" chunks pass
    }

    @Override
    public void setValueAt(Object aValue, int row, int column) {
        super.setValueAt(aValue, row, column);

        // Writing to a non-calculated column recomputes the row's calculated columns. The
        // calculated columns write their own results through this same method, and skipping them
        // here stops that from repeating without end. Row and column are view indices.
        if (this.getColumnData().get(column).getType() != ColumnType.CALCULATED) {
            onCellUpdated(row);
        }
    }

    private void onCellUpdated(int row) {
        reevaluateRow(row);
    }

    /**
     * Only visible calculated columns are recomputed. Calculated columns never feed into each
     * other, because evaluateCalculatedColumn leaves them out of the variables.
     */
    private void reevaluateRow(int row) {
        for (int i = 0; i < this.getColumnCount(); i++) {
            if (this.getColumnData().get(i).getType() == ColumnType.CALCULATED) {
                evaluateCalculatedColumn(i, row);
            }
        }
    }

    /**
     * Replaces each visible non-calculated column name in the expression with that row's value.
     * Numbers are inserted bare, null becomes nothing, and other text becomes a variable holding it.
     * Replacement is by plain substring, so a name contained in another name, or in a literal, is
     * also replaced. The resulting code is run, and any failure writes "!ERROR" into the cell.
     */
    public void evaluateCalculatedColumn(int column, int row) {
        DataColumn c = this.getColumnData().get(column);
        if (c.getType() == ColumnType.CALCULATED) {
            String expression = c.getData();

            HashMap<String, Object> variables = new HashMap<>();

            // Only visible non-calculated columns supply values, keyed by header name.
            for (int i = 0; i < this.getColumnCount(); i++) {
                if (this.getColumnData().get(i).getType() != ColumnType.CALCULATED) {
                    String name = this.getColumnData().get(i).getName();
                    Object value = this.getValueAt(row, i);
                    variables.put(name, value);
                }
            }

            HashMap<String, ZPEType> texts = new HashMap<>();
            // HashMap iteration order is unspecified, so when one name contains another, such as
            // "Price" and "Price2", the order in which they are replaced can vary between runs.
            for (Map.Entry<String, Object> entry : variables.entrySet()) {
                if (entry.getValue() == null) {
                    expression = expression.replace(entry.getKey(), "");
                } else if (entry.getValue() instanceof Number || entry.getValue().toString().matches("-?\\d+(\\.\\d+)?")) {
                    expression = expression.replace(entry.getKey(), entry.getValue().toString());
                } else {
                    // Text is handed to the code as a variable, so it is never run as code itself.
                    String text = "_cell" + texts.size();
                    // Example: a "Name" cell holding "Bob" becomes the variable _cell0 bound to
                    // "Bob". The counter gives each text value its own name within one evaluation.
                    texts.put(text, new ZPEString(entry.getValue().toString()));
                    expression = expression.replace(entry.getKey(), text);
                }
            }

            try {
                // A new runtime environment is made for each evaluation, so nothing carries over
                // between cells. Writing the result into a calculated column does not set off
                // another recalculation.
                setValueAt(ZPEKit.runCode(new ZPERuntimeEnvironment(), expression, texts), row, column);
            } catch (Exception e) {
                setValueAt("!ERROR", row, column);
            }

        }

    }

    /**
     * Copies the selection as tab-separated text, with a newline after every row including the
     * last. For example, a 2 by 2 selection gives "a\tb\nc\td\n". Rows and columns that are not
     * selected are left out even when they lie between selected ones.
     */
    public void copyTableSelectionToClipboard() {
        int[] selectedRows = this.getSelectedRows();
        int[] selectedCols = this.getSelectedColumns();

        if (selectedRows.length == 0 || selectedCols.length == 0) {
            // No selection
            return;
        }

        StringBuilder sb = new StringBuilder();

        for (int row : selectedRows) {
            for (int colIndex = 0; colIndex < selectedCols.length; colIndex++) {
                int col = selectedCols[colIndex];
                Object cellValue = this.getValueAt(row, col);
                sb.append(cellValue != null ? cellValue.toString() : "");

                if (colIndex < selectedCols.length - 1) {
                    sb.append("\t");
                }
            }
            sb.append("\n"); // New line at end of each row
        }

        StringSelection selection = new StringSelection(sb.toString());
        // The selection object is passed as its own clipboard owner.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
    }

    /**
     * Sets every selected row and column intersection to null through the overridden setValueAt.
     * Each write recomputes the row's calculated columns, and cells in calculated columns are
     * cleared too.
     */
    public void deleteSelectedCells() {
        int[] rows = this.getSelectedRows();
        int[] cols = this.getSelectedColumns();

        if (rows.length == 0 || cols.length == 0) {
            // No selection
            return;
        }

        for (int row : rows) {
            for (int col : cols) {
                this.setValueAt(null, row, col);
            }
        }
    }


    /**
     * A non-editable dropdown with keyboard shortcuts. A digit from 1 up selects that position, a
     * single character selects an item equal to it, and losing focus falls back to the first item
     * when the text matches none.
     */
    public static class DataTableComboBox extends JComboBox<String> {

        private final DataTable table;

        public DataTableComboBox(String[] items, String selectedItem, DataTable table) {
            super(items);

            this.table = table;

            // Optionally select item
            if (selectedItem != null) {
                for (String item : items) {
                    if (item.equals(selectedItem)) {
                        this.setSelectedItem(item);
                    }
                }
            }

            this.setEditable(false);

            // Assumes the look and feel supplies a JTextField as the editor component, or the cast
            // throws.
            JTextField editor = (JTextField) this.getEditor().getEditorComponent();

            editor.addKeyListener(new KeyAdapter() {
                @Override
                public void keyReleased(KeyEvent e) {

                    // Ignore non-character keys
                    if (e.isControlDown() || e.isShiftDown() || e.isMetaDown() || e.isAltDown()) {
                        return;
                    }

                    // The input is the editor text followed by the key code as a decimal number.
                    // For example, an empty editor and the A key give "65", so an item only
                    // matches if it reads that way.
                    String input = editor.getText() + e.getKeyCode();

                    boolean matchFound = false;
                    for (int i = 0; i < getItemCount(); i++) {
                        if (getItemAt(i).equals(input)) {
                            matchFound = true;

                            setSelectedIndex(i);
                            editor.setText(getItemAt(i));
                            break;
                        }
                    }

                    if (!matchFound) {
                        e.consume();
                        return;
                    }

                    editor.setForeground(Color.BLACK);

                }

                @Override
                public void keyTyped(KeyEvent e) {

                    char keyChar = e.getKeyChar();

                    if (Character.isDigit(keyChar)) {

                        // Example: typing '3' with five items selects index 2. '0', or a digit
                        // beyond the item count, is swallowed and selects nothing.
                        int index = Character.getNumericValue(keyChar);

                        // Assuming shortcuts match index positions starting from 1
                        if (index > 0 && index <= getItemCount()) {
                            setSelectedIndex(index - 1);
                            editor.setText(getItemAt(index - 1));
                            e.consume();
                        } else {
                            // Invalid shortcut key, block it
                            e.consume();
                        }
                    } else if (e.getKeyChar() != KeyEvent.VK_BACK_SPACE && e.getKeyChar() != KeyEvent.VK_DELETE) {

                        // Any other key, apart from backspace and delete, selects an item only if
                        // the item is exactly that one character. The key is swallowed either way.
                        int matchFound = -1;
                        String input = keyChar + "";
                        for (int i = 0; i < getItemCount(); i++) {
                            if (getItemAt(i).equals(input)) {
                                matchFound = i;
                                break;
                            }
                        }

                        if (matchFound >= 0) {
                            setSelectedIndex(matchFound);
                            editor.setText(getItemAt(matchFound));
                            e.consume();
                        } else {
                            e.consume();
                        }

                    } else {
                        // Backspace or delete clears the editor text. That cleared text then
                        // matches no item on focus loss, which resets the selection to the first
                        // item.
                        editor.setText("");
                    }


                }
            });

            // Select the first item when focus is lost and the text matches no item
            editor.addFocusListener(new FocusAdapter() {
                @Override
                public void focusLost(FocusEvent e) {
                    String input = editor.getText();
                    boolean matchFound = false;

                    for (int i = 0; i < getItemCount(); i++) {
                        if (getItemAt(i).equals(input)) {
                            matchFound = true;
                            break;
                        }
                    }

                    // An empty combo has no first item, so its text is left as it was.
                    if (!matchFound && getItemCount() > 0) {
                        setSelectedIndex(0);
                        editor.setText(getItemAt(0));
                    }

                    editor.setForeground(Color.BLACK);
                }
            });
        }

    }


    /**
     * Keeps the source map beside its options, whose items are the map's keys as strings.
     */
    public static class MapComboBox extends DataTableComboBox {
        private final ZPEMap map;

        public MapComboBox(String[] items, String selectedItem, DataTable table, ZPEMap m) {
            super(items, selectedItem, table);
            this.map = m;
        }
    }

    /**
     * Keeps the source list beside its options, whose items are the list's elements as strings.
     */
    public static class ListComboBox extends DataTableComboBox {
        private final ZPEList list;

        public ListComboBox(String[] items, String selectedItem, DataTable table, ZPEList l) {
            super(items, selectedItem, table);
            this.list = l;
        }
    }

    /**
     * TEXT is the default for new definitions and for unknown strings in setTypeFromString.
     */
    public enum ColumnType {
        TEXT,
        LIST,
        MAP,
        CALCULATED,
    }

    /**
     * One colour rule: the condition text for evaluateCondition, plus the foreground and
     * background colours to apply when it matches.
     */
    public static class FormatRule {
        String rule;
        Color color;
        Color background;
        int priority;

        public FormatRule(String rule, Color c, Color background, int priority) {
            this.rule = rule;
            this.color = c;
            this.background = background;
            this.priority = priority;
        }
    }

    /**
     * The definition behind one table column: its name and derived id, type, raw and parsed data,
     * colour rules, position and hidden or removed state.
     */
    public static class DataColumn {

        private String id;
        private String name = "";
        private ColumnType type = ColumnType.TEXT;
        private String data = "";
        private String formattingRules = "";
        private final ArrayList<FormatRule> formatRules = new ArrayList<>();
        /**
         * The view position saved on hide or delete and used to restore the column. While the
         * column is removed it holds 9999.
         */
        private int displayOrder;
        private boolean hidden = false;
        private boolean removed = false;
        private String oldName = "";
        private ZPEType jsonData;
        private String sheetId = null;
        /**
         * The order saved before a removal, or -1 if the column has never been removed.
         */
        private int oldDisplayOrder = -1;

        public DataColumn(String id) {

            this.id = id;
        }

        public void setName(String name) {
            this.name = name;
            // The id is derived from the name. For example, "Unit Price" gives "unitprice",
            // replacing any id passed to the constructor.
            this.id = name.replace(" ", "").toLowerCase();
        }

        public void setType(ColumnType type) {
            this.type = type;
        }

        public void setData(String data) {
            this.data = data;

            ZenithJSONParser parser = new ZenithJSONParser();
            // Null or empty data, or JSON that fails to parse, leaves jsonData unchanged, so
            // clearing the data does not clear the parsed value.
            if (data != null && !data.isEmpty()) {
                try {
                    this.jsonData = parser.jsonDecode(data, false);
                } catch (Exception ignored) {
                }
            }
        }

        public ZPEType getJsonData() {
            return jsonData;
        }

        public void setFormattingRules(String formattingRules) {
            this.formattingRules = formattingRules;
            // Old rules are cleared first, so a new string replaces the list rather than adding to
            // it.
            this.formatRules.clear();

            ZenithJSONParser parser = new ZenithJSONParser();
            try {
                if (formattingRules != null && !formattingRules.isEmpty()) {
                    // Expects a JSON list of maps, each with rule, color and background keys,
                    // where the colours are in a form Color.decode accepts.
                    ZPEList rules = (ZPEList) parser.jsonDecode(formattingRules, false);
                    // The list contains a list of map objects. each object has the following key/value pairs:
                    // - rule: the formatting rule as a string
                    // - color: the colour as a string
                    // - background: the background colour as a string
                    for (ZPEType t : rules) {
                        ZPEMap d = (ZPEMap) t;
                        // Only MalformedJSONException is caught. A bad colour string throws
                        // NumberFormatException out of this method, and rules parsed before it
                        // stay in the list.
                        FormatRule rule = new FormatRule(d.get(new ZPEString("rule")).toString(), Color.decode(d.get(new ZPEString("color")).toString()), Color.decode(d.get(new ZPEString("background")).toString()), 0);
                        this.formatRules.add(rule);
                    }
                }
            } catch (MalformedJSONException ignored) {
            }
        }

        public void setSheetId(String sheetId) {
            this.sheetId = sheetId;
        }

        public void setDisplayOrder(int displayOrder) {
            this.displayOrder = displayOrder;
        }

        /**
         * Removing saves the current order and parks the column at 9999. Example: order 3 is
         * removed, so the saved order is 3 and the current one 9999; removing again keeps 3;
         * restoring gives 3. Restoring a column that was never removed keeps its current order.
         */
        public void setRemoved(boolean removed) {
            this.removed = removed;
            if (removed) {
                // The guard stops a second removal from overwriting the saved order with 9999.
                if (displayOrder != 9999) {
                    oldDisplayOrder = displayOrder;
                }
                displayOrder = 9999;
            } else {
                if (oldDisplayOrder != -1) {
                    displayOrder = oldDisplayOrder;
                }
            }
        }

        public void setHidden(boolean hidden) {
            this.hidden = hidden;
        }


        public void setOldName(String name) {
            this.oldName = name;
        }


        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public ColumnType getType() {
            return type;
        }

        /**
         * Returns the uppercase form that setTypeFromString reads back, so a type round-trips
         * through its string.
         */
        public String getTypeAsString() {
            if (type == ColumnType.MAP) {
                return "MAP";
            } else if (type == ColumnType.LIST) {
                return "LIST";
            } else if (type == ColumnType.CALCULATED) {
                return "CALCULATED";
            }
            return "TEXT";
        }

        public String getData() {
            return data;
        }

        public String getFormattingRules() {
            return this.formattingRules;
        }

        /**
         * Returns the live list that the renderer reads and setFormattingRules refills.
         */
        public ArrayList<FormatRule> getFormatRules() {
            return this.formatRules;
        }

        public String getSheetId() {
            return sheetId;
        }

        public int getDisplayOrder() {
            return displayOrder;
        }

        public String getOldName() {
            return oldName;
        }

        public boolean isHidden() {
            return hidden;
        }

        public boolean isRemoved() {
            return removed;
        }

        /**
         * Matching ignores case, and any unrecognised string gives TEXT. A null string throws.
         */
        public void setTypeFromString(String type) {
            if (type.equalsIgnoreCase("map")) {
                this.type = ColumnType.MAP;
            } else if (type.equalsIgnoreCase("list")) {
                this.type = ColumnType.LIST;
            } else if (type.equalsIgnoreCase("calculated")) {
                this.type = ColumnType.CALCULATED;
            } else {
                this.type = ColumnType.TEXT;
            }
        }

    }
}
