/*
 * Small stand-in for the maker's ZPE library, written from this project's calls.
 */
package solnotra.zpe.core;

/**
 * Build details of the scripting engine and its log.
 */
public class ZPECore
{
    private static final int BUILD_VERSION = 1;
    private static final String BUILD_DATE = "27-07-2025";
    private static final String BUILD_TIME = "12:00:00";

    public static int getBuildVersion()
    {
        return BUILD_VERSION;
    }

    public static String getBuildDate()
    {
        return BUILD_DATE;
    }

    public static String getBuildTime()
    {
        return BUILD_TIME;
    }

    /**
     * Writes the message to standard error.
     */
    public static void log(String message)
    {
        System.err.println(message);
    }
}
