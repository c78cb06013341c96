package solnotra.etraxion.reporting;

import solnotra.FileHelperFunctions;
import solnotra.HelperFunctions;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEList;
import solnotra.zpe.types.ZPEMap;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultCellEditor;
import javax.swing.JOptionPane;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

@SuppressWarnings({"SqlSourceToSinkFlow", "CallToPrintStackTrace"})
class eTraxionHelperFunctions {
    // Each database name is appended to this prefix, so the name passed in is a SQLite file path,
    // or ":memory:".
    private static final String DB_URL = "jdbc:sqlite:";

    public static Connection getConnection(String database) throws SQLException {
        return DriverManager.getConnection(DB_URL + database);
    }

    // Splits CSV text into rows of cells; quoted fields may hold commas, line breaks and doubled
    // quotes. Example: a,"b""c" gives one row with cells a and b"c. Empty input gives an empty
    // list.
    public static List<List<String>> parseCSV(String csv) {
        List<List<String>> rows = new ArrayList<>();
        boolean inQuotes = false;
        StringBuilder current = new StringBuilder();
        List<String> row = new ArrayList<>();

        for (int i = 0; i < csv.length(); i++) {
            char c = csv.charAt(i);

            if (c == '"') {
                // Inside quotes, a doubled quote is one literal quote; any other quote opens or
                // closes the quoted part.
                if (inQuotes && i + 1 < csv.length() && csv.charAt(i + 1) == '"') {

                    current.append('"');
                    i++; // skip the second quote
                } else {

                    // The quote marks themselves are never added to the cell.
                    inQuotes = !inQuotes;
                }
            } else if (c == ',' && !inQuotes) {

                row.add(current.toString());
                current.setLength(0);
            } else if ((c == '\n' || c == '\r') && !inQuotes) {

                // A line break after a blank line finds nothing pending, so blank lines add no
                // empty rows.
                if (current.length() > 0 || !row.isEmpty()) {
                    row.add(current.toString());
                    current.setLength(0);
                }
                if (!row.isEmpty()) {
                    // The row is added as a copy because the same row list is cleared and reused
                    // for the next line.
                    rows.add(new ArrayList<>(row));
                    row.clear();
                }
                // A \r\n pair counts as one line break, so Windows line endings do not split a row
                // twice.
                if (c == '\r' && i + 1 < csv.length() && csv.charAt(i + 1) == '\n') {
                    i++;
                } // skip \r\n pair
            } else {
                current.append(c);
            }
        }

        // Add last cell and row
        if (current.length() > 0 || !row.isEmpty()) {
            row.add(current.toString());
            rows.add(row);
        }

        return rows;
    }


