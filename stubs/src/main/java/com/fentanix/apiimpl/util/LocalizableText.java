// Stand-in for the repository host's LocalizableText: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.util;

import java.text.MessageFormat;
import java.util.Locale;

/**
 * Message texts of the import/export log (English only). toString(Object[]) puts the arguments
 * into the {0}, {1}, ... placeholders; the comment at each constant names the arguments its
 * callers pass. "obj" below stands for: {0} object name, {1} object id, {2} class identity of the
 * reference, {3} class id.
 */
public final class LocalizableText
{
    // general: {0} build version / {0} java system properties
    public static final LocalizableText IMEX_BUILD_VERSION = new LocalizableText(
            "Build version: {0}");
    public static final LocalizableText IMEX_JAVA_VERSION = new LocalizableText(
            "Java: {0}");
    // {0} object reference
    public static final LocalizableText IMEX_CAN_NOT_FIND_CLASS_DESCRIPTION = new LocalizableText(
            "Cannot find the class description of object {0}.");
    public static final LocalizableText IMEX_CAN_NOT_FIND_SUPERCLASS = new LocalizableText(
            "Cannot find the superclass of class definition {0}.");
    public static final LocalizableText IMEX_OBJECT_NOT_IMPORTED_FAILURE = new LocalizableText(
            "Object {0} was not imported because of a failure.");
    public static final LocalizableText IMEX_MISSING_INCLUDE_OPTION = new LocalizableText(
            "The manifest gives no include options for object {0}; the default include options are used.");
    // {0} the text that was not a valid id
    public static final LocalizableText IMEX_INVALID_OBJECT_ID = new LocalizableText(
            "The manifest contains an invalid object id: {0}");
    // {0} message text, {1} exception message
    public static final LocalizableText IMEX_NO_STACK = new LocalizableText(
            "{0} {1}");
    // {0} class id, {1} superclass id
    public static final LocalizableText IMEX_SKIP_IMPORT_SUPERCD_FAILED_TO_IMPORT = new LocalizableText(
            "Class definition {0} is skipped because its superclass {1} was not imported.");
    // {0} class symbolic name, {1} class id
    public static final LocalizableText IMEX_SKIP_IMPORT_NON_MODIFIABLE_CD = new LocalizableText(
            "Class definition {0} ({1}) is skipped: it is system owned and does not allow property additions.");
    // {0} description of the objects in the chain (one line each)
    public static final LocalizableText IMEX_UNRESOLVED_CIRCULAR_REFERENCE_CHAIN = new LocalizableText(
            "These objects were not imported because they reference each other in an unresolved chain:{0}");

    // export
    public static final LocalizableText IMEX_EXPORT_PREPARING = new LocalizableText(
            "Preparing the export.");
    // {0} key, {1} value
    public static final LocalizableText IMEX_EXPORT_CONFIG_OPTION = new LocalizableText(
            "Export configuration option: {0}={1}");
    // {0} option name
    public static final LocalizableText IMEX_EXPORT_OPTION_SET = new LocalizableText(
            "Export option {0} is set.");
    public static final LocalizableText IMEX_EXPORT_OPTION_NOT_SET = new LocalizableText(
            "Export option {0} is not set.");
    // {0} controller class (or "defaultExportController")
    public static final LocalizableText IMEX_EXPORT_CONTROLLER = new LocalizableText(
            "Export controller: {0}");
    public static final LocalizableText IMEX_EXPORT_RUN_START = new LocalizableText(
            "Export started.");
    // no arguments
    public static final LocalizableText IMEX_EXPORT_INTERRUPTED = new LocalizableText(
            "The export controller asked to stop; the export is interrupted.");
    // {0} object reference (may be empty)
    public static final LocalizableText IMEX_EXPORT_STOP_ON_EXCEPTION = new LocalizableText(
            "The export stopped because of an exception. Object: {0}");
    public static final LocalizableText IMEX_EXPORT_CAN_NOT_FETCH = new LocalizableText(
            "Cannot fetch object {0} for export.");
    public static final LocalizableText IMEX_EXPORT_CAN_NOT_FETCH_CONTROLLER_PREREQ = new LocalizableText(
            "Cannot fetch object {0}, a prerequisite object named by the export controller.");
    // {0} node id
    public static final LocalizableText IMEX_EXPORT_OBJECT_REPROCESSED = new LocalizableText(
            "Object {0} is processed again after the objects it depends on.");
    // {0} count, {1} object type
    public static final LocalizableText IMEX_EXPORT_OBJECT_COUNT = new LocalizableText(
            "Exported {0} objects of type {1}.");
    // {0} status, {1} objects processed, {2} failures
    public static final LocalizableText IMEX_EXPORT_RUN_COMPLETE = new LocalizableText(
            "Export complete. Status: {0}, objects processed: {1}, failures: {2}.");

