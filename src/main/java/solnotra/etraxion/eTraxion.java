/*
 * Starts the application. It creates the per-user data directory, parses the arguments into a map,
 * and then picks a mode from the first argument alone. "-r" opens the report builder window, "-z"
 * starts the editor, and "--version" prints version details and exits. With no arguments it shows
 * a splash screen and then the start screen, and any other first argument opens nothing. Version
 * text is built from the constants here plus the build number, date and time in
 * eTraxionBuildInformation, while checkForUpdate compares these against JSON fetched from
 * UPDATE_PATH.
 */
package solnotra.etraxion;

import solnotra.HelperFunctions;
import solnotra.etraxion.reporting.ReportBuilderMain;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.ui.windows.BalfSplashScreen;
import solnotra.zpe.core.ZPEHelperFunctions;
import solnotra.zpe.editor.ZPEEditor;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEMap;
import solnotra.zpe.types.ZPENumber;
import solnotra.zpe.types.ZPEString;

import java.awt.Color;
import java.awt.Image;
import java.awt.Taskbar;
import java.awt.Toolkit;
import java.io.File;
import java.util.HashMap;
import java.util.Objects;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

public class eTraxion
{
    /**
     * checkForUpdate parses the major part as a double and the minor part as an int. The major
     * part must therefore stay a decimal number and the minor part a whole number.
     */
    public static final String VERSION_NUMBER_MAJOR = "1.1";
    public static final String VERSION_NUMBER_MINOR = "3";
    public static final String VERSION_NAME = "Cotton";
    public static final String VERSION_DATE = "July 2025";


    public static ImageIcon standardIcon;
    public static ImageIcon macIcon;
    /**
     * Resolved once, when the class loads, by the helper, which is also given a folder under the
     * user's home. The trailing slash lets file names be appended directly.
     */
    public static final String INSTALL_PATH = solnotra.HelperFunctions.getAppDataDirectory("robinhale/etraxion", System.getProperty("user.home") + "/jb/etraxion/").getAbsolutePath() + "/";

    /**
     * requireNonNull makes a missing icon resource fail with NullPointerException during class
     * loading, before main runs, rather than later when the icon is first used.
     */
    static
    {
        standardIcon = new  ImageIcon(Objects.requireNonNull(eTraxion.class.getResource("/files/etraxion_mini_shadow.png")));
        macIcon = new  ImageIcon(Objects.requireNonNull(eTraxion.class.getResource("/files/etraxion_logo_macos.png")));
    }

