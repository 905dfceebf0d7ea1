// Stand-in for the repository host's ErrorLayout: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.util;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Layout of the import/export log: a header line, then one line per event,
 * "yyyy-MM-dd HH:mm:ss.SSS LEVEL message", followed by the stack trace lines of the event's
 * throwable, if any.
 */
public class ErrorLayout extends Layout
{
    private static final DateTimeFormatter TIME_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneId.systemDefault());

    public ErrorLayout()
    {
    }

    public String getHeader()
    {
        return String.format("%-23s %-5s %s", "Time", "Level", "Message") + LINE_SEP;
    }

    public String format(LoggingEvent event)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(TIME_FORMAT.format(Instant.ofEpochMilli(event.getTimeStamp())));
        sb.append(' ');
        sb.append(String.format("%-5s", event.getLevel()));
        sb.append(' ');
        sb.append(event.getRenderedMessage());
        sb.append(LINE_SEP);
        String[] stack = event.getThrowableStrRep();
        if (stack != null)
        {
            for (int i = 0; i < stack.length; i++)
            {
                sb.append(stack[i]).append(LINE_SEP);
            }
        }
        return sb.toString();
    }

    /**
     * The stack trace is part of the formatted text.
     */
    public boolean ignoresThrowable()
    {
        return false;
    }

    public void activateOptions()
    {
    }
}
