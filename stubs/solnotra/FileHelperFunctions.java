/*
 * Small stand-in for the maker's helper library, written from this project's calls.
 */
package solnotra;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Reads and writes whole files.
 */
public class FileHelperFunctions
{
    public static String readFileAsString(String path) throws IOException
    {
        return readFileAsString(path, "utf-8");
    }

    public static String readFileAsString(String path, String charset) throws IOException
    {
        return new String(readFile(path), Charset.forName(charset));
    }

    public static void writeFile(String path, String content, boolean append) throws IOException
    {
        try (Writer writer = new FileWriter(path, StandardCharsets.UTF_8, append))
        {
            writer.write(content);
        }
    }

    public static byte[] readFile(String path) throws IOException
    {
        return Files.readAllBytes(Path.of(path));
    }

    public static void writeByteFile(String path, byte[] content) throws IOException
    {
        Files.write(Path.of(path), content);
    }
}
