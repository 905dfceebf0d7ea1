// Stand-in for the repository host's ExceptionCode: written from the imex code's calls; not the real host.
package com.fentanix.api.exception;

import com.fentanix.apiimpl.util.LocalizableText;

/**
 * Error codes of EngineRuntimeException: canonical constants compared with ==. Each has a text
 * whose {n} placeholders take the arguments passed to the exception (noted at each constant).
 */
public final class ExceptionCode
{
    // Host codes (thrown by the repository). {0} = the property name
    public static final ExceptionCode API_PROPERTY_NOT_IN_CACHE = new ExceptionCode(
            "API_PROPERTY_NOT_IN_CACHE", "The property {0} is not in the property cache of the object.");
    // {0} = the class id or name
    public static final ExceptionCode E_BAD_CLASSID = new ExceptionCode(
            "E_BAD_CLASSID", "The class {0} is not known in this scope.");
    // {0} = parameter name, {1} = bad value
    public static final ExceptionCode E_BAD_PARAMETER = new ExceptionCode(
            "E_BAD_PARAMETER", "The parameter {0} has an invalid value: {1}");
    public static final ExceptionCode E_METHOD_NOT_IMPLEMENTED = new ExceptionCode(
            "E_METHOD_NOT_IMPLEMENTED", "The method is not implemented.");
    public static final ExceptionCode E_OBJECT_CLONE_FAILED = new ExceptionCode(
            "E_OBJECT_CLONE_FAILED", "The object could not be cloned.");
    // {0} = the object (reference or identity) that was not found
    public static final ExceptionCode E_OBJECT_NOT_FOUND = new ExceptionCode(
            "E_OBJECT_NOT_FOUND", "The requested object was not found: {0}");
    // {0} = the property or object that is read-only
    public static final ExceptionCode E_READ_ONLY = new ExceptionCode(
            "E_READ_ONLY", "{0} is read-only and cannot be changed.");
    public static final ExceptionCode E_UNEXPECTED_EXCEPTION = new ExceptionCode(
            "E_UNEXPECTED_EXCEPTION", "An unexpected exception occurred.");

    // Import/export codes. {0} = the database error message
    public static final ExceptionCode IMEX_EXPORT_DERBY_DRIVER_CLASS_NOT_FOUND = new ExceptionCode(
            "IMEX_EXPORT_DERBY_DRIVER_CLASS_NOT_FOUND", "The Derby JDBC driver class was not found: {0}");
    // {0} = the database error message, {1} = the SQL statement or map operation
    public static final ExceptionCode IMEX_EXPORT_DERBY_SQL_EXCEPTION = new ExceptionCode(
            "IMEX_EXPORT_DERBY_SQL_EXCEPTION", "A local Derby database operation failed: {0} (statement: {1})");
    // {0} = the database error message
    public static final ExceptionCode IMEX_EXPORT_DERBY_STARTUP_EXCEPTION = new ExceptionCode(
            "IMEX_EXPORT_DERBY_STARTUP_EXCEPTION", "The local Derby database could not be started: {0}");
    // {0} = the content file name, {1} = the object reference
    public static final ExceptionCode IMEX_IMPORT_CAN_NOT_FIND_CONTENT = new ExceptionCode(
            "IMEX_IMPORT_CAN_NOT_FIND_CONTENT", "The content file {0} of object {1} cannot be found or read.");
    // {0} = the expected element name
    public static final ExceptionCode IMEX_IMPORT_INVALID_XML_START = new ExceptionCode(
            "IMEX_IMPORT_INVALID_XML_START", "The import data does not start with the expected element {0}.");
    public static final ExceptionCode IMEX_OBJECTSTORE_REFERENCE_NOT_AVAILABLE = new ExceptionCode(
            "IMEX_OBJECTSTORE_REFERENCE_NOT_AVAILABLE", "The object reference has no object store reference.");

    // Scripting codes
    public static final ExceptionCode SCRIPT_ERROR = new ExceptionCode(
            "SCRIPT_ERROR", "The script failed.");
    public static final ExceptionCode SCRIPT_LOAD_INVOKE_ERROR = new ExceptionCode(
            "SCRIPT_LOAD_INVOKE_ERROR", "The script engine could not be loaded.");
    // {0} = the script function name
    public static final ExceptionCode SCRIPT_NO_SUCH_METHOD = new ExceptionCode(
            "SCRIPT_NO_SUCH_METHOD", "The script does not define the function {0}.");

    // Transport codes. {0} = the operation, {1} = the path in the XML document
    public static final ExceptionCode TRANSPORT_WSI_DESERIALIZATION_ERROR = new ExceptionCode(
            "TRANSPORT_WSI_DESERIALIZATION_ERROR", "Reading the XML data failed in operation {0} at {1}.");
    // {0} = the operation or element being written
    public static final ExceptionCode TRANSPORT_WSI_SERIALIZATION_ERROR = new ExceptionCode(
            "TRANSPORT_WSI_SERIALIZATION_ERROR", "Writing the XML data failed in operation {0}.");

    private final String name;
    private final String text;

    private ExceptionCode(String name, String text)
    {
        this.name = name;
        this.text = text;
    }

    /**
     * The text with the arguments put in ({0}, {1}, ...); null arguments show as "null".
     */
    String format(Object[] args)
    {
        return LocalizableText.format(text, args);
    }

    public String toString()
    {
        return name;
    }
}
