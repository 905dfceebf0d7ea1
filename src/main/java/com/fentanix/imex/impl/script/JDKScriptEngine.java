/*
 * Runs scripts through javax.script, reaching that API only by reflection, so this class imports
 * none of it. The constructor creates a ScriptEngineManager and looks up an engine by name.
 * execute evaluates the script text on that engine and then invokes one named function with the
 * list's elements as arguments. The engine is held in a field that getEngine and setEngine read
 * and replace.
 */
package com.fentanix.imex.impl.script;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

/**
 * Wrapper class to execute scripts using the javax.script library
 */
public class JDKScriptEngine extends AbstractScriptEngine
{

    private Class clazz;
    private Object instance;
    private Object engine;

    public JDKScriptEngine(String engineName)
    {
        // Get the portion of the language name after the dash.
        String nEngineName = engineName.substring(engineName.indexOf('-') + 1);

        try
        {
            clazz = Class.forName("javax.script.ScriptEngineManager");
            instance = clazz.newInstance();
            Class[] args = new Class[] { String.class };
            Method method = clazz.getMethod("getEngineByName", args);
            engine = method.invoke(instance, new String[] { nEngineName });
        }
        catch (Exception e)
        {
            // Any reflective failure, such as the manager class being absent from the runtime,
            // becomes SCRIPT_LOAD_INVOKE_ERROR.
            throw new EngineRuntimeException(e, ExceptionCode.SCRIPT_LOAD_INVOKE_ERROR, null);
        }
    }

    public Object execute(String scriptText, String scriptMethod, List parameters)
    {
        if (parameters == null || parameters.size() == 0)
        {
            throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER, new Object[] { "script function parameters", "null or empty" });
        }

        Object obj = null;
        try
        {
            Class[] args = new Class[] { String.class };
            // eval(String) is looked up on the engine's runtime class. The same engine is reused,
            // so functions defined by the script remain in its state for the invokeFunction call
            // below.
            Method evalMethod = engine.getClass().getMethod("eval", args);
            evalMethod.invoke(engine, new String[] { scriptText });

            args = new Class[] { String.class, Object[].class };
            // invokeFunction is a varargs method, so reflection sees it as taking a String and an
            // Object[].
            Method invokeMethod = engine.getClass().getMethod("invokeFunction", args);
            Iterator it = parameters.iterator();
            Object[] params = new Object[parameters.size()];
            int i = 0;
            while (it.hasNext())
            {
                params[i] = it.next();
                i++;
            }
            // params is placed inside the outer Object[], so it reaches invokeFunction as the
            // single varargs array rather than being spread.
            obj = invokeMethod.invoke(engine, new Object[] { scriptMethod, params });
        }
        catch (Exception e)
        {
            // Reflective failures, including script errors that arrive wrapped in
            // InvocationTargetException, all become SCRIPT_ERROR.
            throw new EngineRuntimeException(e, ExceptionCode.SCRIPT_ERROR, null);
        }
        return obj;
    }

    public void verify(String scriptText, String[] scriptMethods)
    {
        // This engine offers no verification; every call throws.
        throw new EngineRuntimeException(ExceptionCode.E_METHOD_NOT_IMPLEMENTED, null);
    }
    public Object getEngine()
    {
        return engine;
    }
    public void setEngine(Object engine)
    {
        this.engine = engine;
    }

}
