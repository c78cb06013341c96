/*
 * Small stand-in for the maker's helper library, written from this project's calls.
 */
package solnotra;

import java.awt.Desktop;

/**
 * Hooks into the macOS application menu.
 */
public class macOS
{
    /**
     * Runs the action from the application menu's About entry, where the system has one.
     */
    public static void addAboutDialog(Runnable action)
    {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.APP_ABOUT))
        {
            Desktop.getDesktop().setAboutHandler(e -> action.run());
        }
    }
}
