/*
 * Small stand-in for the maker's ZPE library, written from this project's calls.
 */
package solnotra.zpe.core;

/**
 * The settings a script runs under; a native method needs a permission level no higher than this
 * environment's.
 */
public class ZPERuntimeEnvironment
{
    private final int permissionLevel;

    public ZPERuntimeEnvironment()
    {
        this(0);
    }

    public ZPERuntimeEnvironment(int permissionLevel)
    {
        this.permissionLevel = permissionLevel;
    }

    public int getPermissionLevel()
    {
        return permissionLevel;
    }
}
