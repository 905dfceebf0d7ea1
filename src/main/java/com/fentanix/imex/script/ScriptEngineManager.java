package com.fentanix.imex.script;

import com.fentanix.imex.impl.script.JDKScriptEngine;
import com.fentanix.imex.impl.script.JavaScriptEngine;
import com.fentanix.imex.impl.script.JythonEngine;

import java.io.InputStream;
import java.util.List;

/**
 * This class abstracts out a ScriptEngine based on a set of predefined scripting
 * languages.
 *
 */
public class ScriptEngineManager {
    
    public static final String SCRIPT_JAVASCRIPT = "JavaScript";
    public static final String SCRIPT_JYTHON = "Jython";
    
    public ScriptEngineManager(){
        
    }

    /**
     * Return the output of the script.
     * @param engineName
     * @param scriptText
     * @param method
     * @param params
     * @return
     */
    public static Object executeScript( String engineName, String scriptText, String method, List params ){
        // getScriptEngine returns null for a name it does not recognize, so such names fail on the
        // next line with a NullPointerException.
        ScriptEngine scrEngine = ScriptEngineManager.getScriptEngine( engineName );
        return scrEngine.execute( scriptText, method, params );
    }

    /**
     * Return the output of the script read from the stream.
     * @param engineName
     * @param scriptStream
     * @param method
     * @param params
     * @return
     */
    public static Object executeScript( String engineName, InputStream scriptStream, String method, List params ){
        ScriptEngine scrEngine = ScriptEngineManager.getScriptEngine( engineName );
        return scrEngine.execute( scriptStream, method, params );
    }

    /**
     * Get one of the supported script engines supplied by IMEX
     *
     */
    public static ScriptEngine getScriptEngine( String scriptType ){
        // "JavaScript" and "Jython" match ignoring case. The "JDK" prefix is case-sensitive, and
        // the full name is passed to JDKScriptEngine. Any other name returns null, and a null name
        // throws at startsWith.
        ScriptEngine scrEngine = null;
        if( SCRIPT_JAVASCRIPT.equalsIgnoreCase( scriptType ) )
            scrEngine = new JavaScriptEngine();
        else if( SCRIPT_JYTHON.equalsIgnoreCase( scriptType ) )
            scrEngine = new JythonEngine();
        else if (scriptType.startsWith("JDK")) {
        	scrEngine = new JDKScriptEngine(scriptType);
        }
        
        return scrEngine;
    }

}
