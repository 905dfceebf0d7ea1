// Stand-in for the repository host's EngineRuntimeException: written from the imex code's calls; not the real host.
package com.fentanix.api.exception;

import com.fentanix.apiimpl.exception.ExceptionContext;

/**
 * Unchecked host exception with an ExceptionCode. The message is
 * "CODE_NAME: code text with its arguments" and, when a context is given, the context text with
 * its arguments after it.
 */
public class EngineRuntimeException extends RuntimeException
{
    private final ExceptionCode exceptionCode;

    public EngineRuntimeException(ExceptionCode code)
    {
        this(null, code, null, null, null);
    }

    public EngineRuntimeException(ExceptionCode code, Object[] args)
    {
        this(null, code, args, null, null);
    }

    public EngineRuntimeException(Throwable cause, ExceptionCode code, Object[] args)
    {
        this(cause, code, args, null, null);
    }

    public EngineRuntimeException(Throwable cause, ExceptionCode code, Object[] args,
            ExceptionContext context, Object[] contextArgs)
    {
        super(message(code, args, context, contextArgs), cause);
        this.exceptionCode = code;
    }

    public ExceptionCode getExceptionCode()
    {
        return exceptionCode;
    }

    private static String message(ExceptionCode code, Object[] args, ExceptionContext context,
            Object[] contextArgs)
    {
        String msg = (code == null) ? "null" : code + ": " + code.format(args);
        if (context != null)
        {
            msg = msg + " " + context.toString(contextArgs);
        }
        return msg;
    }
}
