/*
 * Small stand-in for the maker's ZPE library, written from this project's calls.
 */
package solnotra.zpe.core;

import solnotra.zpe.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.interfaces.ZPEType;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A script object: an id and the native methods a script may call on it.
 */
public class ZPEObject implements ZPEType, ZPEPropertyWrapper
{
    private final Map<String, ZPEObjectNativeMethod> nativeMethods = new LinkedHashMap<>();
    private String id;

    public ZPEObject(String id)
    {
        this.id = id;
    }

    protected void setId(String id)
    {
        this.id = id;
    }

    public String getId()
    {
        return id;
    }

    protected void addNativeMethod(String name, ZPEObjectNativeMethod method)
    {
        nativeMethods.put(name, method);
    }

    public Map<String, ZPEObjectNativeMethod> getNativeMethods()
    {
        return nativeMethods;
    }
}
