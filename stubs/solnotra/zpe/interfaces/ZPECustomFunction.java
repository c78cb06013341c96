/*
 * Small stand-in for the maker's ZPE library, written from this project's calls.
 */
package solnotra.zpe.interfaces;

import solnotra.generic.BinarySearchTree;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.exceptions.ExitHalt;
import solnotra.zpe.exceptions.IncorrectDataTypeException;
import solnotra.zpe.exceptions.ZPERuntimeException;

/**
 * A global function a plug-in library adds. Scripts call it like a native method: the arguments
 * arrive in params under the names getParameterNames gives, in order.
 */
public interface ZPECustomFunction
{
    String[] getParameterNames();

    ZPEType MainMethod(BinarySearchTree<String, ZPEType> params, ZPERuntimeEnvironment environment) throws ZPERuntimeException, ExitHalt, IncorrectDataTypeException;

    int getRequiredPermissionLevel();
}
