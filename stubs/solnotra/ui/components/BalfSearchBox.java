/*
 * Small stand-in for the maker's UI library, written from this project's calls.
 */
package solnotra.ui.components;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JTextField;

/**
 * A text field that shows a grey placeholder while it is empty.
 */
public class BalfSearchBox extends JTextField
{
    private String searchText = "";

    public BalfSearchBox()
    {
        super(18);
        setMaximumSize(getPreferredSize());
    }

    public void setSearchText(String text)
    {
        searchText = text;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        if (getText().isEmpty())
        {
            g.setColor(Color.gray);
            g.drawString(searchText, getInsets().left, getBaseline(getWidth(), getHeight()));
        }
    }
}
