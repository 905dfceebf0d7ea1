/*
 * Tests import auditing through the example's AuditFile: an AUDIT_ONLY run compared with an
 * AUDIT_WITH_IMPORT run into the same store, the records of an import without IMPORT_OBJECT_ID,
 * and records written by hand and read back. A source domain and one export of its folder with the
 * class options are made once for the class; each import goes to a domain with a connection name
 * newDomain has not given before. Records are checked two ways: through the Importer's map keyed
 * by object Id, and by reading the written audit stream back a few records at a time.
 */
package com.fentanix.imex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.fentanix.api.core.Connection;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.memory.Setup;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.imex.ImportOptions.ImportOption;
import com.fentanix.imex.example.ImexExample;
import com.fentanix.imex.example.ImexExample.AuditFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

public class ImportAuditTest {

    private static Domain source;
    private static IndependentlyPersistableObject folder;
    /** The example's export: the folder with its documents, their class, templates and choice list. */
    private static File exportFile;
    /**
     * Counts the target domains made so far; its next value names the next connection.
     */
    private static int targets;

    @BeforeClass
    public static void exportSource() throws Exception {
        source = Factory.Domain.getInstance(Factory.Connection.getConnection("audit-test-source"), null);
        folder = ImexExample.createSourceContent(source);
        // No further items, so the file holds the folder's objects plus the definitions the class
        // options bring along.
        exportFile = export(ImexExample.CLASS_OPTIONS, "");
    }

    /**
     * @param moreOptions further include options of the folder
     * @param items further items of the manifest
     */
    private static File export(String moreOptions, String items) throws Exception {
        File file = new File(Files.createTempDirectory("audit").toFile(), "export.xml");
        // The extra options are appended to the folder's own include options, and the extra items
        // follow the folder item in the manifest.
        String manifest = ImexExample.manifest(
                ImexExample.manifestItem("Folder", id(folder), ImexExample.FOLDER_OPTIONS + moreOptions) + items);
        // Asserting SUCCESS here means no test ever imports a partial export.
        assertEquals(ExportStatus.SUCCESS, ImexExample.export(source, manifest, file, new ByteArrayOutputStream()).getStatus());
        return file;
    }

    private static Connection newDomain() {
        // The pre-increment gives audit-test-target-1, -2 and so on, so a test never sees objects
        // another test imported.
        return Factory.Connection.getConnection("audit-test-target-" + ++targets);
    }

    /** Imports the file with the options, the audit records going to the stream. */
    private static Importer audit(Connection target, File file, ByteArrayOutputStream records, ImportOption... options)
            throws Exception {
        // A null update is passed because only the Importer factory without an update choice takes
        // an audit file; the file is closed after the run and before the stream's bytes are read.
        AuditFile audit = new AuditFile(records);
        Importer importer = ImexExample.importFile(target, file, new ImportOptions(options), null, null,
                new ByteArrayOutputStream(), audit);
        audit.close();
        return importer;
    }

    /** @return the records of the audit file, read back a few at a time */
    private static List<ImportAuditRecord> readBack(ByteArrayOutputStream records) throws Exception {
        AuditFile file = new AuditFile(new ByteArrayInputStream(records.toByteArray()));
        // A batch size of 3 makes readAll call readObjects several times, so reading across
        // batches is exercised as well.
        List<ImportAuditRecord> read = file.readAll(3);
        file.close();
        return read;
    }

    private static String id(IndependentlyPersistableObject o) {
        return o.getObjectReference().getObjectIdentity();
    }

    /** @return the object as the store holds it, or null if the store has none with the id */
    private static IndependentlyPersistableObject stored(ObjectStore os, String className, String id) {
        try {
            return (IndependentlyPersistableObject) os.fetchObject(className, id, null);
        } catch (EngineRuntimeException e) {
            // Any failure other than object-not-found fails the test instead of reading as an
            // absent object.
            assertEquals(ExceptionCode.E_OBJECT_NOT_FOUND, e.getExceptionCode());
            return null;
        }
    }

    /** @return the names and the scalar values of the object's properties, in name order */
    private static String state(IndependentlyPersistableObject o) {
        TreeSet<String> values = new TreeSet<String>();
        for (Iterator it = ((PropertiesImpl) o.getProperties()).iterator(); it.hasNext();) {
            PropertyImpl p = (PropertyImpl) it.next();
            Object value = p.getObjectValue();
            // Only String, Number and Date values are written out; any other property counts by
            // name alone, so two states match when they share those names and those scalar values.
            values.add(p.getPropertyName() + (value instanceof String || value instanceof Number
                    || value instanceof java.util.Date ? "=" + value : ""));
        }
        return values.toString();
    }

