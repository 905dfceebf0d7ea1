// Stand-in for the repository host's BaseLogger: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.util;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Host trace/message logger over log4j 1.2. For getBaseLogger(SomeClass.class, SubSystem.API)
 * the log4j logger levels decide as follows:
 * <ul>
 * <li>error / warn / info: logger "API.&lt;class name&gt;" at ERROR / WARN / INFO
 * (isWarnEnabled, isInfoEnabled);</li>
 * <li>detail trace (traceDetail, isDetailTraceEnabled): the same logger at DEBUG;</li>
 * <li>timer trace (traceTimer, isTimerTraceEnabled): logger "API.timer" at DEBUG;</li>
 * <li>summary trace (traceSummary, isSummaryTraceEnabled): logger "API.summary" at DEBUG.</li>
 * </ul>
 * So "log4j.logger.API=INFO" gives messages without any trace, "log4j.logger.API.timer=DEBUG"
 * adds the measurements. Note that an unconfigured log4j 1.2 has its root logger at DEBUG,
 * which turns every trace on.
 */
public class BaseLogger
{
    private static final String FQCN = BaseLogger.class.getName();

    private final Logger logger;
    private final Logger timerLogger;
    private final Logger summaryLogger;

    private BaseLogger(Class clazz, SubSystem subSystem)
    {
        logger = Logger.getLogger(subSystem + "." + clazz.getName());
        timerLogger = Logger.getLogger(subSystem + ".timer");
        summaryLogger = Logger.getLogger(subSystem + ".summary");
    }

    public static BaseLogger getBaseLogger(Class clazz, SubSystem subSystem)
    {
        return new BaseLogger(clazz, subSystem);
    }

    public boolean isDetailTraceEnabled()
    {
        return logger.isDebugEnabled();
    }

    public boolean isTimerTraceEnabled()
    {
        return timerLogger.isDebugEnabled();
    }

    public boolean isSummaryTraceEnabled()
    {
        return summaryLogger.isDebugEnabled();
    }

    public boolean isInfoEnabled()
    {
        return logger.isInfoEnabled();
    }

    public boolean isWarnEnabled()
    {
        return logger.isEnabledFor(Level.WARN);
    }

    public void traceDetail(String msg)
    {
        logger.log(FQCN, Level.DEBUG, msg, null);
    }

    public void traceTimer(String msg)
    {
        timerLogger.log(FQCN, Level.DEBUG, msg, null);
    }

    public void traceSummary(String msg)
    {
        summaryLogger.log(FQCN, Level.DEBUG, msg, null);
    }

    public void info(String msg, Throwable t)
    {
        logger.log(FQCN, Level.INFO, msg, t);
    }

    public void warn(String msg, Throwable t)
    {
        logger.log(FQCN, Level.WARN, msg, t);
    }

    public void error(String msg)
    {
        logger.log(FQCN, Level.ERROR, msg, null);
    }

    public void error(String msg, Throwable t)
    {
        logger.log(FQCN, Level.ERROR, msg, t);
    }
}