    public static void main(String[] args)
    {
        // Creates INSTALL_PATH along with any missing parent folders. A failed mkdirs prints
        // nothing, and startup goes on regardless.
        File f = new File(INSTALL_PATH);
        if (!f.exists())
        {
            boolean r = f.mkdirs();
            if (r)
            {
                System.out.println("Created " + INSTALL_PATH);
            }
        }

        HashMap<String, String> argv;
        try
        {
            // Parsed before the mode is chosen so that flags such as --json and --verbose can be
            // looked up by key. The helper's NoArgumentValueProvided is rethrown as a
            // RuntimeException with the same message, which ends startup.
            argv = solnotra.HelperFunctions.generateArgumentMap(args);
        }
        catch (solnotra.HelperFunctions.NoArgumentValueProvided e)
        {
            throw new RuntimeException(e.getMessage());
        }

        if (args.length > 0)
        {
            if (args[0].equals("-r"))
            {
                System.out.println("Welcome to Robin Hale's eTraxion application.");
                //Let's call on our swing gui
                SwingUtilities.invokeLater(() ->
                {
                    //Name shown in the macOS application menu
                    System.setProperty("com.apple.mrj.application.apple.menu.about.name", "eTraxion Tracking & Reporting");
                    int rounding = 20;
                    if (!solnotra.HelperFunctions.isMac())
                    {
                        rounding = 20;
                    }

                    // Built inside invokeLater, so the window is created on the Swing event
                    // dispatch thread.
                    ReportBuilderMain app = new ReportBuilderMain(rounding);
                    app.setVisible(true);
                });
            }
            else if(args[0].equals("-z"))
            {
                SwingUtilities.invokeLater(ZPEEditor::StartEditor);
            }
            else if (args[0].equals("--version"))
            {
                // With --json, the output is a single JSON object in which build is numeric and
                // every other field is a string.
                if (argv.containsKey("--json"))
                {
                    ZenithJSONParser parser = new ZenithJSONParser();
                    ZPEMap props = new ZPEMap();
                    props.put(new ZPEString("name"), new ZPEString(getVersionName()));
                    props.put(new ZPEString("version"), new ZPEString(getVersionNumber()));
                    props.put(new ZPEString("date"), new ZPEString(getVersionDate()));
                    props.put(new ZPEString("major_version"), new ZPEString(VERSION_NUMBER_MAJOR));
                    props.put(new ZPEString("minor_version"), new ZPEString(VERSION_NUMBER_MINOR));
                    props.put(new ZPEString("build"), new ZPENumber(getBuildVersion()));
                    props.put(new ZPEString("build_date"), new ZPEString(getBuildDate()));
                    props.put(new ZPEString("build_time"), new ZPEString(getBuildTime()));

                    System.out.println(parser.jsonEncode(props));
                    System.exit(0);
                }
                else
                {
                    // Printed without a newline; with --verbose, the helper's blank lines separate
                    // this summary from the detail block.
                    System.out.print("eTraxion version " + ZPEHelperFunctions.setConsoleEffectToCyan(getVersionNumber()) + " \"" + ZPEHelperFunctions.setConsoleEffectToItalic(getVersionName()) + "\" " + getVersionDate() + " [" + getBuildDate() + " @ " + getBuildTime() + "]");
                    if (argv.containsKey("--verbose"))
                    {
                        solnotra.HelperFunctions.printBlankLines(2);
                        System.out.println("Package version major                  : " + VERSION_NUMBER_MAJOR);
                        System.out.println("Package version minor                  : " + VERSION_NUMBER_MINOR);
                        System.out.println("Package build version                  : " + getBuildVersion());
                        System.out.println("Package build date/time                : " + getBuildDate() + " @ " + getBuildTime());
                        System.out.println("Runtime version name                   : " + VERSION_NAME);
                        System.out.println("Runtime date                           : " + VERSION_DATE);
                        System.out.println("Zenith Parsing Engine version          : 1.5");
                    }
                    // Both version branches exit with status 0, so no window is ever opened.
                    System.exit(0);
                }
            }
        }
        else
        {
            //Back to our UI
            ImageIcon icon = null;
            // The platform check decides which icon the splash screen receives; the about-menu
            // property is set only on macOS.
            if(solnotra.HelperFunctions.isMac())
            {
                System.setProperty("com.apple.mrj.application.apple.menu.about.name", "eTraxion");
                icon = macIcon;
            }
            else
            {
                icon = standardIcon;
            }

            // showFor is called with 1000 before the start screen is queued on the event dispatch
            // thread below.
            new BalfSplashScreen("eTraxion", "eTraxion", "Copyright Robin Hale 2025", "Loading eTraxion", new ImageIcon(Objects.requireNonNull(eTraxion.class.getResource("/files/etraxion_logo_white.png"))), new Color(40,75,99), icon).showFor(1000);

            SwingUtilities.invokeLater(() ->
            {
                StartScreen app = new StartScreen();
                app.setTitle("eTraxion");
                app.setVisible(true);
            });
        }
    }

    /**
     * Returns the full version number
     *
     * @return eTraxion version number
     */
    public static String getVersionNumber()
    {
        // For example, major "1.1", minor "3" and build "2001" give "1.1.3.2001".
        return VERSION_NUMBER_MAJOR + "." + VERSION_NUMBER_MINOR + "." + getBuildVersion();
    }

