/*
 * Small stand-in for the maker's ZPE library, written from this project's calls.
 */
package solnotra.zpe.types;

import solnotra.zpe.interfaces.ZPEType;

import java.util.ArrayList;

/**
 * An ordered list of values.
 */
public class ZPEList extends ArrayList<ZPEType> implements ZPEType
{
}
