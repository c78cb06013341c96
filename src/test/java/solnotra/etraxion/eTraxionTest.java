/*
 * Tests eTraxion's command line, its encrypted-object helpers and its update check. Command-line
 * cases launch a separate JVM through run(), with a temporary directory as user.home, and compare
 * the captured output and exit code. The update check is pointed at local ports through the static
 * UPDATE_PATH field.
 */
package solnotra.etraxion;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solnotra.HelperFunctions;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class eTraxionTest
{
    @TempDir
    Path home;

    /** Runs eTraxion's main in its own JVM (main exits); gives stdout, stderr and the exit code. */
    private String[] run(String... args) throws Exception
    {
        new File(home.toFile(), "jb/etraxion").mkdirs();
        // Uses the same java binary and class path as the test run, runs headless, and sets the
        // temporary directory as home.
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
            "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "solnotra.etraxion.eTraxion"));
        cmd.addAll(List.of(args));
        ProcessBuilder pb = new ProcessBuilder(cmd);
        // Drops XDG_DATA_HOME from the inherited environment, so the child's only location setting
        // is the temporary home.
        pb.environment().remove("XDG_DATA_HOME");
        Process p = pb.start();
        // Reads all of stdout before stderr; waitFor() then supplies the exit code as the third
        // element.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String err = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        return new String[]{out, err, "" + p.waitFor()};
    }

    @Test
    void versionFlags() throws Exception
    {
        String line = "eTraxion version \u001B[36m1.1.3.2001\u001B[0m \"\u001B[3mCotton\u001B[0m\" July 2025 [27-07-2025 @ 16:49:31]";
        String[] r = run("--version");
        // assertEquals on the whole stream means --version prints exactly this line, escape codes
        // included, with no trailing line break.
        assertEquals(line, r[0]);
        assertEquals("0", r[2]);

        r = run("--version", "--verbose");
        // --verbose keeps the same first line and adds labelled lines after it.
        assertTrue(r[0].startsWith(line + System.lineSeparator()));
        assertTrue(r[0].contains("Package version major                  : 1.1"));
        assertTrue(r[0].contains("Package version minor                  : 3"));
        assertTrue(r[0].contains("Package build date/time                : 27-07-2025 @ 16:49:31"));

        r = run("--version", "--json");
        JsonObject json = JsonParser.parseString(r[0]).getAsJsonObject();
        // Gson's JsonObject keeps insertion order, so this also checks the order in which the keys
        // are written.
        assertEquals(List.of("name", "version", "date", "major_version", "minor_version", "build", "build_date", "build_time"),
            new ArrayList<>(json.keySet()));
        assertEquals("Cotton", json.get("name").getAsString());
        assertEquals("1.1.3.2001", json.get("version").getAsString());
        // toString() on a JSON string would include quotes, so this passes only if build is
        // written as a number.
        assertEquals("2001", json.get("build").toString());
        assertEquals("16:49:31", json.get("build_time").getAsString());

        r = run("--x=");
        // An unknown option ends with a non-zero exit code and, on stderr, a stack trace that
        // names the option.
        assertNotEquals("0", r[2]);
        assertTrue(r[1].contains("java.lang.RuntimeException"), r[1]);
        assertTrue(r[1].contains("--x"), r[1]);
    }

    @Test
    void pdbEncryptionNeedsThePassword() throws Exception
    {
        byte[] data = "SQLite format 3 people".getBytes(StandardCharsets.UTF_8);
        byte[] sealed = HelperFunctions.writeEncryptedObject(data, HelperFunctions.padString("secret", 16));
        assertArrayEquals(data, (byte[]) HelperFunctions.readEncryptedObject(sealed, HelperFunctions.padString("secret", 16)));
        // A key differing only in the case of one letter must fail to decrypt, which shows up as
        // an exception.
        assertThrows(Exception.class, () -> HelperFunctions.readEncryptedObject(sealed, HelperFunctions.padString("secreT", 16)));
    }

    @Test
    void checkForUpdateReadsTheFeed() throws Exception
    {
        int closed;
        try (ServerSocket s = new ServerSocket(0))
        {
            // Binding port 0 lets the OS pick a free port. Closing the socket leaves nothing
            // listening there, so the first check must report no update.
            closed = s.getLocalPort();
        }
        eTraxion.UPDATE_PATH = "http://127.0.0.1:" + closed + "/version";
        assertFalse(eTraxion.checkForUpdate());

        // A one-element array, so the handler lambda reads each case's feed as the loop changes
        // it.
        String[] feed = new String[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/version", ex ->
        {
            byte[] body = feed[0].getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            // Each request is answered with status 200 and the current feed as the body.
            ex.close();
        });
        server.start();
        try
        {
            eTraxion.UPDATE_PATH = "http://127.0.0.1:" + server.getAddress().getPort() + "/version";
            // Against eTraxion's own 1.1.3 build 2001: minor and build versions newer, the same, an older build.
            for (String[] c : new String[][]{{"4", "2050", "true"}, {"3", "2002", "true"}, {"3", "2001", "false"}, {"3", "2", "false"}})
            {
                feed[0] = "{\"number\": \"1.1." + c[0] + "." + c[1] + "\", \"major_version\": \"1.1\", \"minor_version\": \""
                    + c[0] + "\", \"build_version\": \"" + c[1] + "\", \"name\": \"Cotton\"}";
                // The feed is passed as the failure message, so a failing case shows its JSON.
                assertEquals(Boolean.parseBoolean(c[2]), eTraxion.checkForUpdate(), feed[0]);
            }
        }
        finally
        {
            server.stop(0);
        }
    }
}
