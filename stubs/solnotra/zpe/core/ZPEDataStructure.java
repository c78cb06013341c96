/*
 * Small stand-in for the maker's ZPE library, written from this project's calls.
 */
package solnotra.zpe.core;

import solnotra.zpe.interfaces.ZPEPropertyWrapper;

/**
 * What a plug-in's object class extends. A script creates one by calling the name the plug-in
 * gives it, so the subclass needs a public constructor taking a ZPERuntimeEnvironment, or none.
 */
public class ZPEDataStructure extends ZPEStructure
{
    public ZPEDataStructure(ZPERuntimeEnvironment environment, ZPEPropertyWrapper parent, String name)
    {
        super(environment, parent, name);
    }
}
