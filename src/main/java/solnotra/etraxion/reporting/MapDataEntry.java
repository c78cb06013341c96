package solnotra.etraxion.reporting;

import java.awt.GridLayout;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Key and value fields for one MAP entry. Callers show the content pane inside their own option
 * pane and read the fields afterwards.
 */
public class MapDataEntry extends JDialog
{
    private final JTextField keyField = new JTextField(20);
    private final JTextField valueField = new JTextField(20);

    /**
     * Callers embed only the content pane in an option pane. This dialog itself is not shown by
     * the shown code.
     */
    public MapDataEntry(JDialog owner)
    {
        super(owner, "Map entry", true);

        JPanel panel = new JPanel(new GridLayout(2, 2, 5, 5));
        panel.add(new JLabel("Display name:"));
        panel.add(keyField);
        panel.add(new JLabel("Value:"));
        panel.add(valueField);
        setContentPane(panel);
        pack();
    }

    public String getKey()
    {
        // Returned untrimmed; callers trim.
        return keyField.getText();
    }

    public String getValue()
    {
        return valueField.getText();
    }
}
