// Stand-in for the repository host's Exceptions: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.exception;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class Exceptions
{
    private Exceptions()
    {
    }

    /**
     * The stack trace (with its causes) as printed by Throwable.printStackTrace.
     */
    public static String printStackTrace(Throwable t)
    {
        if (t == null)
        {
            return "null";
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }
}
