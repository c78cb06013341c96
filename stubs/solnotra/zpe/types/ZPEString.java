/*
 * Small stand-in for the maker's ZPE library, written from this project's calls.
 */
package solnotra.zpe.types;

import solnotra.zpe.interfaces.ZPEType;

public class ZPEString implements ZPEType
{
    private final String value;

    public ZPEString(String value)
    {
        this.value = value;
    }

    @Override
    public String toString()
    {
        return value;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof ZPEString && value.equals(((ZPEString) o).value);
    }

    @Override
    public int hashCode()
    {
        return value.hashCode();
    }
}
