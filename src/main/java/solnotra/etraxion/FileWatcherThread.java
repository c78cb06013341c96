package solnotra.etraxion;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;

/**
 * Watches a folder and prints a line whenever the given file in it is created or changed on
 * disk. It is a daemon thread, so it never keeps the program running.
 */
public class FileWatcherThread extends Thread
{
    private final Path dir;
    private final Path fileName;
    private final String file;

    public FileWatcherThread(Path dir, String file)
    {
        this.dir = dir;
        this.file = file;
        // Only the last name element is kept, because watch events name the file relative to the
        // watched folder. A full path would never equal event.context().
        this.fileName = Paths.get(file).getFileName();
        setDaemon(true);
    }

    @Override
    public void run()
    {
        try (WatchService watcher = dir.getFileSystem().newWatchService())
        {
            // Deletions are not registered, so removing the file prints nothing.
            dir.register(watcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY);
            while (true)
            {
                WatchKey key = watcher.take();
                for (WatchEvent<?> event : key.pollEvents())
                {
                    if (fileName.equals(event.context()))
                    {
                        System.out.println("File changed on disk: " + file);
                    }
                }
                // Without a reset the key stops queueing events after the first batch, and later
                // changes would go unnoticed.
                key.reset();
            }
        }
        catch (IOException e)
        {
            System.out.println("Could not watch " + file + ": " + e.getMessage());
        }
        catch (InterruptedException e)
        {
            // The thread ends when interrupted.
        }
    }
}
