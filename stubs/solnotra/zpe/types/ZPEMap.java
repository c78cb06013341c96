/*
 * Small stand-in for the maker's ZPE library, written from this project's calls.
 */
package solnotra.zpe.types;

import solnotra.zpe.interfaces.ZPEType;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * A map that keeps its keys in insertion order; iterating it yields the keys.
 */
public class ZPEMap implements ZPEType, Iterable<ZPEType>
{
    private final LinkedHashMap<ZPEType, ZPEType> entries = new LinkedHashMap<>();

    public void put(ZPEType key, ZPEType value)
    {
        entries.put(key, value);
    }

    public ZPEType get(ZPEType key)
    {
        return entries.get(key);
    }

    public boolean containsKey(ZPEType key)
    {
        return entries.containsKey(key);
    }

    public int size()
    {
        return entries.size();
    }

    public Set<ZPEType> keySet()
    {
        return entries.keySet();
    }

    @Override
    public Iterator<ZPEType> iterator()
    {
        return entries.keySet().iterator();
    }
}
