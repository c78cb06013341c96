/*
 * Builds the launcher window: a bold heading with the version number above a centred row of two
 * buttons. Each button opens its tool every time it is clicked.
 */
package solnotra.etraxion;

import solnotra.etraxion.reporting.ReportBuilderMain;
import solnotra.zpe.editor.ZPEEditor;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The window shown when eTraxion starts without arguments: one button a tool. It stays open, so
 * more than one tool can be started from it.
 */
public class StartScreen extends JFrame
{
    public StartScreen()
    {
        setIconImage(eTraxion.standardIcon.getImage());
        // Disposing instead of exiting closes only this window, so tools opened from it keep
        // running.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        JLabel heading = new JLabel("eTraxion " + eTraxion.getVersionNumber(), JLabel.CENTER);
        heading.setFont(heading.getFont().deriveFont(Font.BOLD, 20f));
        heading.setBorder(BorderFactory.createEmptyBorder(20, 20, 10, 20));

        JButton reportBuilder = new JButton("Report Builder");
        // Each click builds a fresh Report Builder window, so repeated clicks open several
        // independent ones.
        reportBuilder.addActionListener(e -> new ReportBuilderMain(20).setVisible(true));
        JButton zpeEditor = new JButton("ZPE Editor");
        zpeEditor.addActionListener(e -> ZPEEditor.StartEditor());

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
        buttons.setBorder(BorderFactory.createEmptyBorder(0, 20, 20, 20));
        buttons.add(reportBuilder);
        buttons.add(zpeEditor);

        add(heading, BorderLayout.NORTH);
        add(buttons, BorderLayout.CENTER);
        // Packing first gives the frame its real size, which centring on the screen needs.
        pack();
        setLocationRelativeTo(null);
    }
}
