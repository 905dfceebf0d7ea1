package com.fentanix.apiimpl.imex;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.apiimpl.exception.Exceptions;
import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.ErrorLayout;
import com.fentanix.apiimpl.util.LocalizableText;
import com.fentanix.apiimpl.util.SubSystem;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Convenience class for logging to a stream or to Logger.
 */
public class LoggingStream {
	// When true, warnings and info messages are logged whatever the logger's level.
	final static boolean logEverything = ConfigValueLookup.getValueAsBoolean("com.fentanix.imex.logEverything", false);
	private static BaseLogger debugTrace = BaseLogger.getBaseLogger(LoggingStream.class, SubSystem.API);
	/**
	 * The log4j logger only supplies the category for LoggingEvents built here for formatting;
	 * events are never appended to it in this class.
	 */
	final static String errorLoggerName = "filenet_error." + SubSystem.API.toString() + "." + LoggingStream.class.getName();
	final static Logger log4j = Logger.getLogger(errorLoggerName);
	DataOutputStream dataOutputStream;
	ErrorLayout layout = new ErrorLayout();
	
	/**
	 * A null stream sends all messages to debugTrace instead.
	 */
	public LoggingStream(OutputStream outputStream) {
		this.dataOutputStream = 
			(outputStream == null)?
					null:
						new DataOutputStream(outputStream);
	}
	
	public void writeHeader() {
		if (dataOutputStream != null)
			toStream(layout.getHeader());
	}
	
	/**
	 * Log the message from the given EngineRuntimeException.
	 * @param ere Provides the Throwable and a message.
	 */
	public void error(EngineRuntimeException ere) {
		logMessage(ere.getLocalizedMessage(), ere, Level.ERROR);
	}
	
	public void error(EngineRuntimeException ere, LocalizableText msg, Object[] args) {
		if (msg == null)
			logMessage(ere.getLocalizedMessage(), ere, Level.ERROR);
		else
			logMessage(msg, args, ere, Level.ERROR);
	}

	/**
	 * Log a message and parameters at Level.WARN. If none of the Loggers are enabled
	 * for WARN, then do nothing. 
	 * @param msg Exception-style message, with % replacements.
	 * @param args These values will be formatted into the message.
	 */
	public void warn(LocalizableText msg, Object[] args) {
		if (logEverything || debugTrace.isWarnEnabled())
			logMessage(msg, args, null, Level.WARN);
	}
	
		/**
		 * alwaysLog bypasses the level check, so the warning is written even when WARN is off.
		 */
		public void warn(LocalizableText msg, Object[] args, boolean alwaysLog, Throwable t) {
		if (logEverything || alwaysLog || debugTrace.isWarnEnabled())
			logMessage(msg, args, t, Level.WARN);
	}

		/**
		 * Log a message and parameters at Level.INFO. If none of the Loggers are enabled
		 * for INFO, then do nothing. 
		 * @param msg Exception-style message, with % replacements.
		 * @param args These values will be formatted into the message.
		 */
	public void info(LocalizableText msg, Object[] args) {
		if(logEverything || debugTrace.isInfoEnabled())
			logMessage(msg, args, null, Level.INFO);
	}
	
	public void info(LocalizableText msg, Object[] args, boolean alwaysLog, Throwable t) {
		if(logEverything || alwaysLog || debugTrace.isInfoEnabled())
			logMessage(msg, args, t, Level.INFO);
	}	

	private void logMessage(LocalizableText lmsg, Object[] args, Throwable t, Level level) {
		logMessage(lmsg.toString(args), t, level);
	}
	
    // write to a stream, or to logger if no stream.
	private void logMessage(String msg, Throwable t, Level level) {
		// With a stream, every level goes to the stream, and errors also go to debugTrace. Without
		// a stream the level selects the debugTrace method, and any level not listed is logged as
		// an error. DEBUG uses the formatted layout; the others pass the raw message and
		// throwable.
		LoggingEvent loggingEvent = new LoggingEvent(
				getClass().getName(), log4j, level, msg, t);
		if (dataOutputStream != null) {
			toStream(layout.format(loggingEvent));
			if (level.toInt() == Level.ERROR_INT) // always log errors to logger
				debugTrace.error(layout.format(loggingEvent));
		}
		else
			switch(level.toInt()) {
	          case(Level.DEBUG_INT): debugTrace.traceDetail(layout.format(loggingEvent)); break;
	          case(Level.INFO_INT): debugTrace.info(msg, t); break;
	          case(Level.WARN_INT): debugTrace.warn(msg, t); break;
	          case(Level.ERROR_INT): debugTrace.error(msg, t); break;		
	          default: debugTrace.error(msg, t);
			}
	}
	
	// Writes a message to the stream. If the logger is in trace detail, then log it
	// also to the logger.
	private void toStream(String msg) {
		try {
			dataOutputStream.write(msg.getBytes(StandardCharsets.UTF_8));
			// Flushed after every message so the stream holds all output written so far, even if
			// the caller fails later.
			dataOutputStream.flush();
			if (debugTrace.isDetailTraceEnabled())
				debugTrace.traceDetail(msg);	
		} catch (IOException ioe) {
			ioe.printStackTrace(); // fall back to standard error so the message is not lost
			System.err.println(msg);
			if (debugTrace.isDetailTraceEnabled())
			debugTrace.traceDetail(Exceptions.printStackTrace(ioe));
		}
	}
}
