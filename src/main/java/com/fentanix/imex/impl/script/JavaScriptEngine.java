/*
 * Runs JavaScript directly with Mozilla Rhino. Both methods enter a Rhino Context, switch it to
 * interpreted mode, evaluate the whole script into a new ImporterTopLevel scope and exit the
 * context in finally. execute looks up one named function and calls it with the list's elements.
 * verify only checks that every named function exists, calling none of them. Script compile or
 * runtime errors become SCRIPT_ERROR; a name that is not a function becomes SCRIPT_NO_SUCH_METHOD.
 */
package com.fentanix.imex.impl.script;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;

import java.util.Iterator;
import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;

public class JavaScriptEngine extends AbstractScriptEngine
{

	public Object execute(String scriptText, String scriptMethod, List parameters)
	{
		if ( parameters == null || parameters.size() == 0)
		{
			throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER, new Object[] {"script function parameters", "null or empty"});
		}

		// Context.enter binds a context to the current thread; the matching Context.exit in
		// finally has to run on every path so that the thread is released.
		Context context = Context.enter();
		Object obj = null;
		try
		{
			context.setGeneratingDebug(true);
			// Level -1 selects Rhino's interpreter instead of compiling the script to Java
			// bytecode.
			context.setOptimizationLevel(-1);
			context.setGeneratingSource(false);
			// A new top-level scope per call provides the standard objects plus importPackage and
			// importClass, and keeps definitions from one call out of the next.
			Scriptable scope = new ImporterTopLevel(context);

			context.evaluateString(scope, scriptText,"", 1, null);
			// An undefined name yields Scriptable.NOT_FOUND, which also fails the Function test
			// below.
			Object funObj = scope.get(scriptMethod, scope);
			if(!(funObj instanceof Function))
			{
			    throw new EngineRuntimeException(ExceptionCode.SCRIPT_NO_SUCH_METHOD, new Object[] { scriptMethod });
            }
			Object[] params = new Object[parameters.size()];
			Iterator iter = parameters.iterator();
			int idx = 0;
			while ( iter.hasNext() )
			{
				params[idx] = iter.next();
				idx++;
			}
			// scope serves both as the function's parent scope and as its this object.
			obj = ScriptRuntime.call(context, funObj, scope, params, scope);
		}
		catch(JavaScriptException e)
		{
			throw new EngineRuntimeException(e, ExceptionCode.SCRIPT_ERROR, null);
		}
		catch(EvaluatorException ee)
		{
			throw new EngineRuntimeException(ee, ExceptionCode.SCRIPT_ERROR, null);
		}
		finally
		{
			Context.exit();
		}
		return obj;
	}

    public void verify(String scriptText, String[] scriptMethods)
    {
        Context context = Context.enter();
        try
        {
            context.setGeneratingDebug(true); 
            context.setOptimizationLevel(-1);
            context.setGeneratingSource(false);
            Scriptable scope = new ImporterTopLevel(context);
    
            context.evaluateString(scope, scriptText,"", 1, null);
            // The loop stops at the first name that is not a function; an empty array passes once
            // the script has evaluated without error.
            for ( int i = 0; i < scriptMethods.length; i++ )
            {
                Object funObj = scope.get(scriptMethods[i], scope);
                if(!(funObj instanceof Function))
                {
                    throw new EngineRuntimeException(ExceptionCode.SCRIPT_NO_SUCH_METHOD, new Object[] { scriptMethods[i] });
                }
            }
        }
        catch(JavaScriptException e)
        {
            throw new EngineRuntimeException(e, ExceptionCode.SCRIPT_ERROR, null);
        }
        catch(EvaluatorException ee)
        {
            throw new EngineRuntimeException(ee, ExceptionCode.SCRIPT_ERROR, null);
        }
        finally
        {
            Context.exit();
        }
    }

}