    @Test
    public void anAuditOnlyRunRecordsEveryObjectAndSavesNothingAndAnAuditWithImportRecordsTheSavedState()
            throws Exception {
        Connection target = newDomain();
        ObjectStore os = Setup.createObjectStore(target, "Target", ImexExample.SOURCE_STORE_ID);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        Importer auditOnly = audit(target, exportFile, file, ImportOption.IMPORT_OBJECT_ID,
                ImportOption.IMPORT_SYSTEM_PROPERTIES, ImportOption.AUDIT_ONLY);
        // Of the 15 objects in the file, 12 would be created and 3 skipped.
        assertEquals("status SUCCESS, processed 15, created 12, updated 0, skipped 3, failed 0",
                ImexExample.counts(auditOnly));
        // A record for each of the 15 objects but the definitions of three system classes,
        // skipped as the target's are newer.
        Map<String, ImportAuditRecord> records = auditOnly.getAuditRecords();
        assertEquals(12, records.size());
        for (Map.Entry<String, ImportAuditRecord> e : records.entrySet()) {
            IndependentlyPersistableObject finished = e.getValue().getFinished();
            assertEquals(e.getKey(), id(finished));
            // Every object is new to this store, so each original holds no properties, and since
            // AUDIT_ONLY saves nothing the store still lacks the object afterwards.
            assertEquals(0, e.getValue().getOriginal().getProperties().size());
            assertNull(stored(os, finished.getClassName(), e.getKey()));
        }
        TreeSet<String> read = new TreeSet<String>();
        for (ImportAuditRecord r : readBack(file)) {
            // Even with no properties, the original written to the file carries the object's Id.
            assertEquals(id(r.getOriginal()), id(r.getFinished()));
            read.add(id(r.getFinished()));
        }
        assertEquals(new TreeSet<String>(records.keySet()), read);

        Importer imported = audit(target, exportFile, new ByteArrayOutputStream(), ImportOption.IMPORT_OBJECT_ID,
                ImportOption.IMPORT_SYSTEM_PROPERTIES, ImportOption.AUDIT_WITH_IMPORT);
        // The second run finds the store as empty as the first did, so its counts and record keys
        // must equal the audit-only run's.
        assertEquals(ImexExample.counts(auditOnly), ImexExample.counts(imported));
        assertEquals(records.keySet(), imported.getAuditRecords().keySet());
        for (Map.Entry<String, ImportAuditRecord> e : imported.getAuditRecords().entrySet()) {
            IndependentlyPersistableObject finished = e.getValue().getFinished();
            // Each object the import saved must match the finished state its record holds, as
            // state() compares them.
            assertEquals(state(stored(os, finished.getClassName(), e.getKey())), state(finished));
        }
    }

    @Test
    public void withoutImportObjectIdARecordFollowsItsObjectToTheNewId() throws Exception {
        ObjectStore os = Factory.ObjectStore.fetchInstance(source, ImexExample.SOURCE_STORE_ID, null);
        // A class of no properties of its own: one with new templates needs IMPORT_OBJECT_ID.
        String memo = id(Setup.createClass(os, "Memo", "Document"));
        Connection target = newDomain();
        // The export below brings no Invoice definition, so the target store is made with that
        // class already in it.
        ImexExample.createTargetStore(target, ImexExample.SOURCE_STORE_ID);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        Importer auditOnly = audit(target, export("", ImexExample.manifestItem("ClassDefinition", memo, "")), file,
                ImportOption.AUDIT_ONLY);
        // Eight records: the folder's seven objects plus the Memo class definition.
        assertEquals(8, auditOnly.getAuditRecords().size());
        for (Map.Entry<String, ImportAuditRecord> e : auditOnly.getAuditRecords().entrySet()) {
            // Without IMPORT_OBJECT_ID the objects get new Ids, and each record is keyed by the Id
            // of its finished object.
            assertEquals(e.getKey(), id(e.getValue().getFinished()));
        }
        for (ImportAuditRecord r : readBack(file)) {
            assertNotNull(r.getOriginal());
        }
    }

    @Test
    public void aRecordWrittenWithoutAnOriginalOrAFinalValueReadsBackWithoutOne() throws Exception {
        ObjectStore os = Factory.ObjectStore.fetchInstance(source, ImexExample.SOURCE_STORE_ID, null);
        IndependentlyPersistableObject document = ImexExample.filedDocuments(os, "/Invoices").get(0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AuditFile file = new AuditFile(out);
        ImportAuditRecord updated = new ImportAuditRecord(folder, folder);
        // With setFinished, the first record reads back with both an original and a finished
        // state.
        updated.setFinished(folder);
        file.writeAuditRecord(updated);
        // Without setFinished, this record reads back with an original and no finished state.
        file.writeAuditRecord(new ImportAuditRecord(document, document));
        // What the importer writes for a batch object it holds no record of.
        ImportAuditRecord unrecorded = new ImportAuditRecord();
        unrecorded.setFinished(document);
        file.writeAuditRecord(unrecorded);
        // The writer is closed before its bytes are read back.
        file.close();

        List<ImportAuditRecord> read = readBack(out);
        // Records come back in the order they were written.
        assertEquals(3, read.size());
        assertEquals(id(folder), id(read.get(0).getOriginal()));
        assertEquals(id(folder), id(read.get(0).getFinished()));
        assertEquals(id(document), id(read.get(1).getOriginal()));
        assertNull(read.get(1).getFinished());
        assertNull(read.get(2).getOriginal());
        assertEquals(id(document), id(read.get(2).getFinished()));
    }
}
