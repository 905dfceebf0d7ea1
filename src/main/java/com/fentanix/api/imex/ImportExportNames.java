/*
 * Element and attribute names shared by the export writers and import readers. ExportWriter,
 * ImportReader and ImportAuditFile build and match elements with these constants, so a change here
 * alters the file format on both sides.
 */
package com.fentanix.api.imex;

public class ImportExportNames
{
    public static final String EXPORTED_OBJECTS = "ExportedObjects";
    public static final String EXPORTED_OBJECT = "ExportedObject";

    public static final String AUDIT_DATA = "AuditData";
    public static final String AUDIT_CONFIG = "Configuration";
    public static final String AUDIT_SUMMARY = "Summary";
    public static final String AUDITED_OBJECTS = "AuditedObjects";
    public static final String AUDITED_OBJECT = "AuditedObject";
    public static final String ORIGINAL_VALUE = "OriginalValue";
    public static final String FINAL_VALUE = "FinalValue";

    public static final String CIRCULAR_PROPERTIES = "CircularProperties";
    public static final String PROPERTY = "Property";
    public static final String SYMBOLIC_NAME = "symbolicName";
}
