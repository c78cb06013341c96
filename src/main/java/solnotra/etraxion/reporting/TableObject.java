/*
 * Exposes one DataTable to ZPE scripts as a structure with the id "table", through named native
 * methods that the constructor registers. Each method is an inner command class that reads its
 * arguments by name from the params tree, turns numeric arguments into ints through their text,
 * and acts on the shared table field. Because every command works on that one table, cells
 * written, emptied or removed by one call are what later reads, searches, CSV exports and charts
 * see. Highlighting only changes how rows and columns are coloured, and the chart commands open
 * separate windows built from the same table.
 */
package solnotra.etraxion.reporting;

import solnotra.ColourUtils;
import solnotra.FileHelperFunctions;
import solnotra.HelperFunctions;
import solnotra.generic.BinarySearchTree;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.exceptions.ExitHalt;
import solnotra.zpe.exceptions.IncorrectDataTypeException;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEBoolean;
import solnotra.zpe.types.ZPEList;
import solnotra.zpe.types.ZPENumber;
import solnotra.zpe.types.ZPEString;

import java.awt.Color;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.table.DefaultTableModel;

public class TableObject extends ZPEStructure {

    /**
     * The single table that every command below reads and changes; it is set once by the
     * constructor and never replaced.
     */
    DataTable table;

    /**
     * The string given to each addNativeMethod call is the name scripts call; the command object
     * behind it supplies parameter names, types and behaviour.
     */
    protected TableObject(ZPERuntimeEnvironment z, ZPEPropertyWrapper parent, DataTable table) {
        super(z, parent, "table");
        this.table = table;
        this.setId("table");
        this.addNativeMethod("row_count", new row_count_Command());
        this.addNativeMethod("column_count", new column_count_Command());
        this.addNativeMethod("read_cell", new read_cell_Command());
        this.addNativeMethod("write_cell", new write_cell_Command());
        this.addNativeMethod("empty_cell", new empty_cell_Command());
        this.addNativeMethod("remove_row", new remove_row_Command());
        this.addNativeMethod("to_csv", new to_csv_Command());
        this.addNativeMethod("get_column_number_by_name", new get_column_number_by_name_Command());

        this.addNativeMethod("generate_chart_by_column", new generate_chart_by_column_Command());
        this.addNativeMethod("generate_chart_by_row", new generate_chart_by_row_Command());


        this.addNativeMethod("highlight_row", new highlight_row_Command());
        this.addNativeMethod("unhighlight_row", new unhighlight_row_Command());
        this.addNativeMethod("highlight_column", new highlight_column_Command());
        this.addNativeMethod("unhighlight_column", new unhighlight_column_Command());

        this.addNativeMethod("search_by_column", new search_by_column_Command());

    }

