/*
 * Small stand-in for the maker's UI library, written from this project's calls.
 */
package solnotra.ui;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Holds the dark-mode setting and the current theme, and tells listeners when either changes.
 */
public class BalfLafManager
{
    public static final Color DARK_BACKGROUND = new Color(40, 45, 55);
    public static final Color DARK_FOREGROUND = new Color(230, 230, 230);

    public interface DarkModeListener
    {
        void darkModeChanged(boolean enabled);
    }

    private static final BalfLafManager INSTANCE = new BalfLafManager();

    private final List<DarkModeListener> darkModeListeners = new ArrayList<>();
    private final List<Consumer<UITheme>> themeListeners = new ArrayList<>();
    private boolean darkMode = false;
    private UITheme theme;

    public static BalfLafManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * The listener is also called at once with the current setting, so components made after dark
     * mode was switched on start dark.
     */
    public void addDarkModeListener(DarkModeListener listener)
    {
        darkModeListeners.add(listener);
        listener.darkModeChanged(darkMode);
    }

    public void toggleDarkMode(boolean enabled)
    {
        darkMode = enabled;
        for (DarkModeListener l : new ArrayList<>(darkModeListeners))
        {
            l.darkModeChanged(enabled);
        }
    }

    public boolean isDarkModeEnabled()
    {
        return darkMode;
    }

    public void addThemeListener(Consumer<UITheme> listener)
    {
        themeListeners.add(listener);
    }

    public UITheme getTheme()
    {
        return theme;
    }

    /**
     * A null theme removes the current one; listeners then go back to their own colours.
     */
    public void setTheme(UITheme theme)
    {
        this.theme = theme;
        for (Consumer<UITheme> l : new ArrayList<>(themeListeners))
        {
            l.accept(theme);
        }
    }
}
