package solnotra.zpe.core;

import solnotra.zpe.exceptions.PluginSecurityException;
import solnotra.zpe.interfaces.ZPECustomFunction;
import solnotra.zpe.interfaces.ZPELibrary;
import solnotra.zpe.interfaces.ZPESyntaxTranspiler;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The plugin manager class for libraries.
 *
 */
class ZPEPluginManager {
    static Map<String, ZPECustomFunction> IMPORTED_CUSTOM_COMMANDS = null;	//Keeps track of the plugins for later

    static Map<String,ZPELibrary>	IMPORTED_PLUGINS = null;
    static ArrayList<String> loadedPlugins = null;

    /**
     * A missing or unlistable directory is skipped silently. loadedPlugins must already be
     * non-null, which addPlugins ensures.
     */
    static void traverseDirectory(String directory) {
        File dir = new File(directory);
        if (dir.exists()) {
            File[] directoryListing = dir.listFiles();
            if (directoryListing != null) {
                for (File child : directoryListing) {
                    // Only jars named libZPE_*.jar are considered, and the match is
                    // case-sensitive.
                    if(child.getName().startsWith("libZPE_") && child.getName().endsWith(".jar")) {
                        getLibrary(child);
                        // The path is recorded even when getLibrary only logged a failure for this
                        // jar.
                        loadedPlugins.add(child.getAbsolutePath());
                    }
                }
            }
        }
    }

    static String [] addPlugins(){
        if(loadedPlugins == null){
            loadedPlugins = new ArrayList<>();
        }

        // A null map marks its directory as not yet scanned, so each directory is traversed at
        // most once. Later calls only return the paths already recorded.
        boolean loadLibraries = IMPORTED_CUSTOM_COMMANDS == null;
        boolean loadPlugins = IMPORTED_PLUGINS == null;

        // Both maps must exist before any library registers itself
        if (loadLibraries) {
            IMPORTED_CUSTOM_COMMANDS = new HashMap<>();
        }
        if (loadPlugins) {
            IMPORTED_PLUGINS = new HashMap<>();
        }

        // Load libraries from the library import directory
        if (loadLibraries) {
            traverseDirectory(ZPEInstance.LIBRARY_IMPORT_DIRECTORY);
        }

        // Load plugins
        if(loadPlugins){
            traverseDirectory(ZPEInstance.PLUGIN_DIRECTORY);
        }

        // Holds every path recorded across all calls, not only this one.
        String[] output = new String[loadedPlugins.size()];
        int i = 0;
        for(String s : loadedPlugins){
            output[i] = s;
            i++;
        }

        return output;
    }

    /**
     * Simple classloader class for plugins.
     */
    public static class PluginClassLoader extends URLClassLoader {
        String pluginName;

