/*
 * Small stand-in for the maker's ZPE library, written from this project's calls.
 */
package solnotra.zpe.interfaces;

/**
 * Any value a ZPE script can hold.
 */
public interface ZPEType
{
}
