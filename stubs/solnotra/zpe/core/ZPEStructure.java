/*
 * Small stand-in for the maker's ZPE library, written from this project's calls.
 */
package solnotra.zpe.core;

import solnotra.zpe.interfaces.ZPEPropertyWrapper;

/**
 * A named object that belongs to a parent scope and runs in an environment.
 */
public class ZPEStructure extends ZPEObject
{
    public ZPEStructure(ZPERuntimeEnvironment environment, ZPEPropertyWrapper parent, String name)
    {
        super(name);
    }
}
