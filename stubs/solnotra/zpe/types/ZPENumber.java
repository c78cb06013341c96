/*
 * Small stand-in for the maker's ZPE library, written from this project's calls.
 */
package solnotra.zpe.types;

import solnotra.zpe.interfaces.ZPEType;

/**
 * A number; a whole number prints without a fractional part.
 */
public class ZPENumber implements ZPEType
{
    private final double value;

    public ZPENumber(double value)
    {
        this.value = value;
    }

    public double getValue()
    {
        return value;
    }

    @Override
    public String toString()
    {
        if (value == Math.rint(value) && !Double.isInfinite(value) && Math.abs(value) < 1e15)
        {
            return String.valueOf((long) value);
        }
        return String.valueOf(value);
    }
}
