/*
 * Small stand-in for the maker's helper library, written from this project's calls.
 */
package solnotra;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A list of recently used files, newest first, kept in a properties file.
 */
public class RecentFilesManager
{
    private static final int MAX_FILES = 10;

    private final String storeFile;
    private final String appName;
    private final List<String> files = new ArrayList<>();

    public RecentFilesManager(String storeFile, String appName)
    {
        this.storeFile = storeFile;
        this.appName = appName;
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(storeFile))
        {
            properties.load(in);
        }
        catch (IOException e)
        {
            // No list saved yet.
        }
        for (int i = 0; properties.containsKey("recent." + i); i++)
        {
            files.add(properties.getProperty("recent." + i));
        }
    }

    /**
     * Puts the file at the top of the list, removing any earlier entry for it, and saves the list.
     */
    public void addRecentFile(String path)
    {
        files.remove(path);
        files.add(0, path);
        while (files.size() > MAX_FILES)
        {
            files.remove(files.size() - 1);
        }

        Properties properties = new Properties();
        for (int i = 0; i < files.size(); i++)
        {
            properties.setProperty("recent." + i, files.get(i));
        }
        try (OutputStream out = new FileOutputStream(storeFile))
        {
            properties.store(out, "Recent files of " + appName);
        }
        catch (IOException e)
        {
            System.err.println("Could not save the recent files list: " + e.getMessage());
        }
    }

    public List<String> getRecentFiles()
    {
        return new ArrayList<>(files);
    }
}
