/*
 * Runs script text through a Bean Scripting Framework engine whose type name and engine class the
 * subclass supplies through getEngineType and getEngineClassName. Both execute and verify register
 * that engine class under the type name, create a new BSFManager, load the engine and evaluate the
 * whole script. execute then calls one named function with the list's elements as arguments. BSF
 * failures are rethrown as EngineRuntimeException with SCRIPT_ERROR.
 */
package com.fentanix.imex.impl.script;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;

import java.util.Iterator;
import java.util.List;

import org.apache.bsf.BSFEngine;
import org.apache.bsf.BSFException;
import org.apache.bsf.BSFManager;

/**
 * Abstract base class for BSF implementations
 */
public abstract class BaseBSFScriptEngine extends AbstractScriptEngine
{

	/*
	 * This implementation will re-register the language engine every time
	 * before loading it and running the script.
	 */
	public Object execute(String scriptText, String scriptMethod, List parameters)
	{
		// An empty list is rejected as well, so a script function that takes no arguments cannot
		// be called through this method.
		if ( parameters == null || parameters.size() == 0)
		{
			throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER, new Object[] {"script function parameters", "null or empty"});
		}
		
		Object obj = null;
		try
		{
    		// Registration runs on every call before loading, so the type name is mapped to this
    		// subclass's engine class each time; the null third argument supplies no file
    		// extensions.
    		BSFManager.registerScriptingEngine(getEngineType(), getEngineClassName(), null);
    		BSFManager manager = new BSFManager();
    		BSFEngine engine = manager.loadScriptingEngine(getEngineType());
    		// Evaluating the whole text first defines its functions, so the later call can find
    		// scriptMethod; the empty string, 1 and 1 are the source name, line and column.
    		engine.exec("",1,1,scriptText);
    		Object[] params = new Object[parameters.size()];
    		Iterator iter = parameters.iterator();
    		int idx = 0;
    		while ( iter.hasNext() )
    		{
    			params[idx] = iter.next();
    			idx++;
    		}
    		// A null target object makes scriptMethod be called as a top-level function of the
    		// evaluated script.
    		obj = engine.call(null, scriptMethod, params);
		}
		catch(BSFException e)
		{
			throw new EngineRuntimeException(e, ExceptionCode.SCRIPT_ERROR, null);
		}
		return obj;
	}


	public void verify(String scriptText, String[] scriptMethods)
	{
		try
		{
    		BSFManager.registerScriptingEngine(getEngineType(), getEngineClassName(), null);
    		BSFManager manager = new BSFManager();
    		BSFEngine engine = manager.loadScriptingEngine(getEngineType());
    		engine.exec("",1,1,scriptText);
		}
		catch(BSFException e)
		{
			throw new EngineRuntimeException(e, ExceptionCode.SCRIPT_ERROR, null);
		}
	}

	protected abstract String getEngineType();

	protected abstract String getEngineClassName();

}
