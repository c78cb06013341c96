/*
 * Small stand-in for the maker's ZPE library, written from this project's calls. It hands scripts
 * to Mozilla Rhino, so scripts (macros, calculated columns) are JavaScript here.
 */
package solnotra.zpe.core;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.LambdaFunction;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;
import solnotra.generic.BinarySearchTree;
import solnotra.parsers.json.MalformedJSONException;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPECustomFunction;
import solnotra.zpe.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEBoolean;
import solnotra.zpe.types.ZPEList;
import solnotra.zpe.types.ZPEMap;
import solnotra.zpe.types.ZPENumber;
import solnotra.zpe.types.ZPEString;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs scripts. A ZPEObject appears to a script as an object whose methods are its native methods;
 * numbers, strings, booleans, lists and maps convert both ways, and print(x) writes a line to
 * standard output.
 */
public class ZPEKit
{
    /**
     * The work of a method called from a script, given its arguments under their names.
     */
    private interface Body
    {
        ZPEType run(BinarySearchTree<String, ZPEType> params) throws Exception;
    }

    /**
     * The script object standing for a ZPEObject, so it converts back to the same object.
     */
    private static class ScriptObject extends NativeObject
    {
        final ZPEObject object;

        ScriptObject(ZPEObject object)
        {
            this.object = object;
        }
    }

    public static ZPEPropertyWrapper getGlobalFunction(ZPERuntimeEnvironment environment)
    {
        return new ZPEObject("global");
    }

    public static ZPEType jsonDecode(String json, boolean flag) throws MalformedJSONException
    {
        return new ZenithJSONParser().jsonDecode(json, flag);
    }

    /**
     * Runs code with each of vars bound by its name and args as the list "args", after loading the
     * plug-ins: each plug-in function is a global function, and each plug-in object class is made
     * by calling its name. The two flags are not used here. Returns the code's last value.
     */
    public static ZPEType interpret(ZPERuntimeEnvironment environment, String code, ZPEType[] args, boolean flag1, Map<String, ZPEType> vars, boolean flag2) throws ZPERuntimeException
    {
        ZPEPluginManager.addPlugins();
        Map<String, ZPEType> all = new HashMap<>(vars);
        ZPEList argList = new ZPEList();
        argList.addAll(Arrays.asList(args));
        all.put("args", argList);
        return run(environment, code, all, true);
    }

    /**
     * Evaluates an expression, with each of vars (which may be null) bound by its name.
     */
    public static ZPEType runCode(ZPERuntimeEnvironment environment, String expression, Map<String, ZPEType> vars) throws ZPERuntimeException
    {
        return run(environment, expression, vars, false);
    }

    private static ZPEType run(ZPERuntimeEnvironment environment, String code, Map<String, ZPEType> vars, boolean plugins) throws ZPERuntimeException
    {
        try (Context cx = Context.enter())
        {
            cx.setLanguageVersion(Context.VERSION_ES6);
            cx.setInterpretedMode(true);
            ScriptableObject scope = cx.initSafeStandardObjects();
            scope.put("print", scope, new LambdaFunction(scope, "print", 1, (c, s, self, a) ->
            {
                System.out.println(a.length > 0 ? Context.toString(a[0]) : "");
                return Undefined.instance;
            }));
            if (vars != null)
            {
                for (Map.Entry<String, ZPEType> v : vars.entrySet())
                {
                    scope.put(v.getKey(), scope, toScript(cx, scope, environment, v.getValue()));
                }
            }
            if (plugins)
            {
                for (Map.Entry<String, ZPECustomFunction> f : ZPEPluginManager.IMPORTED_CUSTOM_COMMANDS.entrySet())
                {
                    ZPECustomFunction fn = f.getValue();
                    scope.put(f.getKey(), scope, function(scope, environment, f.getKey(), fn.getParameterNames(), fn.getRequiredPermissionLevel(), p -> fn.MainMethod(p, environment)));
                }
                for (Map.Entry<String, Class<? extends ZPEDataStructure>> d : ZPEInstance.BUILT_IN_STRUCTURES.entrySet())
                {
                    Class<? extends ZPEDataStructure> type = d.getValue();
                    scope.put(d.getKey(), scope, function(scope, environment, d.getKey(), new String[0], 0, p -> create(type, environment)));
                }
            }
            return toZPE(cx.evaluateString(scope, code, "script", 1, null));
        }
        catch (RhinoException e)
        {
            throw new ZPERuntimeException(e.getMessage());
        }
    }

