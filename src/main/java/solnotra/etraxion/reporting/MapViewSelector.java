/*
 * Shows a borderless window that lists a MAP column's options next to the selected cell.
 * setOptions rebuilds two parallel lists, keys and the displayed model, so a list index is also an
 * index into keys. The constructor calls it once, and callers can call it again to refresh the
 * window in place. The click handler reads the table's selection at click time and writes the
 * chosen key there.
 */
package solnotra.etraxion.reporting;

import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEMap;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/**
 * A floating list of the selected MAP cell's options, each as "key: expanded preview". Clicking one
 * writes its key into the selected cell.
 */
public class MapViewSelector extends JWindow
{
    private final DataTable table;
    private final ArrayList<String> keys = new ArrayList<>();
    private final DefaultListModel<String> model = new DefaultListModel<>();
    private final JList<String> list = new JList<>(model);

    public MapViewSelector(ReportBuilderMain owner, DataTable table, HashMap<String, String> options, int selected)
    {
        super(owner);
        this.table = table;
        list.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                int i = list.locationToIndex(e.getPoint());
                // locationToIndex gives -1 for an empty list, and a click while no cell is
                // selected writes nothing.
                if (i > -1 && table.getSelectedRow() > -1 && table.getSelectedColumn() > -1)
                {
                    table.setValueAt(keys.get(i), table.getSelectedRow(), table.getSelectedColumn());
                    table.repaint();
                }
            }
        });
        add(new JScrollPane(list));
        setOptions(options, selected);
    }

    /**
     * The index counts in the order of the selected column's map (the order of its combo box), so
     * the options are listed in that order.
     */
    public void setOptions(HashMap<String, String> options, int selected)
    {
        keys.clear();
        model.clear();
        int column = table.getSelectedColumn();
        if (column > -1 && table.getColumnData().get(column).getJsonData() instanceof ZPEMap map)
        {
            for (ZPEType k : map)
            {
                if (options.containsKey(k.toString()))
                {
                    keys.add(k.toString());
                }
            }
        }
        // Option keys absent from the map follow in HashMap iteration order.
        for (String k : options.keySet())
        {
            if (!keys.contains(k))
            {
                keys.add(k);
            }
        }
        for (String k : keys)
        {
            // Newlines become spaces so each option shows on one line.
            model.addElement(k + ": " + options.get(k).replace("\n", " "));
        }
        // An index outside the keys, such as -1, clears any old selection.
        if (selected > -1 && selected < keys.size())
        {
            list.setSelectedIndex(selected);
            list.ensureIndexIsVisible(selected);
        }
        else
        {
            list.clearSelection();
        }

        pack();
        // After packing, the window is capped at 500 by 300 pixels.
        setSize(Math.min(getWidth(), 500), Math.min(getHeight(), 300));
        // Placement needs the table on screen, since the cell's corner is converted to screen
        // coordinates. The window's top-left corner goes at the cell's top-right corner.
        if (column > -1 && table.getSelectedRow() > -1 && table.isShowing())
        {
            Rectangle cell = table.getCellRect(table.getSelectedRow(), column, true);
            Point p = new Point(cell.x + cell.width, cell.y);
            SwingUtilities.convertPointToScreen(p, table);
            setLocation(p);
        }
    }
}