        public PluginClassLoader(URL[] urls, ClassLoader parent, String name) {
            super(urls, parent);
            pluginName = name;
        }
        
        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // Every class this loader resolves passes this check, including platform classes
            // delegated to the parent. The prefix match also blocks names such as
            // java.io.FileInputStream or java.io.FileWriter. The check only applies while the file
            // sandbox is on.
            if(ZPEInstance.useFileSandbox()) {
                if (name.startsWith("java.io.File") || name.startsWith("java.nio.file.Files") || name.startsWith("solnotra.FileHelperFunctions")) {
                    throw new PluginSecurityException(pluginName, name);
                }
            }
            return super.loadClass(name, resolve);
        }
    }

    /**
     * Gets all the currently added transpilers.
     * @return Returns a list of the transpilers.
     */
    public static ArrayList<String> listTranspilerNames(){
        ArrayList<String> output = new ArrayList<>();

        File dir = new File(ZPEInstance.TRANSPILERS_DIRECTORY);
        if(dir.exists()) {
            File[] directoryListing = dir.listFiles();
            if (directoryListing != null) {
                for (File child : directoryListing) {
                    if(child.toString().endsWith(".jar")) {
                        // Each jar gets its own loader, closed once the name is read. A jar whose
                        // Transpiler class fails to load or construct is logged and skipped.
                        try (PluginClassLoader classLoader = new PluginClassLoader(new URL[]{child.toURI().toURL()}, ZPEPluginManager.class.getClassLoader(), child.getName())) {
                            Class<?> plug = classLoader.loadClass("Transpiler");
                            ZPESyntaxTranspiler lib = (ZPESyntaxTranspiler) plug.getDeclaredConstructor().newInstance();
                            output.add(lib.getLanguageName());
                        } catch (Exception e) {
                            ZPECore.log("Plugin " + child.getName() + " could not be loaded.");
                        }
                    }
                }
            }
        }
        return output;
    }


    /**
     * Gets the transpiler for a language.
     * @param language_name The name of the language.
     * @return The transpiler.
     */
    public static ZPESyntaxTranspiler getTranspiler(String language_name){
        File dir = new File(ZPEInstance.TRANSPILERS_DIRECTORY);
        if(!dir.exists()){
            return null;
        }

        File[] directoryListing = dir.listFiles();
        if (directoryListing == null) {
            return null;
        }

        for (File child : directoryListing) {
            if(child.toString().endsWith(".jar")) {
                PluginClassLoader classLoader = null;
                try {
                    classLoader = new PluginClassLoader(
                            new URL[]{child.toURI().toURL()},
                            ZPEPluginManager.class.getClassLoader(),
                            child.getName()
                    );
                    Class<?> plug = classLoader.loadClass("Transpiler");
                    ZPESyntaxTranspiler lib = (ZPESyntaxTranspiler) plug.getDeclaredConstructor().newInstance();
                    // The first match in listing order is returned, and every jar before it is
                    // instantiated along the way.
                    if(lib.getLanguageName().equals(language_name)){
                        return lib;
                    }
                } catch (Exception e) {
                    ZPECore.log("The transpiler found at " + child + " could not be added.");
                }
                // The loader of a jar not returned keeps no class in use, so its jar is closed.
                try {
                    if (classLoader != null) {
                        classLoader.close();
                    }
                } catch (IOException ignored) {
                }
            }
        }

        return null;
    }
    /**
     * Adds a library.
     * @param child The library file to add.
     */
    public static void getLibrary(File child){
        PluginClassLoader classLoader = null;
        try {
            classLoader = new PluginClassLoader(new URL[]{child.toURI().toURL()}, ZPEPluginManager.class.getClassLoader(), child.getName());

            // The jar must provide a class named Plugin in the default package with a no-argument
            // constructor.
            Class<?> plug = classLoader.loadClass("Plugin");
            Object p = plug.getDeclaredConstructor().newInstance();

            if(p instanceof ZPELibrary) {
                ZPELibrary lib = (ZPELibrary) p;
                // The library's classes stay in use, so its loader is kept open.
                classLoader = null;
                // A later library with the same name, or the same function name, replaces the
                // earlier entry. listFiles gives no fixed order, so which one wins is not fixed.
                IMPORTED_PLUGINS.put(lib.getName(), lib);
                if(lib.getFunctions() != null) {
                    for (String c : lib.getFunctions().keySet()) {
                        IMPORTED_CUSTOM_COMMANDS.put(c, lib.getFunctions().get(c));
                    }
                }
                if(lib.getObjects() != null) {
                    for (String n : lib.getObjects().keySet()) {
                        // This cast is unchecked, so a class that is not a ZPEDataStructure is not
                        // rejected here.
                        ZPEInstance.BUILT_IN_STRUCTURES.put(n, (Class<? extends ZPEDataStructure>) lib.getObjects().get(n));
                    }
                }
            }else{
                ZPECore.log("The plugin " + child.getName() + " is not a valid plugin library");
            }
        } catch (Exception e) {
            ZPECore.log("The plugin " + child.getName() + " is not a valid plugin library");
        }
        // A jar that gave no library keeps no class in use, so its jar is closed.
        try {
            if (classLoader != null) {
                classLoader.close();
            }
        } catch (IOException ignored) {
        }
    }
}
