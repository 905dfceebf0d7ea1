/*
 * Selects the Jython engine for the BSF base class by returning its type name and engine class.
 */
package com.fentanix.imex.impl.script;

public class JythonEngine extends BaseBSFScriptEngine
{

	protected String getEngineType()
	{
		return "Jython";
	}

	protected String getEngineClassName()
	{
		return "org.apache.bsf.engines.jython.JythonEngine";
	}

}
