/*
 * Small stand-in for the maker's ZPE library, written from this project's calls.
 */
package solnotra.zpe.interfaces;

/**
 * Something that owns properties and methods, such as the global scope a structure belongs to.
 */
public interface ZPEPropertyWrapper
{
}
