// Stand-in for the repository host's J2EEUtil: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.util;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;

/**
 * Container helper. There is no application server here: there is no container subject, and
 * doAs runs the action synchronously on the calling thread.
 */
public class J2EEUtil
{
    private static final J2EEUtil instance = new J2EEUtil();

    private J2EEUtil()
    {
    }

    public static J2EEUtil getInstance()
    {
        return instance;
    }

    /**
     * No container supplies a subject, so this is always null.
     */
    public Subject getCurrentSubject()
    {
        return null;
    }

    /**
     * Runs the action on the calling thread, as the subject if one is given. Unchecked exceptions
     * pass through; a checked exception is wrapped as E_UNEXPECTED_EXCEPTION.
     */
    public Object doAs(Subject subject, PrivilegedExceptionAction action)
    {
        try
        {
            if (subject == null)
            {
                return action.run();
            }
            return Subject.doAs(subject, action);
        }
        catch (PrivilegedActionException pae)
        {
            throw wrap(pae.getException());
        }
        catch (Exception e)
        {
            throw wrap(e);
        }
    }

    private static RuntimeException wrap(Exception e)
    {
        if (e instanceof RuntimeException)
        {
            return (RuntimeException) e;
        }
        return new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
    }
}
