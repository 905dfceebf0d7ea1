// Stand-in for the repository host's TransportLogger: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.transport;

import com.fentanix.apiimpl.util.SubSystem;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Transport trace logger over log4j 1.2: getLogger(SomeClass.class, SubSystem.WSI) traces to the
 * logger "WSI.&lt;class name&gt;" at DEBUG (detail trace), the same naming as BaseLogger.
 */
public class TransportLogger
{
    private static final String FQCN = TransportLogger.class.getName();

    private final Logger logger;

    private TransportLogger(Class clazz, SubSystem subSystem)
    {
        logger = Logger.getLogger(subSystem + "." + clazz.getName());
    }

    public static TransportLogger getLogger(Class clazz, SubSystem subSystem)
    {
        return new TransportLogger(clazz, subSystem);
    }

    public boolean isDetailTraceEnabled()
    {
        return logger.isDebugEnabled();
    }

    /**
     * Takes a String or a StringBuffer; the text is only built when detail trace is on.
     */
    public void traceDetail(Object msg)
    {
        if (logger.isDebugEnabled())
        {
            logger.log(FQCN, Level.DEBUG, String.valueOf(msg), null);
        }
    }
}
