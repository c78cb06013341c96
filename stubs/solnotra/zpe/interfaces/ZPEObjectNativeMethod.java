/*
 * Small stand-in for the maker's ZPE library, written from this project's calls.
 */
package solnotra.zpe.interfaces;

import solnotra.generic.BinarySearchTree;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.exceptions.ExitHalt;
import solnotra.zpe.exceptions.IncorrectDataTypeException;
import solnotra.zpe.exceptions.ZPERuntimeException;

/**
 * A method of a ZPE object written in Java. The arguments arrive in params under the names
 * getParameterNames gives, in order.
 */
public interface ZPEObjectNativeMethod
{
    String[] getParameterNames();

    String[] getParameterTypes();

    ZPEType MainMethod(BinarySearchTree<String, ZPEType> params, ZPEObject self) throws ZPERuntimeException, ExitHalt, IncorrectDataTypeException;

    int getRequiredPermissionLevel();

    String getName();
}
