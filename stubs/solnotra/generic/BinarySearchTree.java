/*
 * Small stand-in for the maker's generic collections library, written from this project's calls.
 */
package solnotra.generic;

import java.util.TreeMap;

/**
 * An ordered map from keys to values.
 */
public class BinarySearchTree<K extends Comparable<K>, V>
{
    private final TreeMap<K, V> entries = new TreeMap<>();

    public void put(K key, V value)
    {
        entries.put(key, value);
    }

    public V get(K key)
    {
        return entries.get(key);
    }

    public boolean containsKey(K key)
    {
        return entries.containsKey(key);
    }
}
