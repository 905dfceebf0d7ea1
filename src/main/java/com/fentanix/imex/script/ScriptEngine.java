package com.fentanix.imex.script;

import java.io.InputStream;
import java.util.List;

/**
 * The engine used for running scripts in IMEX
 *
 */
public interface ScriptEngine {
    
    /**
     * Verifies the script against the given methods
     *
     */
    public abstract void verify( String scriptText, String[] methods );
    
    /**
     * Executes a script supplied in the parameter followed by the method and parameters
     * 
     */
    public abstract Object execute( String scriptText, String method, List params );

    /**
     * Executes a script read from the stream followed by the method and parameters
     * 
     */
    public abstract Object execute( InputStream scriptStream, String method, List params );
}