    private static ZPEDataStructure create(Class<? extends ZPEDataStructure> type, ZPERuntimeEnvironment environment) throws Exception
    {
        try
        {
            return type.getConstructor(ZPERuntimeEnvironment.class).newInstance(environment);
        }
        catch (NoSuchMethodException e)
        {
            return type.getConstructor().newInstance();
        }
    }

    /**
     * A script function that puts its arguments under names, in order (arguments not given are left
     * out), checks the permission level and runs body.
     */
    private static LambdaFunction function(Scriptable scope, ZPERuntimeEnvironment environment, String name, String[] names, int level, Body body)
    {
        return new LambdaFunction(scope, name, names.length, (cx, s, self, args) ->
        {
            if (level > environment.getPermissionLevel())
            {
                throw Context.reportRuntimeError(name + " needs permission level " + level);
            }
            BinarySearchTree<String, ZPEType> params = new BinarySearchTree<>();
            for (int i = 0; i < names.length && i < args.length; i++)
            {
                if (args[i] != Undefined.instance)
                {
                    params.put(names[i], toZPE(args[i]));
                }
            }
            ZPEType result;
            try
            {
                result = body.run(params);
            }
            catch (Exception e)
            {
                throw Context.reportRuntimeError(name + ": " + e.getMessage());
            }
            return toScript(cx, scope, environment, result);
        });
    }

    private static Object toScript(Context cx, Scriptable scope, ZPERuntimeEnvironment environment, ZPEType value)
    {
        if (value == null)
        {
            return Undefined.instance;
        }
        if (value instanceof ZPENumber n)
        {
            return n.getValue();
        }
        if (value instanceof ZPEBoolean b)
        {
            return b.getValue();
        }
        if (value instanceof ZPEString)
        {
            return value.toString();
        }
        if (value instanceof ZPEList list)
        {
            return cx.newArray(scope, list.stream().map(v -> toScript(cx, scope, environment, v)).toArray());
        }
        if (value instanceof ZPEMap map)
        {
            Scriptable o = cx.newObject(scope);
            for (ZPEType key : map)
            {
                ScriptableObject.putProperty(o, key.toString(), toScript(cx, scope, environment, map.get(key)));
            }
            return o;
        }
        if (value instanceof ZPEObject object)
        {
            ScriptObject o = new ScriptObject(object);
            o.setParentScope(scope);
            o.setPrototype(ScriptableObject.getObjectPrototype(scope));
            for (Map.Entry<String, ZPEObjectNativeMethod> m : object.getNativeMethods().entrySet())
            {
                ZPEObjectNativeMethod method = m.getValue();
                o.put(m.getKey(), o, function(scope, environment, m.getKey(), method.getParameterNames(), method.getRequiredPermissionLevel(), p -> method.MainMethod(p, object)));
            }
            return o;
        }
        return Context.javaToJS(value, scope);
    }

    private static ZPEType toZPE(Object value)
    {
        if (value instanceof ScriptObject o)
        {
            return o.object;
        }
        if (value instanceof Wrapper w)
        {
            value = w.unwrap();
        }
        if (value == null || value instanceof Undefined)
        {
            return null;
        }
        if (value instanceof ZPEType z)
        {
            return z;
        }
        if (value instanceof Boolean b)
        {
            return new ZPEBoolean(b);
        }
        if (value instanceof Number n)
        {
            return new ZPENumber(n.doubleValue());
        }
        if (value instanceof NativeArray array)
        {
            ZPEList list = new ZPEList();
            for (Object item : array)
            {
                list.add(toZPE(item));
            }
            return list;
        }
        if (value instanceof NativeObject object)
        {
            ZPEMap map = new ZPEMap();
            for (Map.Entry<Object, Object> e : object.entrySet())
            {
                map.put(new ZPEString(e.getKey().toString()), toZPE(e.getValue()));
            }
            return map;
        }
        return new ZPEString(Context.toString(value));
    }
}
