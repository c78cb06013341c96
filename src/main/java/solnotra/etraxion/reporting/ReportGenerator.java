package solnotra.etraxion.reporting;

import solnotra.parsers.json.MalformedJSONException;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEMap;
import solnotra.zpe.types.ZPEString;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;

/**
 * Fills report templates. A template is text with {Column Name} placeholders. Column indexes are
 * view indexes, which line up with the list from DataTable.getColumnData(); rows are view rows.
 */
public class ReportGenerator
{
    /**
     * Matches {text} with no brace inside. "{a{b}}" matches only "{b}", and "{}" matches with an
     * empty name.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([^{}]*)}");

    /**
     * Maps each MAP or LIST column's index in the list to its decoded JSON data.
     */
    public static HashMap<Integer, ZPEType> parseColumnData(ArrayList<DataTable.DataColumn> columns)
    {
        HashMap<Integer, ZPEType> result = new HashMap<>();
        ZenithJSONParser parser = new ZenithJSONParser();
        // Keyed by position in the list. parseTemplate looks this key up as a view column index,
        // so the two must line up.
        for (int i = 0; i < columns.size(); i++)
        {
            DataTable.DataColumn c = columns.get(i);
            if (c.getType() == DataTable.ColumnType.MAP || c.getType() == DataTable.ColumnType.LIST)
            {
                try
                {
                    result.put(i, parser.jsonDecode(c.getData(), false));
                }
                catch (MalformedJSONException ignored)
                {
                }
            }
        }
        return result;
    }

    /**
     * Puts the row's cell text in place of each {header}. A MAP column gives its map's value for the
     * cell's key, expanded once more against the row (without further MAP expansion). Unknown
     * placeholders stay as they are.
     */
    public static String parseTemplate(String template, DataTable table, int row, HashMap<Integer, ZPEType> columnData)
    {
        Matcher m = PLACEHOLDER.matcher(template);
        StringBuilder out = new StringBuilder();
        while (m.find())
        {
            // Looked up by header name. -1 means no such column, and then the placeholder text is
            // kept.
            int column = table.findColumn(m.group(1));
            String text = m.group();
            if (column > -1)
            {
                Object value = table.getValueAt(row, column);
                text = value == null ? "" : value.toString();
                // Applies only when the cell text is a key of the map. For example, a cell "A"
                // with map {"A": "Top {Name}"} gives "Top " plus the row's Name.
                if (columnData != null && columnData.get(column) instanceof ZPEMap map && map.containsKey(new ZPEString(text)))
                {
                    // Passing null stops the expansion after one level, so a map value that names
                    // its own column cannot recurse.
                    text = parseTemplate(map.get(new ZPEString(text)).toString(), table, row, null);
                }
            }
            // quoteReplacement makes $ and \ in cell text go in literally, not as group
            // references.
            m.appendReplacement(out, Matcher.quoteReplacement(text));
        }
        m.appendTail(out);
        return out.toString();
    }

    public static String produceIndividualReport(String template, int row, DataTable table, ArrayList<DataTable.DataColumn> columns)
    {
        // A negative row is how no selection arrives.
        if (row < 0)
        {
            return "No row selected";
        }
        return parseTemplate(template, table, row, parseColumnData(columns));
    }

    /**
     * Writes one table: the picked columns (view index -> name) and a "Report" column, with a row
     * for each non-blank row the table shows.
     */
    public static void exportTableToWord(String template, DataTable table, File file, Map<Integer, String> selectedColumns, ArrayList<DataTable.DataColumn> columns)
    {
        // The TreeMap orders the picked columns by view index, whatever the caller's map order.
        TreeMap<Integer, String> picked = new TreeMap<>(selectedColumns);
        HashMap<Integer, ZPEType> columnData = parseColumnData(columns);

        try (XWPFDocument doc = new XWPFDocument(); OutputStream os = new FileOutputStream(file))
        {
            // One header row with picked.size() + 1 cells; the last is "Report". For example, 3
            // picked columns give 4.
            XWPFTable t = doc.createTable(1, picked.size() + 1);
            int c = 0;
            for (String name : picked.values())
            {
                t.getRow(0).getCell(c++).setText(name);
            }
            t.getRow(0).getCell(c).setText("Report");

            // Goes over view rows, so the export has only the rows the current filter shows, in
            // view order.
            for (int r = 0; r < table.getRowCount(); r++)
            {
                // rowIsBlank takes a model index, hence the conversion.
                if (table.rowIsBlank(table.convertRowIndexToModel(r)))
                {
                    continue;
                }
                // createRow gives the new row as many cells as the header row, so getCell(c)
                // exists.
                XWPFTableRow row = t.createRow();
                c = 0;
                for (int column : picked.keySet())
                {
                    Object value = table.getValueAt(r, column);
                    row.getCell(c++).setText(value == null ? "" : value.toString());
                }
                // setParagraphText rather than setText so "\n" in the report becomes line breaks.
                setParagraphText(row.getCell(c).getParagraphs().get(0), parseTemplate(template, table, r, columnData));
            }
            doc.write(os);
        }
        catch (IOException e)
        {
            // I/O failures, including failing to open the file, come out unchecked.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Replaces a paragraph's runs by one run holding the text (line breaks kept), styled like the
     * first run it had.
     */
    static void setParagraphText(XWPFParagraph p, String text)
    {
        CTRPr style = null;
        if (!p.getRuns().isEmpty() && p.getRuns().get(0).getCTR().getRPr() != null)
        {
            // Copied so the style outlives the run it came from, which is removed below.
            style = (CTRPr) p.getRuns().get(0).getCTR().getRPr().copy();
        }
        while (!p.getRuns().isEmpty())
        {
            p.removeRun(0);
        }
        XWPFRun run = p.createRun();
        if (style != null)
        {
            run.getCTR().setRPr(style);
        }
        // The limit -1 keeps trailing empty lines, so "a\n" gives ["a", ""] and ends with a break.
        String[] lines = text.split("\n", -1);
        for (int i = 0; i < lines.length; i++)
        {
            if (i > 0)
            {
                run.addBreak();
            }
            run.setText(lines[i]);
        }
    }
}
