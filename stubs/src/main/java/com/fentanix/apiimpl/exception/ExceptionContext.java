// Stand-in for the repository host's ExceptionContext: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.exception;

import com.fentanix.apiimpl.util.LocalizableText;

/**
 * Extra context of an EngineRuntimeException: canonical constants, each with a text whose {n}
 * placeholders take the context arguments passed to the exception.
 */
public final class ExceptionContext
{
    public static final ExceptionContext IMEX_DB_DERBY_DRIVER_NOT_FOUND = new ExceptionContext(
            "IMEX_DB_DERBY_DRIVER_NOT_FOUND",
            "The embedded Derby JDBC driver could not be loaded; check that Derby is on the class path.");
    public static final ExceptionContext IMEX_DB_DERBY_STARTUP_ERROR = new ExceptionContext(
            "IMEX_DB_DERBY_STARTUP_ERROR",
            "The local Derby database used for import/export bookkeeping could not be started.");
    // {0} = the SQL statement, or the name of the map operation ("get", "containsKey")
    public static final ExceptionContext IMEX_DB_ERROR_SQL_STATEMENT = new ExceptionContext(
            "IMEX_DB_ERROR_SQL_STATEMENT",
            "The local database statement failed: {0}");
    public static final ExceptionContext TRANSPORT_WSI_NO_STAX_PARSER = new ExceptionContext(
            "TRANSPORT_WSI_NO_STAX_PARSER",
            "No StAX XMLInputFactory could be created from the configured class.");
    // {0} = the XMLInputFactory class name
    public static final ExceptionContext TRANSPORT_WSI_STAX_MUST_COALESCE = new ExceptionContext(
            "TRANSPORT_WSI_STAX_MUST_COALESCE",
            "The StAX XMLInputFactory {0} does not support javax.xml.stream.isCoalescing=true.");

    private final String name;
    private final String text;

    private ExceptionContext(String name, String text)
    {
        this.name = name;
        this.text = text;
    }

    /**
     * The text with the arguments put in ({0}, {1}, ...); null arguments show as "null".
     */
    public String toString(Object[] args)
    {
        return LocalizableText.format(text, args);
    }

    public String toString()
    {
        return name;
    }
}