    // import
    public static final LocalizableText IMEX_IMPORT_PREPARING = new LocalizableText(
            "Preparing the import.");
    // {0} key, {1} value
    public static final LocalizableText IMEX_IMPORT_CONFIG_OPTION = new LocalizableText(
            "Import configuration option: {0}={1}");
    // {0} option name
    public static final LocalizableText IMEX_IMPORT_OPTION_SET = new LocalizableText(
            "Import option {0} is set.");
    public static final LocalizableText IMEX_IMPORT_OPTION_NOT_SET = new LocalizableText(
            "Import option {0} is not set.");
    // {0} controller class (or "defaultImportController")
    public static final LocalizableText IMEX_IMPORT_CONTROLLER = new LocalizableText(
            "Import controller: {0}");
    // {0} update option name
    public static final LocalizableText IMEX_IMPORT_UPDATE = new LocalizableText(
            "Import update option: {0}");
    // {0} storage policy (class identity[/display name])
    public static final LocalizableText IMEX_IMPORT_OPTIONAL_STORAGE_POLICY = new LocalizableText(
            "Storage policy for imported content: {0}");
    // {0} object store name
    public static final LocalizableText IMEX_IMPORT_SYSTEM_PROP_NO_RIGHTS = new LocalizableText(
            "The user lacks the right to set system properties in object store {0}; they are not imported.");
    public static final LocalizableText IMEX_IMPORT_RETENTION_NO_RIGHTS = new LocalizableText(
            "The user lacks the right to change retention in object store {0}; retention is not imported.");
    public static final LocalizableText IMEX_IMPORT_RUN_START = new LocalizableText(
            "Import started.");
    // {0} status, {1} objects processed, {2} updated, {3} created, {4} failures, {5} skipped
    public static final LocalizableText IMEX_IMPORT_RUN_COMPLETE = new LocalizableText(
            "Import complete. Status: {0}, objects processed: {1}, updated: {2}, created: {3}, failures: {4}, skipped: {5}.");
    // no arguments
    public static final LocalizableText IMEX_IMPORT_STOP_ON_EXCEPTION = new LocalizableText(
            "The import stopped because of an exception.");
    // {0} object reference
    public static final LocalizableText IMEX_IMPORT_CONTROLLER_SKIP = new LocalizableText(
            "The import controller skipped object {0}.");
    public static final LocalizableText IMEX_IMPORT_MISSING_DATE_LAST_MODIFIED = new LocalizableText(
            "Object {0} has no DateLastModified; it cannot be compared with the existing object and is not imported.");
    public static final LocalizableText IMEX_IMPORT_RESERVATION_EXISTS = new LocalizableText(
            "Object {0} is not imported: the current version in the target is already a reservation.");
    // obj
    public static final LocalizableText IMEX_IMPORT_NO_TARGET_CREATE_NEVER = new LocalizableText(
            "{0} (id {1}, class {2}, class id {3}) does not exist and is not created (create option NEVER).");
    public static final LocalizableText IMEX_IMPORT_DUP_NO_DLM_SOURCE_DEST_IF_NEWER = new LocalizableText(
            "{0} (id {1}, class {2}, class id {3}) exists and is not updated (update option IF_NEWER): neither source nor target has a DateLastModified.");
    public static final LocalizableText IMEX_IMPORT_DUP_NO_DLM_SOURCE_DEST_NEVER = new LocalizableText(
            "{0} (id {1}, class {2}, class id {3}) exists and is not updated (update option NEVER); neither source nor target has a DateLastModified.");
    // obj, {4} target DateLastModified
    public static final LocalizableText IMEX_IMPORT_DUP_NO_DLM_SOURCE_IF_NEWER = new LocalizableText(
            "{0} (id {1}, class {2}, class id {3}) exists and is not updated (update option IF_NEWER): the source has no DateLastModified, the target has {4}.");
    public static final LocalizableText IMEX_IMPORT_DUP_NO_DLM_SOURCE_NEVER = new LocalizableText(
            "{0} (id {1}, class {2}, class id {3}) exists and is not updated (update option NEVER); the source has no DateLastModified, the target has {4}.");
    // obj, {4} source DateLastModified
    public static final LocalizableText IMEX_IMPORT_DUP_NO_DLM_TARGET_NEVER = new LocalizableText(
            "{0} (id {1}, class {2}, class id {3}) exists and is not updated (update option NEVER); the source has DateLastModified {4}, the target has none.");
    // obj, {4} source DateLastModified, {5} target DateLastModified
    public static final LocalizableText IMEX_IMPORT_DUP_DTOK = new LocalizableText(
            "{0} (id {1}, class {2}, class id {3}) exists and is not updated (update option NEVER); source and target are in sync (DateLastModified {4} and {5}).");
    public static final LocalizableText IMEX_IMPORT_DUP_OUT_OF_SYNC = new LocalizableText(
            "{0} (id {1}, class {2}, class id {3}) exists and is not updated (update option NEVER), but source and target differ: source DateLastModified {4}, target DateLastModified {5}.");
    public static final LocalizableText IMEX_IMPORT_OBJECT_NOT_NEWER = new LocalizableText(
            "{0} (id {1}, class {2}, class id {3}) is not updated (update option IF_NEWER): the target is newer (source DateLastModified {4}, target DateLastModified {5}).");
    public static final LocalizableText IMEX_IMPORT_OBJECT_NOT_NEWER_SYNC = new LocalizableText(
            "{0} (id {1}, class {2}, class id {3}) is not updated (update option IF_NEWER): source and target are in sync (DateLastModified {4} and {5}).");
    // obj, {4} message of the exception
    public static final LocalizableText IMEX_IMPORT_MISSING_OBJECT = new LocalizableText(
            "{0} (id {1}, class {2}, class id {3}) is not imported because an object it needs was not found: {4}");
    // {0} object id, {1} reference class, {2} class identity, {3} source retention date, {4} target retention date
    public static final LocalizableText IMEX_IMPORT_OBJECT_RETENTION_EARLIER = new LocalizableText(
            "Object {0} ({1}, class {2}): the source retention date {3} is earlier than the target retention date {4}; the retention date is not imported.");

    private final String text;

    private LocalizableText(String text)
    {
        this.text = text;
    }

    /**
     * The text with the arguments put in ({0}, {1}, ...). Arguments are shown with
     * String.valueOf, so null shows as "null"; a null or short array leaves the missing
     * placeholders as they are.
     */
    public String toString(Object[] args)
    {
        return format(text, args);
    }

    /**
     * The text with the arguments put in, as toString(Object[]) does; the exception texts use
     * it too.
     */
    public static String format(String text, Object[] args)
    {
        Object[] strings = new Object[(args == null) ? 0 : args.length];
        for (int i = 0; i < strings.length; i++)
        {
            strings[i] = String.valueOf(args[i]);
        }
        return new MessageFormat(text, Locale.ROOT).format(strings);
    }
}