    /**
     * Takes no arguments, so both parameter arrays are empty; the count reflects any rows already
     * dropped by remove_row.
     */
    class row_count_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[]{};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{};
        }

        @Override
        public ZPEType MainMethod(BinarySearchTree<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt, IncorrectDataTypeException {

            return new ZPENumber(table.getRowCount());
        }

        /**
         * Every command in this structure reports permission level 0.
         */
        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "row_count";
        }
    }

    /**
     * Like row_count, this needs no arguments and reads the live count from the shared table.
     */
    class column_count_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[]{};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{};
        }

        @Override
        public ZPEType MainMethod(BinarySearchTree<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt, IncorrectDataTypeException {

            return new ZPENumber(table.getColumnCount());
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "column_count";
        }
    }

    class read_cell_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[]{"row", "column"};
        }

        /**
         * Parameter types line up by position with the names above, so "row" and "column" are both
         * numbers.
         */
        @Override
        public String[] getParameterTypes() {
            return new String[]{"number", "number"};
        }

        @Override
        public ZPEType MainMethod(BinarySearchTree<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt, IncorrectDataTypeException {
            // Row and column arrive as ZPE values and become ints by parsing their text, so
            // anything whose text is not an integer depends on how stringToInteger handles it.
            int r = HelperFunctions.stringToInteger(params.get("row").toString());
            int c = HelperFunctions.stringToInteger(params.get("column").toString());
            Object value = table.getValueAt(r, c);
            // A cell holding null, such as one cleared by empty_cell, comes back as an empty
            // string, so a script cannot tell an empty cell from one holding "".
            if(value != null){
                return new ZPEString(value.toString());
            }
            return new ZPEString("");
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "read_cell";
        }
    }

    class write_cell_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[]{"row", "column", "value"};
        }

        @Override
        public String[] getParameterTypes() {
            // The "mixed" type lets the value be any ZPE type, not just a number or string.
            return new String[]{"number", "number", "mixed"};
        }

        @Override
        public ZPEType MainMethod(BinarySearchTree<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt, IncorrectDataTypeException {
            int r = HelperFunctions.stringToInteger(params.get("row").toString());
            int c = HelperFunctions.stringToInteger(params.get("column").toString());
            // The ZPE value object itself is stored in the cell, unconverted; read_cell,
            // search_by_column and the CSV export later see it through its toString.
            Object value = params.get("value");

            table.setValueAt(value, r, c);
            return new ZPEBoolean(true);
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "write_cell";
        }
    }

    class empty_cell_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[]{"row", "column"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"number", "number"};
        }

        @Override
        public ZPEType MainMethod(BinarySearchTree<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt, IncorrectDataTypeException {
            int r = HelperFunctions.stringToInteger(params.get("row").toString());
            int c = HelperFunctions.stringToInteger(params.get("column").toString());
            

            // Null is how a cell is marked empty: read_cell then returns "" and search_by_column
            // skips the row.
            table.setValueAt(null, r, c);
            return new ZPEBoolean(true);
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "empty_cell";
        }
    }

    class remove_row_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[]{"row"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"number"};
        }

        @Override
        public ZPEType MainMethod(BinarySearchTree<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt, IncorrectDataTypeException {
            // Before removeRow is called on the DefaultTableModel, the row number is passed
            // through convertRowIndexToModel, so the model receives its own index for the row
            // rather than the raw number the script gave. Later rows move up by one after removal.
            int r = HelperFunctions.stringToInteger(params.get("row").toString());

            ((DefaultTableModel) table.getModel()).removeRow(table.convertRowIndexToModel(r));
            return new ZPEBoolean(true);
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "remove_row";
        }
    }

    class to_csv_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[]{"filename"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"string"};
        }

        @Override
        public ZPEType MainMethod(BinarySearchTree<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt, IncorrectDataTypeException {
            // The whole CSV text is built in memory from the table before the file is opened.
            String output = eTraxionHelperFunctions.toCSV(table);

            // An IOException while writing is turned into a false result instead of a script
            // error; true means the write call returned normally.
            try {
                FileHelperFunctions.writeFile(params.get("filename").toString(), output, false);
            } catch (IOException e) {
                return new ZPEBoolean(false);
            }

            return new ZPEBoolean(true);
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "to_csv";
        }
    }

    class get_column_number_by_name_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[]{"name"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"string"};
        }

        @Override
        public ZPEType MainMethod(BinarySearchTree<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt, IncorrectDataTypeException {

            // The name is compared with equals, so matching is exact and case-sensitive.
            String name = params.get("name").toString();

            int i = 0;

            // The index counts columns in the order getColumnData returns them, and the first
            // match wins. For columns "Name", "Age", "Age", searching "Age" gives 1 and "age"
            // gives false.
            for (DataTable.DataColumn c : table.getColumnData()) {
                if (c.getName().equals(name)) {
                    return new ZPENumber(i);
                }
                i++;
            }

            // With no match the result is boolean false rather than a number, so callers must tell
            // false apart from a valid index 0.
            return new ZPEBoolean(false);
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "get_column_number_by_name";
        }
    }

    class generate_chart_by_column_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[]{"column_number", "title"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"number", "string"};
        }

        @Override
        public ZPEType MainMethod(BinarySearchTree<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt, IncorrectDataTypeException {

            // The column number is parsed from its text and handed to the chart view together with
            // the title.
            int number = HelperFunctions.stringToInteger(params.get("column_number").toString());

            // The chart window is the whole effect; the method returns false whether or not the
            // window opens.
            new ColumnChartView(table, number, params.get("title").toString()).setVisible(true);

            return new ZPEBoolean(false);
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "generate_chart_on_column";
        }
    }

    class generate_chart_by_row_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[]{"row_number", "title"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"number", "string"};
        }

        @Override
        public ZPEType MainMethod(BinarySearchTree<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt, IncorrectDataTypeException {

            int number = HelperFunctions.stringToInteger(params.get("row_number").toString());

            // The row's numbers in every visible column, as Generate Chart on Row Data charts them.
            Map<Integer, String> columns = new HashMap<>();
            // Keys are column positions and values their header names. For headers "Region", "Q1",
            // "Q2" the map is {0: "Region", 1: "Q1", 2: "Q2"}.
            for (int i = 0; i < table.getColumnCount(); i++) {
                columns.put(i, table.getColumnName(i));
            }
            // As with the column chart, the result is false once the window has been shown.
            new RowChartView(table, number, columns, params.get("title").toString()).setVisible(true);

            return new ZPEBoolean(false);
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "generate_chart_on_column";
        }
    }

    class highlight_row_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            // Only row_number is always read; background and foreground are looked up with
            // containsKey, so either can be left out.
            return new String[]{"row_number", "background", "foreground"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"number", "string", "string"};
        }

        @Override
        public ZPEType MainMethod(BinarySearchTree<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt, IncorrectDataTypeException {
            int number = HelperFunctions.stringToInteger(params.get("row_number").toString());

            // With both colours omitted, the default is black text on green. With only background
            // given, the text is black; with only foreground given, the background is green.
            if (!params.containsKey("foreground") && !params.containsKey("background")) {
                table.highlightRow(number, Color.BLACK, Color.GREEN);
            } else if (!params.containsKey("foreground")) {
                // The background text goes through ColourUtils.parseColor, and that colour is used
                // unchanged.
                Color background = ColourUtils.parseColor(params.get("background").toString());

                table.highlightRow(number, Color.BLACK, background);
            } else {
                Color foreground = ColourUtils.parseColor(params.get("foreground").toString());
                // Once a foreground is given, the background is parsed if present and otherwise
                // falls back to green. For example, a foreground alone gives that colour on green.
                Color background = params.containsKey("background") ? ColourUtils.parseColor(params.get("background").toString()) : Color.GREEN;
                table.highlightRow(number, foreground, background);
            }

            return new ZPEBoolean(false);
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "highlight_row";
        }
    }

    class unhighlight_row_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[]{"row_number"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"number"};
        }

        @Override
        public ZPEType MainMethod(BinarySearchTree<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt, IncorrectDataTypeException {

            int number = HelperFunctions.stringToInteger(params.get("row_number").toString());
            // Removes the highlight applied by highlight_row to this row number; the result is
            // false either way.
            table.unhighlightRow(number);

            return new ZPEBoolean(false);
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "unhighlight_row";
        }
    }

    class highlight_column_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[]{"column_number", "background", "foreground"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"number", "string", "string"};
        }

        @Override
        public ZPEType MainMethod(BinarySearchTree<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt, IncorrectDataTypeException {

            int number = HelperFunctions.stringToInteger(params.get("column_number").toString());

            // The defaults are the same three cases as in highlight_row: neither colour gives
            // black on green, background only gives black text, and foreground only gives a green
            // background.
            if (!params.containsKey("foreground") && !params.containsKey("background")) {
                table.highlightColumn(number, Color.BLACK, Color.GREEN);
            } else if (!params.containsKey("foreground")) {
                Color background = ColourUtils.parseColor(params.get("background").toString());

                table.highlightColumn(number, Color.BLACK, background);
            } else {
                Color foreground = ColourUtils.parseColor(params.get("foreground").toString());
                Color background = params.containsKey("background") ? ColourUtils.parseColor(params.get("background").toString()) : Color.GREEN;
                table.highlightColumn(number, foreground, background);
            }

            return new ZPEBoolean(false);
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "highlight_column";
        }
    }

    class unhighlight_column_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[]{"column_number"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"number"};
        }

        @Override
        public ZPEType MainMethod(BinarySearchTree<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt, IncorrectDataTypeException {

            // Uses the same column number that highlight_column was given to clear that column's
            // colouring.
            int number = HelperFunctions.stringToInteger(params.get("column_number").toString());
            table.unhighlightColumn(number);

            return new ZPEBoolean(false);
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "unhighlight_column";
        }
    }

    class search_by_column_Command implements ZPEObjectNativeMethod {

        @Override
        public String[] getParameterNames() {
            return new String[]{"column_number", "search_term"};
        }

        @Override
        public String[] getParameterTypes() {
            return new String[]{"number", "string"};
        }

        @Override
        public ZPEType MainMethod(BinarySearchTree<String, ZPEType> params, ZPEObject zpeObject) throws ZPERuntimeException, ExitHalt, IncorrectDataTypeException {
            int number = HelperFunctions.stringToInteger(params.get("column_number").toString());
            ZPEList result = new ZPEList();
            // Matching uses String.contains, which is case-sensitive, and an empty search term
            // matches every non-null cell.
            String searchTerm = params.get("search_term").toString();

            // Every row is scanned in order, so the result lists row indices in ascending order
            // with no repeats. For column values "apple", null, "pineapple" and the term "apple",
            // the result is [0, 2].
            for (int i=0;i<table.getRowCount();i++)
            {
                // Emptied cells hold null and never match
                Object value = table.getValueAt(i, number);
                if(value != null && value.toString().contains(searchTerm))
                {
                    result.add(new ZPENumber(i));
                }
            }

            return result;
        }

        @Override
        public int getRequiredPermissionLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return "search_by_column";
        }
    }

}
