/*
 * Small stand-in for the maker's ZPE library, written from this project's calls.
 */
package solnotra.zpe.interfaces;

/**
 * A transpiler plug-in: a jar's default-package class Transpiler implements this.
 */
public interface ZPESyntaxTranspiler
{
    String getLanguageName();
}