    public static int getBuildVersion()
    {
        // Converts the build string to an int, and checkForUpdate compares against this value.
        return solnotra.HelperFunctions.stringToInteger(eTraxionBuildInformation.build);
    }

    public static String getBuildDate()
    {
        return eTraxionBuildInformation.date;
    }

    public static String getBuildTime()
    {
        return eTraxionBuildInformation.time;
    }

    public static String getVersionName()
    {
        return VERSION_NAME;
    }

    public static String getVersionDate()
    {
        return VERSION_DATE;
    }

    public static void setToolbar()
    {
        try
        {
            // Does nothing where Taskbar is unsupported. On a Mac the macOS icon is used, and
            // otherwise the standard one. Any exception, such as UnsupportedOperationException
            // from a platform that rejects setIconImage, is swallowed.
            if (Taskbar.isTaskbarSupported())
            {
                Toolkit.getDefaultToolkit();
                final Taskbar taskbar = Taskbar.getTaskbar();

                if (solnotra.HelperFunctions.isMac())
                {
                    Image image = macIcon.getImage();
                    taskbar.setIconImage(image);
                }
                else
                {
                    Image image = standardIcon.getImage();
                    taskbar.setIconImage(image);
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * checkForUpdate reads the number, major_version, minor_version, build_version and name fields
     * from this response.
     */
    static String UPDATE_PATH = "https://www.robinhale.example/projects/education/etraxion/version.php?verbose=true";

    /**
     * Cached values from the last response that contained "number". They start empty and keep
     * their old values if a later response lacks that key.
     */
    private static String updateVersionNumber = "";
    private static String updateVersionNumberMajor = "";
    private static String updateVersionNumberMinor = "";
    private static String updateVersionNumberBuild = "";
    private static String updateVersionName = "";

    /**
     * Checks for updates.
     * This will go out to the URL eTraxion::UPDATE_PATH and retrieves a JSON file containing the new version details.
     *
     * @return True if update is available.
     */
    public static boolean checkForUpdate()
    {
        try
        {
            // Any exception during the fetch or the field reads below is caught at the end and
            // reported as no update.
            ZPEType out = ZPEHelperFunctions.urlToJson(UPDATE_PATH);
            //If this is set, then clearly we have a proper object we can work with
            if (!(out instanceof ZPEMap))
            {
                return false;
            }

            // Only a response with "number" refreshes the cached fields, but the comparison below
            // still runs on whatever the fields currently hold.
            if (((ZPEMap) out).containsKey(new ZPEString("number")))
            {
                ZPEMap results = (ZPEMap) out;

                updateVersionNumber = results.get(new ZPEString("number")).toString();
                updateVersionNumberMajor = results.get(new ZPEString("major_version")).toString();
                updateVersionNumberMinor = results.get(new ZPEString("minor_version")).toString();
                updateVersionNumberBuild = results.get(new ZPEString("build_version")).toString();
                updateVersionName = results.get(new ZPEString("name")).toString();
            }

            double newMajorVersion = solnotra.HelperFunctions.stringToDouble(updateVersionNumberMajor);
            int newMinorVersion = solnotra.HelperFunctions.stringToInteger(updateVersionNumberMinor);
            int newBuildVersion = solnotra.HelperFunctions.stringToInteger(updateVersionNumberBuild);

            double currentMajorVersion = solnotra.HelperFunctions.stringToDouble(VERSION_NUMBER_MAJOR);
            int currentMinorVersion = solnotra.HelperFunctions.stringToInteger(VERSION_NUMBER_MINOR);
            int currentBuildVersion = getBuildVersion();

            //If we have a new major, minor or build version
            if (newMajorVersion > currentMajorVersion || ((newMajorVersion == currentMajorVersion) && newMinorVersion > currentMinorVersion) || ((newMajorVersion == currentMajorVersion) && (newMinorVersion == currentMinorVersion) && (newBuildVersion > currentBuildVersion)))
            {
                return true;
            }

            return false;
        }
        catch (Exception e)
        {
            return false;
        }
    }
}
