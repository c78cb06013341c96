/*
 * Small stand-in for the maker's ZPE library, written from this project's calls.
 */
package solnotra.zpe.exceptions;

/**
 * Thrown when a plug-in asks for a class the sandbox forbids.
 */
public class PluginSecurityException extends SecurityException
{
    public PluginSecurityException(String pluginName, String className)
    {
        super("The plugin " + pluginName + " may not use " + className);
    }
}
