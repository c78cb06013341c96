/*
 * Builds library, plug-in and transpiler jars in a temporary home folder, then checks that ZPE
 * macros can call the functions those jars add and that transpilers can be listed and looked up by
 * name. plugin() writes Java source for a one-function library, jar() compiles it and packs its
 * class files, and buildJars() places every jar before the first script runs. The first macro call
 * is where the test expects loading messages on standard error, so only that call runs with
 * standard error captured.
 */
package solnotra.zpe.core;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPELibrary;
import solnotra.zpe.interfaces.ZPEType;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PluginTest
{
    @TempDir
    static Path work;

    /** A default-package Plugin library with one function, name(n) = factor * n; extra goes into its body. */
    private static String plugin(String name, int factor, String extra)
    {
        // The generated function multiplies its argument n by factor: plugin("twice", 2, "") gives
        // a library where twice(21) returns 2 * 21 = 42.
        return "import java.util.Map; import solnotra.zpe.interfaces.*; import solnotra.zpe.core.*;"
                + " public class Plugin implements ZPELibrary { " + extra
                + " public String getName() { return \"" + name + "\"; }"
                + " public Map<String, Class<?>> getObjects() { return null; }"
                + " public Map<String, ZPECustomFunction> getFunctions() {"
                + " return Map.of(\"" + name + "\", new ZPECustomFunction() {"
                + " public String[] getParameterNames() { return new String[]{\"n\"}; }"
                + " public int getRequiredPermissionLevel() { return 0; }"
                + " public ZPEType MainMethod(solnotra.generic.BinarySearchTree<String, ZPEType> p, ZPERuntimeEnvironment e) {"
                + " return new solnotra.zpe.types.ZPENumber(" + factor + " * Double.parseDouble(p.get(\"n\").toString())); } }); } }";
    }

    /** Compiles the default-package class and jars its class files as folder/jarName. */
    private static void jar(String folder, String jarName, String className, String source) throws Exception
    {
        // Each jar gets its own source folder because every library class is named Plugin, so
        // their class files would otherwise overwrite one another.
        Path src = Files.createDirectories(work.resolve(jarName)).resolve(className + ".java");
        Files.writeString(src, source);
        // Compiles against the folder or jar that holds ZPELibrary, so the generated source can
        // resolve the solnotra.zpe types.
        Path classes = Path.of(ZPELibrary.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // The compiler returns 0 on success; the null streams leave its input and output on the
        // standard streams.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", classes.toString(), src.toString()));
        Files.createDirectories(Path.of(folder));
        // The jar path is folder and jarName joined with no separator, so folder is expected to
        // end with one.
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(folder + jarName));
             Stream<Path> files = Files.list(src.getParent()))
        {
            // Packs only the class files, including the anonymous ZPECustomFunction class, at the
            // jar root, which suits default-package classes; the source file is left out.
            for (Path f : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator)
            {
                out.putNextEntry(new JarEntry(f.getFileName().toString()));
                out.write(Files.readAllBytes(f));
            }
        }
    }

    /** The jars must be in place before the first script of this JVM loads the plug-ins. */
    @BeforeAll
    static void buildJars() throws Exception
    {
        // ZPEInstance (not loaded yet) takes its folders from user.home, so the jars stay in the temporary folder.
        System.setProperty("user.home", work.toString());
        jar(ZPEInstance.LIBRARY_IMPORT_DIRECTORY, "libZPE_twice.jar", "Plugin", plugin("twice", 2, ""));
        // The extra block is an instance initializer that checks a file, so it runs whenever a
        // peek Plugin object is created.
        jar(ZPEInstance.LIBRARY_IMPORT_DIRECTORY, "libZPE_peek.jar", "Plugin",
                plugin("peek", 5, "{ new java.io.File(\"x\").exists(); }"));
        jar(ZPEInstance.PLUGIN_DIRECTORY, "libZPE_thrice.jar", "Plugin", plugin("thrice", 3, ""));
        jar(ZPEInstance.TRANSPILERS_DIRECTORY, "toy.jar", "Transpiler", "public class Transpiler implements"
                + " solnotra.zpe.interfaces.ZPESyntaxTranspiler { public String getLanguageName() { return \"Toy\"; } }");
    }

    private static ZPEType macro(String code) throws ZPERuntimeException
    {
        return ZPEKit.interpret(new ZPERuntimeEnvironment(), code, new ZPEType[]{}, false, new HashMap<>(), false);
    }

    @Test
    void macrosCallPluginFunctionsAndTheSandboxRefusesFileUse() throws Exception
    {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try
        {
            assertEquals("42", macro("twice(21)").toString());
        }
        finally
        {
            System.setErr(err);
        }
        // The library from PLUGIN_DIRECTORY is callable too: 3 * 9 = 27.
        assertEquals("27", macro("thrice(9)").toString());
        // Checked after standard error is restored; the captured log must name the peek jar.
        assertTrue(log.toString().contains("libZPE_peek.jar"), log.toString());
        // Calling the peek function must fail with a ZPERuntimeException.
        assertThrows(ZPERuntimeException.class, () -> macro("peek(1)"));
    }

    @Test
    void transpilersAreListedAndFound()
    {
        // Toy is the only transpiler jar built, so the list must hold exactly that name.
        assertEquals(java.util.List.of("Toy"), ZPEPluginManager.listTranspilerNames());
        assertEquals("Toy", ZPEPluginManager.getTranspiler("Toy").getLanguageName());
        // A name that no transpiler reports gives null.
        assertNull(ZPEPluginManager.getTranspiler("Other"));
    }
}
