/*
 * Small stand-in for the maker's ZPE library, written from this project's calls.
 */
package solnotra.zpe.gui;

import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.interfaces.ZPEType;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.util.HashMap;
import java.util.Map;

/**
 * A macro editor: the saved macros (choosing one loads its code), a code area, Run, "Add as macro"
 * and "Save macro". Run binds each handed-in object by its id; its outcome shows in a status line.
 */
public class ZPEMacroInterface extends JFrame
{
    @FunctionalInterface
    public interface AddAsMacroButtonClickedListener
    {
        void addAsMacroButtonClicked(String code);
    }

    @FunctionalInterface
    public interface SaveMacroButtonClickedListener
    {
        void saveMacroButtonClicked(String currentName, String code);
    }

    private final HashMap<String, String> macros;
    private final DefaultListModel<String> names = new DefaultListModel<>();
    private final JTextArea code = new JTextArea(20, 50);
    private final JLabel status = new JLabel(" ");
    private final JButton save = new JButton("Save macro");
    private AddAsMacroButtonClickedListener addListener;
    private SaveMacroButtonClickedListener saveListener;
    private Runnable traverseAction;
    private String currentName;

    public ZPEMacroInterface(ZPERuntimeEnvironment environment, ZPEObject[] objs, HashMap<String, String> macros)
    {
        super("Macros");
        this.macros = macros;

        JList<String> list = new JList<>(names);
        list.addListSelectionListener(e ->
        {
            if (!e.getValueIsAdjusting() && list.getSelectedValue() != null)
            {
                currentName = list.getSelectedValue();
                code.setText(macros.get(currentName));
                save.setEnabled(true);
            }
        });
        listMacros();

        JButton run = new JButton("Run");
        run.addActionListener(e ->
        {
            Map<String, ZPEType> vars = new HashMap<>();
            for (ZPEObject o : objs)
            {
                vars.put(o.getId(), o);
            }
            try
            {
                ZPEKit.interpret(environment, code.getText(), new ZPEType[]{}, false, vars, false);
                status.setText("Finished.");
            }
            catch (Exception ex)
            {
                status.setText("Error: " + ex.getMessage());
            }
            if (traverseAction != null)
            {
                traverseAction.run();
            }
        });
        JButton add = new JButton("Add as macro");
        add.addActionListener(e ->
        {
            if (addListener != null)
            {
                addListener.addAsMacroButtonClicked(code.getText());
                listMacros();
            }
        });
        save.addActionListener(e ->
        {
            if (saveListener != null)
            {
                saveListener.saveMacroButtonClicked(currentName, code.getText());
                listMacros();
            }
        });

        JPanel buttons = new JPanel();
        buttons.add(run);
        buttons.add(add);
        buttons.add(save);
        JPanel south = new JPanel(new BorderLayout());
        south.add(buttons, BorderLayout.NORTH);
        south.add(status, BorderLayout.SOUTH);

        JScrollPane listScroll = new JScrollPane(list);
        listScroll.setPreferredSize(new Dimension(160, 0));
        code.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
        add(listScroll, BorderLayout.WEST);
        add(new JScrollPane(code), BorderLayout.CENTER);
        add(south, BorderLayout.SOUTH);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
    }

    /**
     * Fills the list from the macros map, which the listeners may have changed; nothing is loaded
     * afterwards, so "Save macro" waits for a choice.
     */
    private void listMacros()
    {
        names.clear();
        for (String name : macros.keySet())
        {
            names.addElement(name);
        }
        currentName = null;
        save.setEnabled(false);
    }

    public void addAddNewMacroButtonListener(AddAsMacroButtonClickedListener listener)
    {
        addListener = listener;
    }

    public void addSaveMacroButtonListener(SaveMacroButtonClickedListener listener)
    {
        saveListener = listener;
    }

    public void setTraverseAction(Runnable action)
    {
        traverseAction = action;
    }
}
