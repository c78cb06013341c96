/*
 * Small stand-in for the maker's ZPE library, written from this project's calls.
 */
package solnotra.zpe.types;

import solnotra.zpe.interfaces.ZPEType;

public class ZPEBoolean implements ZPEType
{
    private final boolean value;

    public ZPEBoolean(boolean value)
    {
        this.value = value;
    }

    public boolean getValue()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return String.valueOf(value);
    }
}
