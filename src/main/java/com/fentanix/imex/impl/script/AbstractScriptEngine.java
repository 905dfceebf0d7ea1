package com.fentanix.imex.impl.script;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.imex.script.ScriptEngine;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Base class of the script engines: the stream form reads the whole script and runs the
 * String form.
 */
public abstract class AbstractScriptEngine implements ScriptEngine
{

    public Object execute(InputStream scriptStream, String scriptMethod, List parameters)
    {
        String scriptText;
        try
        {
            scriptText = new String(scriptStream.readAllBytes(), StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            throw new EngineRuntimeException(e, ExceptionCode.SCRIPT_ERROR, null);
        }
        return execute(scriptText, scriptMethod, parameters);
    }
}
