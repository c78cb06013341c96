/*
 * Small stand-in for the maker's ZPE library, written from this project's calls.
 */
package solnotra.zpe.interfaces;

import java.util.Map;

/**
 * A plug-in library: a jar's default-package class Plugin implements this. Either map may be null.
 */
public interface ZPELibrary
{
    String getName();

    Map<String, ZPECustomFunction> getFunctions();

    /**
     * The object classes (ZPEDataStructure subclasses) scripts may create, by name.
     */
    Map<String, Class<?>> getObjects();
}
