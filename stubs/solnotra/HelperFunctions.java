/*
 * Small stand-in for the maker's helper library, written from this project's calls.
 */
package solnotra;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;

/**
 * Small general helpers: command-line arguments, number parsing, files, platform checks and
 * encryption.
 */
public class HelperFunctions
{
    private static final int IV_LENGTH = 12;

    /**
     * Thrown when an argument such as --flag= names a value but gives none.
     */
    public static class NoArgumentValueProvided extends Exception
    {
        public NoArgumentValueProvided(String message)
        {
            super(message);
        }
    }

    /**
     * Gives $XDG_DATA_HOME/name when XDG_DATA_HOME is set, otherwise the fallback path.
     */
    public static File getAppDataDirectory(String name, String fallback)
    {
        String dataHome = System.getenv("XDG_DATA_HOME");
        if (dataHome != null && !dataHome.isEmpty())
        {
            return new File(dataHome, name);
        }
        return new File(fallback);
    }

    /**
     * Maps each -flag or --flag to the argument after it, or to "" when that is missing or is
     * itself a flag. --flag=value maps --flag to value.
     */
    public static HashMap<String, String> generateArgumentMap(String[] args) throws NoArgumentValueProvided
    {
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < args.length; i++)
        {
            String arg = args[i];
            if (arg.startsWith("--") && arg.contains("="))
            {
                String key = arg.substring(0, arg.indexOf('='));
                String value = arg.substring(arg.indexOf('=') + 1);
                if (value.isEmpty())
                {
                    throw new NoArgumentValueProvided("No value was given for the argument " + key);
                }
                map.put(key, value);
            }
            else if (arg.startsWith("-"))
            {
                boolean hasValue = i + 1 < args.length && !args[i + 1].startsWith("-");
                map.put(arg, hasValue ? args[i + 1] : "");
            }
        }
        return map;
    }

    public static boolean isMac()
    {
        return System.getProperty("os.name", "").toLowerCase().contains("mac");
    }

    /**
     * True when macOS reports the dark appearance; other systems are taken as light.
     */
    public static boolean isDarkMode()
    {
        if (!isMac())
        {
            return false;
        }
        try
        {
            Process p = new ProcessBuilder("defaults", "read", "-g", "AppleInterfaceStyle").start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            return out.trim().equalsIgnoreCase("dark");
        }
        catch (IOException e)
        {
            return false;
        }
    }

    public static void printBlankLines(int n)
    {
        for (int i = 0; i < n; i++)
        {
            System.out.println();
        }
    }

    /**
     * Parses a whole number; text such as "3.0" gives 3 and non-numeric text gives 0.
     */
    public static int stringToInteger(String s)
    {
        return (int) stringToDouble(s);
    }

    /**
     * Parses a number; non-numeric text gives 0.
     */
    public static double stringToDouble(String s)
    {
        try
        {
            return Double.parseDouble(s.trim());
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    public static Properties readProperties(String path) throws IOException
    {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(path))
        {
            properties.load(in);
        }
        return properties;
    }

    /**
     * Opens the address in the default browser.
     *
     * @throws IOException when this system cannot open a browser
     */
    public static void openWebsite(String url) throws URISyntaxException, IOException
    {
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
        {
            throw new IOException("Opening a website is not supported on this system.");
        }
        Desktop.getDesktop().browse(new URI(url));
    }

    /**
     * Reads a text resource from the class path.
     */
    public static String getResource(String path) throws IOException
    {
        try (InputStream in = HelperFunctions.class.getResourceAsStream(path))
        {
            if (in == null)
            {
                throw new IOException("The resource " + path + " was not found.");
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Pads s with spaces, or cuts it, to exactly length characters.
     */
    public static String padString(String s, int length)
    {
        if (s.length() >= length)
        {
            return s.substring(0, length);
        }
        return s + " ".repeat(length - s.length());
    }

    /**
     * Encrypts the bytes with AES-GCM under the key; the random IV is put in front.
     */
    public static byte[] writeEncryptedObject(byte[] data, String key) throws Exception
    {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(data);
        return ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
    }

    /**
     * Decrypts what writeEncryptedObject wrote and returns the byte[]; a wrong key throws.
     */
    public static Object readEncryptedObject(byte[] data, String key) throws Exception
    {
        byte[] iv = Arrays.copyOf(data, IV_LENGTH);
        return cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws Exception
    {
        // AES needs exactly 16 key bytes here; a non-ASCII password can encode to more.
        byte[] keyBytes = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 16);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