    // Replaces the model's rows with the file's CSV rows. If the file does not exist, the model is
    // left unchanged. It returns true either way. The model must be a DefaultTableModel.
    public static boolean importFromCsv(String filename, TableModel tableModel) {
        if (new File(filename).exists()) {
            try {

                String content = FileHelperFunctions.readFileAsString(filename);
                List<List<String>> l = parseCSV(content);
                DefaultTableModel model = (DefaultTableModel) tableModel;

                //clear model
                model.setRowCount(0);

                int i = 0;
                for (List<String> a : l) {

                    // An empty row the width of the model is added first, so setValueAt has a cell
                    // to fill. Cells past the end of a short line stay null.
                    model.addRow(new Object[model.getColumnCount()]);
                    int j = 0;
                    for (String b : a) {
                        // Cells past the model's last column are dropped, as a paste drops them.
                        if (j < model.getColumnCount()) {
                            tableModel.setValueAt(b, i, j);
                        }
                        j++;
                    }
                    i++;
                }

                // Ends with one empty row. The other loaders also leave an empty last row.
                model.addRow(new Object[model.getColumnCount()]);

            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return true;
    }


    /// quote a name for use as an SQL identifier
    private static String quoteIdentifier(String name) {
        // Wraps the name in double quotes and doubles any quote inside it. Example: my"col becomes
        // "my""col". This stops a column name from ending the identifier early in built SQL.
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /// check if column exists
    private static boolean columnExists(ResultSetMetaData meta, String targetColumn) throws SQLException {
        int columnCount = meta.getColumnCount();
        for (int i = 1; i <= columnCount; i++) {
            if (meta.getColumnName(i).equalsIgnoreCase(targetColumn)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets all data columns from the database
     *
     * @param conn The connection to the database
     * @return An array of all data columns in the database
     */

    public static ArrayList<DataTable.DataColumn> getColumns(Connection conn) {
        ArrayList<DataTable.DataColumn> columns = new ArrayList<>();
        try (Statement stmt = conn.createStatement();
             ResultSet rsCols = stmt.executeQuery("SELECT * FROM column_info ORDER BY display_order")) {
            ResultSetMetaData meta = rsCols.getMetaData();

            while (rsCols.next()) {
                DataTable.DataColumn col = new DataTable.DataColumn(rsCols.getString("column_id"));
                col.setName(rsCols.getString("column_name"));
                col.setTypeFromString(rsCols.getString("column_type"));

                if (columnExists(meta, "sheet_id")) {
                    col.setSheetId(rsCols.getString("sheet_id"));
                }

                col.setData(rsCols.getString("column_data"));
                col.setDisplayOrder(HelperFunctions.stringToInteger(rsCols.getString("display_order")));

                if (columnExists(rsCols.getMetaData(), "column_formatting")) {
                    col.setFormattingRules(rsCols.getString("column_formatting"));
                }

                columns.add(col);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return columns;
    }

    /**
     * Updates the column data in the table model
     *
     * @param tableModel The table model to update
     * @param table The table to update
     * @param columnData The column data to set in the table
     */

    public static void updateColumns(DefaultTableModel tableModel, DataTable table, ArrayList<DataTable.DataColumn> columnData) {
        int rowCount = tableModel.getRowCount();
        // Values are copied before setDataVector, because that call replaces all of the model's
        // data. The copy keeps the old row count and the old column count.
        Object[][] data = new Object[rowCount][tableModel.getColumnCount()]; // preserve existing data if possible
        for (int i = 0; i < rowCount; i++) {
            for (int j = 0; j < tableModel.getColumnCount(); j++) {
                data[i][j] = table.getValueAt(i, j);
            }
        }

        String[] columnNames = new String[columnData.size()];
        for (int i = 0; i < columnNames.length; i++) {
            columnNames[i] = columnData.get(i).getName();
        }
        // Column headers come from the DataColumn list, so that list must be in the order the
        // columns are shown.
        tableModel.setDataVector(data, columnNames);

        ZenithJSONParser p = new ZenithJSONParser();
        DataTable.CellRenderer renderer = new DataTable.CellRenderer(table);
        for (int i = 0; i < columnData.size(); i++) {
            // One renderer is shared by all columns.
            table.getColumnModel().getColumn(i).setCellRenderer(renderer);

            if (columnData.get(i).getType() == DataTable.ColumnType.MAP) {
                try {
                    // For MAP columns, the column data is decoded as JSON, and its keys become the
                    // dropdown choices. If decoding fails or gives another type, the column keeps
                    // its default editor.
                    ZPEMap z = (ZPEMap) p.jsonDecode(columnData.get(i).getData(), false);

                    String[] dropdownOptions = new String[z.size()];
                    int j = 0;
                    if (columnData.get(i).getType() == DataTable.ColumnType.MAP) {
                        for (ZPEType m : z.keySet()) {
                            dropdownOptions[j++] = m.toString();
                        }
                    }

                    table.getColumnModel().getColumn(i).setCellEditor(new DefaultCellEditor(new DataTable.MapComboBox(dropdownOptions, null, table, z)));

                } catch (Exception e) {
                    // don't need to do anything
                }
            } else if (columnData.get(i).getType() == DataTable.ColumnType.LIST) {
                try {
                    // For LIST columns, the decoded list is given to the combo box. If decoding
                    // fails, the column keeps its default editor.
                    ZPEList z = (ZPEList) p.jsonDecode(columnData.get(i).getData(), false);

                    String[] dropdownOptions = new String[z.size()];

                    table.getColumnModel().getColumn(i).setCellEditor(new DefaultCellEditor(new DataTable.ListComboBox(dropdownOptions, null, table, z)));

                } catch (Exception e) {
                    // don't need to do anything
                }
            }
        }
    }

    /**
     * Load the generic table data from the database
     *
     * @param conn The connection to the database
     * @param m The report builder main object
     * @param tableModel The generic table model to load the data into
     * @param table The generic report table to load the data into
     * @return The name of the report
     * @throws SQLException If the database connection fails
     */
    @SuppressWarnings("ProhibitedExceptionThrown")
    public static String loadGenericTableData(Connection conn, ReportBuilderMain m, DefaultTableModel tableModel, DataTable table) throws SQLException {
        // Auto-commit is turned off, so nothing read or written here is committed one statement at
        // a time.
        conn.setAutoCommit(false);

        ArrayList<DataTable.DataColumn> columnData = getColumns(conn);

        String name = getSetting(conn, "name");
        if (m.getTitleBar() != null) {
            m.getTitleBar().setLabelText(name);
        }
        // getSetting returns "" for a missing setting, so template is never null from here.
        m.template = getSetting(conn, "template");


        ArrayList<String> primaryKeys = new ArrayList<>();
        try {
            // The primary setting is a comma list; each key is trimmed, because saving writes ", "
            // between keys. The first column is used only if this step throws. A missing setting
            // gives a single empty key.
            String pk = getSetting(conn, "primary");
            for (String k : pk.split(",")) {
                primaryKeys.add(k.trim());
            }
        } catch (Exception e) {
            primaryKeys.add(columnData.get(0).getName());
        }
        table.setPrimaryKeyColumns(primaryKeys, true);

        List<Object[]> rowDataList = new ArrayList<>();

        try (
                Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery("SELECT * FROM report_data")) {
            while (rs.next()) {
                Object[] row = new Object[columnData.size()];

                for (int i = 0; i < columnData.size(); i++) {
                    String id = columnData.get(i).getId();
                    if (id != null) {
                        // Cells are read by column_id, which is the column's name in report_data.
                        // Columns without an id stay null.
                        row[i] = rs.getObject(id);
                    }
                }

                rowDataList.add(row);
            }
        } catch (Exception e) {
            // If loading rows fails, the user sees a message, and the table still gets its headers
            // with the rows read so far.
            JOptionPane.showMessageDialog(null, "Error loading data from database: " + e.getMessage());
        }

        String[] columnNames = new String[columnData.size()];
        for (int i = 0; i < columnNames.length; i++) {
            columnNames[i] = columnData.get(i).getName();
        }
        Object[][] data = rowDataList.toArray(new Object[0][]);
        tableModel.setDataVector(data, columnNames);
        DataTable.CellRenderer renderer = new DataTable.CellRenderer(table);
        for (int i = 0; i < columnData.size(); i++) {
            table.getColumnModel().getColumn(i).setCellRenderer(renderer);
        }
        table.updateColumns(columnData);

        // Loading marks no rows as changed.
        table.clearUpdatedRows();
        // The connection is closed here, so callers must not reuse it.
        conn.close();

        // Ends with one empty row for entry, after trimming to the last row.
        table.removeToLastRow();
        ((DefaultTableModel) table.getModel()).addRow(new Object[table.getModel().getColumnCount()]);

        return name;
    }


    /**
     * Save a setting to the database.
     *
     * @param conn the connection to the database
     * @param setting the setting to save
     * @param value the value of the setting
     * @throws SQLException if the setting cannot be saved
     */
    public static void saveSetting(Connection conn, String setting, String value) throws SQLException {
        // INSERT OR REPLACE on setting_id overwrites an existing value instead of adding a second
        // row.
        try (PreparedStatement stmt = conn.prepareStatement("INSERT OR REPLACE INTO settings (setting_id, setting_value) VALUES (?, ?);")) {
            stmt.setString(1, setting);
            stmt.setString(2, value);
            stmt.executeUpdate();
        }
    }

    public static void saveMacros(Connection conn, Map<String, String> macros) throws SQLException {
        // All macros are deleted first, so macros missing from the map are removed from the file.
        try (Statement delete = conn.createStatement()) {
            delete.execute("DELETE FROM macros");
        }

        try (PreparedStatement stmt = conn.prepareStatement("INSERT OR REPLACE INTO macros (macro_id, code) VALUES (?, ?);")) {
            for (Map.Entry<String,String> entry : macros.entrySet()) {
                stmt.setString(1, entry.getKey());
                stmt.setString(2, entry.getValue());
                stmt.executeUpdate();
            }
        }
    }

    /**
     * Get a setting from the database.
     * @param conn the connection to the database
     * @param setting the setting to get
     * @return the result of the setting
     */
    public static String getSetting(Connection conn, String setting) {
        // Returns "" both when the setting is missing and when the query fails, so callers cannot
        // tell the two apart.
        // Closing the statement closes its result set too.
        try (PreparedStatement stmt = conn.prepareStatement("SELECT * FROM settings WHERE setting_id = ?;")) {
            stmt.setString(1, setting);
            ResultSet rs = stmt.executeQuery();
            if (!rs.next()) {
                return "";
            }

            return rs.getString("setting_value");
        } catch (SQLException e) {
            return "";
        }
    }

    /**
     * Check if a column exists in a table.
     * @param conn the connection to the database
     * @param tableName the name of the table
     * @param columnName the name of the column
     * @return true if the column exists, false otherwise
     * @throws SQLException if the column cannot be checked
     */
    public static boolean columnExists(Connection conn, String tableName, String columnName) throws SQLException {
        DatabaseMetaData meta = conn.getMetaData();
        // Passing null for catalog and schema searches them all; a row means a match was found.
        try (ResultSet rs = meta.getColumns(null, null, tableName, columnName)) {
            return rs.next();
        }
    }

    /**
     * Rename a column in a table.
     * @param conn the connection to the database
     * @param oldName the old name of the column
     * @param newName the new name of the column
     * @throws SQLException if the column cannot be renamed
     */
    static void renameColumn(Connection conn, String oldName, String newName) throws SQLException {
        // SQLite has no direct rename here, so the table is rebuilt. All columns but the
        // pupilNumber key become TEXT, and other constraints are not kept.
        try (Statement stmt = conn.createStatement()) {

            // 1. Get current columns, mapping the renamed one to its new name
            java.sql.ResultSet rs = stmt.executeQuery("PRAGMA table_info(report_data)");
            List<String> oldCols = new ArrayList<>();
            List<String> newCols = new ArrayList<>();
            while (rs.next()) {
                String name = rs.getString("name");
                oldCols.add(name);
                // Names must match the real report_data column names exactly; callers pass lowercased
                // names with spaces removed.
                newCols.add(name.equals(oldName) ? newName : name);
            }

            // 2. Create new table, keeping pupilNumber as the row key INSERT OR REPLACE matches on
            StringBuilder createSQL = new StringBuilder("CREATE TABLE report_data_new (");
            for (int i = 0; i < newCols.size(); i++) {
                createSQL.append(quoteIdentifier(newCols.get(i))).append(newCols.get(i).equals("pupilNumber") ? " INTEGER PRIMARY KEY" : " TEXT");
                if (i < newCols.size() - 1) {
                    createSQL.append(", ");
                }
            }
            createSQL.append(");");
            stmt.execute(createSQL.toString());

            // 3. Copy data
            StringBuilder insertSQL = new StringBuilder("INSERT INTO report_data_new SELECT ");
            for (int i = 0; i < oldCols.size(); i++) {
                insertSQL.append(quoteIdentifier(oldCols.get(i)));
                if (i < oldCols.size() - 1) {
                    insertSQL.append(", ");
                }
            }
            insertSQL.append(" FROM report_data;");
            stmt.execute(insertSQL.toString());

            // 4. Swap tables
            stmt.execute("DROP TABLE report_data;");
            stmt.execute("ALTER TABLE report_data_new RENAME TO report_data;");
        }
    }

    /**
     * Save the column data to the database
     * @param conn the connection to the database
     * @param columnData the column data to save
     * @param table the table to save the column data to
     */
    public static void saveColumnData(Connection conn, ArrayList<DataTable.DataColumn> columnData, DataTable table) throws SQLException {
        Statement stmt = conn.createStatement();
        stmt.executeUpdate("CREATE TABLE IF NOT EXISTS column_info (column_id TEXT PRIMARY KEY, column_name TEXT, column_type TEXT, column_data TEXT, column_formatting TEXT, sheet_id TEXT, display_order INTEGER);");

        ArrayList<String> columnNames = new ArrayList<>();
        // Matches existing columns by display name, not by id.
        java.sql.ResultSet rs = conn.createStatement().executeQuery("SELECT column_name FROM column_info ORDER BY display_order");
        while (rs.next()) {
            columnNames.add(rs.getString("column_name"));
        }

        for (DataTable.DataColumn column : columnData) {
            // The rename path runs only when an old name is set, is different, and is still
            // stored.
            if (!column.getOldName().isEmpty() && !(column.getName().equals(column.getOldName())) && columnNames.contains(column.getOldName())) {
                // Ids are the name lowercased with spaces removed. Example: "Pupil Name" becomes
                // pupilname.
                renameColumn(conn, column.getOldName().toLowerCase().replace(" ", ""), column.getName().toLowerCase().replace(" ", ""));
                PreparedStatement stmt2 = conn.prepareStatement("UPDATE column_info SET column_id = ?, column_name = ? WHERE column_id = ?");
                stmt2.setString(1, column.getName().toLowerCase().replace(" ", ""));
                stmt2.setString(2, column.getName());
                stmt2.setString(3, column.getOldName().toLowerCase().replace(" ", ""));
                stmt2.executeUpdate();

                // The old name is cleared, so a second save does not try the rename again.
                column.setOldName("");
            } else if (!columnNames.contains(column.getName())) {
                PreparedStatement stmt2 = conn.prepareStatement("INSERT INTO column_info (column_id, column_name, column_type, column_data, column_formatting, sheet_id, display_order) VALUES (?, ?, ?, ?, ?, ?, ?);");
                int index = 1;
                stmt2.setString(index++, column.getName().toLowerCase().replace(" ", ""));
                stmt2.setString(index++, column.getName());
                stmt2.setString(index++, column.getTypeAsString());
                stmt2.setString(index++, column.getData());
                stmt2.setString(index++, column.getFormattingRules());
                if (column.getSheetId() != null) {
                    stmt2.setString(index++, column.getSheetId());
                } else {
                    // A null sheet id is stored as "" in this path.
                    stmt2.setString(index++, "");
                }
                stmt2.setInt(index++, column.getDisplayOrder());
                stmt2.executeUpdate();
                // New columns are added to report_data as TEXT under their id.
                conn.createStatement().execute("ALTER TABLE report_data ADD COLUMN " + quoteIdentifier(column.getName().toLowerCase().replace(" ", "")) + " TEXT;");
            } else {
                String query2 = "UPDATE column_info SET column_id = ?, column_type = ?, column_data = ?, column_formatting = ?, sheet_id = ?, display_order = ? WHERE column_name = ?;";
                PreparedStatement stmt2 = conn.prepareStatement(query2);
                stmt2.setString(1, column.getName().toLowerCase().replace(" ", ""));
                stmt2.setString(2, column.getTypeAsString());
                stmt2.setString(3, column.getData());
                stmt2.setString(4, column.getFormattingRules());
                stmt2.setString(5, column.getSheetId());
                stmt2.setInt(6, column.getDisplayOrder());
                stmt2.setString(7, column.getName());
                stmt2.executeUpdate();
            }
        }
    }

    /**
     * Save the table data to the database with dynamic columns
     * @param name the name of the report
     * @param table the table to save the data from
     * @param conn the connection to the database
     * @param columnData the column data to save
     * @param newFile whether to save the file as a new file
     * @return true if the file was saved successfully, false otherwise
     * @throws SQLException if the file cannot be saved
     */
    public static boolean saveCellsTableWithDynamicColumns(String name, DataTable table, Connection conn, ArrayList<DataTable.DataColumn> columnData, boolean newFile) throws SQLException {
        // Trims to the last row first. It is called again after the row list is built.
        table.removeToLastRow();
        ArrayList<String> columnsToRemove = new ArrayList<>();
        // Hidden columns are saved too: hiding only takes them out of the view.
        columnData = new ArrayList<>(columnData);
        columnData.addAll(table.hiddenColumnData.values());

        Statement stmt = conn.createStatement();
        // pupilNumber is the row key that INSERT OR REPLACE matches on. It is always the first
        // bound value.
        stmt.execute("CREATE TABLE IF NOT EXISTS report_data (pupilNumber INTEGER PRIMARY KEY AUTOINCREMENT);");

        saveColumnData(conn, columnData, table);

        // Save the settings in a separate table
        Statement stmt1 = conn.createStatement();
        stmt1.execute("CREATE TABLE IF NOT EXISTS settings (setting_id TEXT PRIMARY KEY, setting_value TEXT);");

        // Save the name setting
        saveSetting(conn, "name", name);
        // Keys are joined as "a, b, ". Deleting the char at length - 2 drops the last comma and
        // gives "a, b ". The load step trims the trailing space. At least one primary key is
        // needed, or deleteCharAt has no comma to remove.
        StringBuilder primaryKeyList = new StringBuilder();
        for (String k : table.getPrimaryKeyColumns()) {
            primaryKeyList.append(k).append(", ");
        }
        primaryKeyList.deleteCharAt(primaryKeyList.length() - 2);


        saveSetting(conn, "name", name);
        saveSetting(conn, "primary", primaryKeyList.toString());

        Statement stmt2 = conn.createStatement();
        stmt2.execute("CREATE TABLE IF NOT EXISTS macros (macro_id TEXT PRIMARY KEY, code TEXT);");


        // The column list and the placeholders line up. There is one ? for pupilNumber and one for
        // each DataColumn, whose cells are read from its own model column.
        StringBuilder sql = new StringBuilder("INSERT OR REPLACE INTO report_data (pupilNumber");
        for (DataTable.DataColumn col : columnData) {
            sql.append(", ").append(quoteIdentifier(col.getName().toLowerCase().replace(" ", "")));
            // Removed columns are still written in this batch. They are dropped after the rows are
            // saved.
            if (col.isRemoved()) {
                columnsToRemove.add(col.getName().toLowerCase().replace(" ", ""));
            }
        }
        sql.append(") VALUES (?");

        for (int i = 0; i < columnData.size(); i++) {
            sql.append(", ?");
        }
        sql.append(")");

        // Every non-blank row is written. Saving over the open file first deletes the rows it
        // holds, so a row removed from the table, blanked or given another key does not stay.
        if (!newFile) {
            stmt.execute("DELETE FROM report_data;");
        }
        ArrayList<Integer> rows = new ArrayList<>();
        for (int i = 0; i < table.getModel().getRowCount(); i++) {
            if (!table.rowIsBlank(i)) {
                rows.add(i);
            }
        }

        table.removeToLastRow();

        try (PreparedStatement stmt3 = conn.prepareStatement(sql.toString())) {
            for (int r = 0; r < rows.size(); r++) {
                int rowId = rows.get(r);
                stmt3.setString(1, "" + table.getRowId(rowId));

                for (int c = 0; c < columnData.size(); c++) {
                    Object cellValue = table.getModel().getValueAt(rowId, table.modelColumnOf(columnData.get(c)));
                    // Cell values are stored as text; null cells stay SQL NULL.
                    stmt3.setString(c + 2, cellValue != null ? cellValue.toString() : null);
                }
                stmt3.addBatch();
            }

            stmt3.executeBatch();
        } catch (SQLException ex) {
            // If the batch fails, it returns false before any column is dropped or the change list
            // is cleared.
            return false;
        }

        // Each dropped column is also removed from column_info. A failure stops the save and
        // leaves the change list in place.
        for (String col : columnsToRemove) {
            try (Statement stmt3 = conn.createStatement();
                 PreparedStatement stmt4 = conn.prepareStatement("DELETE FROM column_info WHERE column_id = ?;")) {
                String dropQuery = "ALTER TABLE report_data DROP COLUMN " + quoteIdentifier(col) + ";";
                stmt3.execute(dropQuery);
                stmt4.setString(1, col);
                stmt4.executeUpdate();

            } catch (SQLException e) {
                System.err.println("Failed to drop column " + col + ": " + e.getMessage());
                return false;
            }
        }
        table.clearUpdatedRows();

        return true;
    }

    /**
     * Save the table data as a CSV string
     * @param table the table to save the data from
     * @return the CSV string
     */
    public static String toCSV(DataTable table) {
        // Trims the table to its last row before export.
        table.removeToLastRow();
        StringBuilder output = new StringBuilder();
        // Cells are written with toString and are not quoted. Null cells are written empty.
        for (int i = 0; i < table.getRowCount(); i++) {
            StringBuilder row = new StringBuilder();
            for (int j = 0; j < table.getColumnCount(); j++) {
                Object v = table.getValueAt(i, j);
                row.append(v == null ? "" : v);
                if (j < table.getColumnCount() - 1) {
                    row.append(",");
                }
            }
            // The empty entry rows at the end were trimmed above, so every remaining row is
            // exported.
            output.append(row).append("\n");
        }
        return output.toString();
    }

    /**
     * Paste the clipboard contents into the table data
     * @param table the table to paste the data into
     */
    static void pasteClipboardIntoTable(DataTable table) {
        // Pasting starts at the selected cell and does nothing if no cell is selected.
        int startRow = table.getSelectedRow();
        int startCol = table.getSelectedColumn();

        if (startRow < 0 || startCol < 0) {
            return;
        }

        try {
            String clipboardData = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
            // \R matches any line break, so \n, \r\n and \r each start a new row. Tabs split the
            // cells.
            String[] rows = clipboardData.split("\\R"); // split into rows
            for (int i = 0; i < rows.length; i++) {
                String[] cells = rows[i].split("\t"); // split into cells by tab

                for (int j = 0; j < cells.length; j++) {
                    int row = startRow + i;
                    int col = startCol + j;

                    // Cells that fall outside the table are dropped; the table does not grow.
                    // Written as a typed edit is, so the row's CALCULATED cells follow.
                    if (row < table.getRowCount() && col < table.getColumnCount()) {
                        table.setValueAt(cells[j], row, col);
                    }
                }
            }
        } catch (UnsupportedFlavorException | java.io.IOException ex) {
            JOptionPane.showMessageDialog(table, "Failed to paste", "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

}
