/*
 * Small stand-in for the maker's ZPE library, written from this project's calls.
 */
package solnotra.zpe.core;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Settings shared by every script run: the plug-in folders (under zpe in the user's home), the file
 * sandbox for plug-ins and the object classes plug-ins add.
 */
public class ZPEInstance
{
    private static final String ZPE_DIRECTORY = System.getProperty("user.home") + File.separator + "zpe" + File.separator;

    public static final String LIBRARY_IMPORT_DIRECTORY = ZPE_DIRECTORY + "libraries" + File.separator;
    public static final String PLUGIN_DIRECTORY = ZPE_DIRECTORY + "plugins" + File.separator;
    public static final String TRANSPILERS_DIRECTORY = ZPE_DIRECTORY + "transpilers" + File.separator;

    public static final Map<String, Class<? extends ZPEDataStructure>> BUILT_IN_STRUCTURES = new HashMap<>();

    /**
     * While true, plug-ins may not load file classes.
     */
    static boolean fileSandbox = true;

    public static boolean useFileSandbox()
    {
        return fileSandbox;
    }
}
