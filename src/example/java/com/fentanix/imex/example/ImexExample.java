package com.fentanix.imex.example;

import com.fentanix.api.action.Create;
import com.fentanix.api.collection.ContentElementList;
import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.constants.AutoClassify;
import com.fentanix.api.constants.CheckinType;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.constants.ReservationType;
import com.fentanix.api.core.Annotation;
import com.fentanix.api.core.Connection;
import com.fentanix.api.core.ContentTransfer;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.imex.ExportStream;
import com.fentanix.api.imex.ExportWriter;
import com.fentanix.api.imex.ImportAuditFile;
import com.fentanix.api.imex.ImportExportNames;
import com.fentanix.api.imex.ImportReader;
import com.fentanix.api.imex.ImportStream;
import com.fentanix.api.query.SearchSQL;
import com.fentanix.api.query.SearchScope;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.memory.Setup;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.imex.ExportOptions;
import com.fentanix.imex.Exporter;
import com.fentanix.imex.ImportAuditRecord;
import com.fentanix.imex.ImportController;
import com.fentanix.imex.ImportOptions;
import com.fentanix.imex.ImportUpdate;
import com.fentanix.imex.Importer;
import com.fentanix.imex.manifest.ExportManifestReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import javax.xml.stream.XMLStreamException;

/**
 * Exports a folder of invoices from a source object store of the in-memory repository
 * stand-in: the folder, its documents with their content and versions, and an annotation,
 * with the documents' user class Invoice, its property templates and a choice list; then
 * imports the export file into an object store of a second domain that lacks the class, and
 * imports it again with ImportUpdate.IF_NEWER (nothing is newer) and ImportUpdate.ALWAYS;
 * last, audits an import into a fresh target with ImportOption.AUDIT_ONLY (audit.xml).
 * Prints each run's status and counts with the export and first import logs, the files
 * written, one imported document, and each audit record's object and changed properties.
 * Usage: ImexExample [work directory]
 */
public class ImexExample {

    public static final Id SOURCE_STORE_ID = new Id("{5A5A0001-0000-0000-0000-000000000001}");
    private static final String ROOT_FOLDER_ID = "{0F1E2D3C-4B5A-6978-8796-A5B4C3D2E1F0}";
    /** Include options that bring along a folder's contents, their versions and annotations. */
    public static final String FOLDER_OPTIONS = "<IncludeContentOfFolder>1</IncludeContentOfFolder>"
            + "<IncludeDocVers>1</IncludeDocVers><IncludeAnnotations>1</IncludeAnnotations>";
    /** Include options that bring along the objects' user classes, their property templates and choice lists. */
    public static final String CLASS_OPTIONS = "<IncludeClasses>1</IncludeClasses><IncludeGlobalPropDefs>1</IncludeGlobalPropDefs>"
            + "<IncludeCVLs>1</IncludeCVLs>";

    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : "target/example");
        if (dir.exists()) {
            // The files of an earlier run are removed, so the list below shows this run's.
            try (Stream<Path> old = Files.walk(dir.toPath())) {
                old.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        Domain source = Factory.Domain.getInstance(Factory.Connection.getConnection("source"), null);
        IndependentlyPersistableObject folder = createSourceContent(source);

        File exportFile = new File(dir, "export.xml");
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        String manifest = manifest(manifestItem("Folder", folder.getObjectReference().getObjectIdentity(),
                FOLDER_OPTIONS + CLASS_OPTIONS));
        Exporter exporter = export(source, manifest, exportFile, log);
        System.out.println("Export status: " + exporter.getStatus());
        System.out.print(log.toString(StandardCharsets.UTF_8.name()));
        System.out.println("Files written:");
        try (Stream<Path> files = Files.walk(dir.toPath())) {
            files.filter(Files::isRegularFile).forEach(f -> System.out.println("  " + dir.toPath().relativize(f)));
        }

        // The import half: into a second domain whose object store has the source store's Id,
        // keeping the objects' Ids and their system properties. The store has no class Invoice:
        // the class, its templates and the choice list come first in the file.
        Connection target = Factory.Connection.getConnection("target");
        ObjectStore targetStore = Setup.createObjectStore(target, "Target", SOURCE_STORE_ID);
        ImportOptions options = new ImportOptions(new ImportOptions.ImportOption[] {
                ImportOptions.ImportOption.IMPORT_OBJECT_ID, ImportOptions.ImportOption.IMPORT_SYSTEM_PROPERTIES });
        log.reset();
        Importer importer = importFile(target, exportFile, options, null, null, log);
        System.out.print(log.toString(StandardCharsets.UTF_8.name()));
        System.out.println("Import: " + counts(importer));
        Document imported = filedDocuments(targetStore, "/Invoices").get(0);
        System.out.println("Imported document " + imported.getObjectReference().getObjectIdentity() + ":");
        for (String name : new String[] { "DocumentTitle", "InvoiceNumber", "Amount", "Status", "MajorVersionNumber",
                "MinorVersionNumber", "VersionStatus", "VersionSeries", "DateCreated", "DateLastModified" }) {
            System.out.println("  " + name + " = " + imported.getProperties().getObjectValue(name));
        }
        System.out.println("  content: " + new String(imported.accessContentStream(0).readAllBytes(), StandardCharsets.UTF_8));

        // Imported again: nothing in the file is newer than in the store, so IF_NEWER skips
        // every object; ALWAYS updates them all but the definitions of the system classes
        // PropertyTemplateString and PropertyTemplateFloat64 (they allow no additions).
        for (ImportUpdate update : new ImportUpdate[] { ImportUpdate.IF_NEWER, ImportUpdate.ALWAYS }) {
            System.out.println("Import again with " + update + ": "
                    + counts(importFile(target, exportFile, options, update, null, new ByteArrayOutputStream())));
        }

        // An audit of the import into a fresh target: with AUDIT_ONLY nothing is saved, and the
        // audit file gets a record per object with its state before (none here) and the state
        // the import would give it. Read back, each record shows the properties it would change.
        Connection fresh = Factory.Connection.getConnection("audit");
        Setup.createObjectStore(fresh, "Target", SOURCE_STORE_ID);
        File auditFile = new File(dir, "audit.xml");
        AuditFile audit = new AuditFile(new FileOutputStream(auditFile));
        Importer auditOnly = importFile(fresh, exportFile, new ImportOptions(new ImportOptions.ImportOption[] {
                ImportOptions.ImportOption.IMPORT_OBJECT_ID, ImportOptions.ImportOption.IMPORT_SYSTEM_PROPERTIES,
                ImportOptions.ImportOption.AUDIT_ONLY }), null, null, new ByteArrayOutputStream(), audit);
        audit.close();
        System.out.println("Audit only: " + counts(auditOnly));
        AuditFile records = new AuditFile(new FileInputStream(auditFile));
        for (ImportAuditRecord record : records.readAll(10)) {
            IndependentlyPersistableObject o = record.getFinished();
            System.out.println("  " + o.getClassName() + " " + o.getObjectReference().getObjectIdentity() + ": "
                    + String.join(", ", changedProperties(record)));
        }
        records.close();
    }

    /**
     * @return the names of the properties the record's finished state holds and its original
     *         lacks or holds with another value, in name order
     */
    private static List<String> changedProperties(ImportAuditRecord record) {
        PropertiesImpl before = record.getOriginal() == null ? new PropertiesImpl()
                : (PropertiesImpl) record.getOriginal().getProperties();
        List<String> names = new ArrayList<String>();
        for (Iterator it = ((PropertiesImpl) record.getFinished().getProperties()).iterator(); it.hasNext();) {
            PropertyImpl p = (PropertyImpl) it.next();
            if (!before.isPropertyPresent(p.getPropertyName())
                    || !Objects.equals(before.getObjectValue(p.getPropertyName()), p.getObjectValue())) {
                names.add(p.getPropertyName());
            }
        }
        names.sort(null);
        return names;
    }

    /**
     * An audit file on a stream: one made on an output stream takes the records of an import
     * (give it to Importer.createImporterInstance and close it after the run); one made on an
     * input stream reads them back.
     */
    public static class AuditFile extends ImportAuditFile {

        public AuditFile(OutputStream out) {
            init(out);
        }

        public AuditFile(InputStream in) throws XMLStreamException {
            init(in);
        }

        /**
         * @return the records left in the file, read size at a time
         */
        public List<ImportAuditRecord> readAll(int size) {
            List<ImportAuditRecord> records = new ArrayList<ImportAuditRecord>();
            for (ImportAuditRecord[] some = readObjects(size); some.length > 0; some = readObjects(size)) {
                records.addAll(List.of(some));
            }
            return records;
        }

        @Override
        public void close() throws XMLStreamException, IOException {
            super.close();
        }
    }

    /**
     * @return the status of the import run and its counts, e.g. "status SUCCESS, processed 7,
     *         created 7, updated 0, skipped 0, failed 0"
     */
    public static String counts(Importer importer) {
        return "status " + importer.getStatus() + ", processed " + importer.getObjectsProcessed()
                + ", created " + importer.getObjectsCreated() + ", updated " + importer.getObjectsUpdated()
                + ", skipped " + importer.getObjectsSkipped() + ", failed " + importer.getObjectsFailed();
    }

    /**
     * Creates an object store for the import in the connection's domain, with the user class
     * Invoice. The objects of an export file go to the store with the Id their references name
     * (the source store's).
     */
    public static ObjectStore createTargetStore(Connection connection, Id id) {
        ObjectStore os = Setup.createObjectStore(connection, "Target", id);
        Setup.createClass(os, "Invoice", "Document", "InvoiceNumber:String", "Amount:Float64");
        return os;
    }

    /**
     * @return the documents the folder with the path holds, each fetched, in the order they
     *         were filed
     */
    public static List<Document> filedDocuments(ObjectStore os, String folderPath) {
        String folderId = os.fetchObject("Folder", folderPath, null).getObjectReference().getObjectIdentity();
        IndependentObjectSet relationships = new SearchScope(os).fetchObjects(new SearchSQL(
                "Select * from ReferentialContainmentRelationship WHERE Tail = Object('" + folderId + "')"), null, null, null);
        List<Document> documents = new ArrayList<Document>();
        Iterator it = relationships.iterator();
        while (it.hasNext()) {
            Id head = ((IndependentObject) it.next()).getProperties().getIdValue("Head");
            documents.add((Document) os.fetchObject("Document", head.toString(), null));
        }
        return documents;
    }

    /**
     * Imports the export file into the connection's domain, with the content files under
     * content/ beside it.
     *
     * @param update the update choice to import with, or null for the one of the options
     */
    public static Importer importFile(Connection connection, File exportFile, ImportOptions options, ImportUpdate update,
            ImportController controller, OutputStream log) throws Exception {
        return importFile(connection, exportFile, options, update, controller, log, null);
    }

    /**
     * Imports the export file as above, writing the audit records (of ImportOption AUDIT_ONLY or
     * AUDIT_WITH_IMPORT) to the audit file; only with a null update, as the Importer factory that
     * takes an audit file has none.
     */
    public static Importer importFile(Connection connection, File exportFile, ImportOptions options, ImportUpdate update,
            ImportController controller, OutputStream log, ImportAuditFile audit) throws Exception {
        HashMap<String, String> config = new HashMap<String, String>();
        config.put(Importer.CONFIG_OPTION_CONTENT_DIRECTORY, new File(exportFile.getParentFile(), "content").getPath());
        try (InputStream in = new FileInputStream(exportFile)) {
            ImportReader reader = new ImportReader(new ImportStream(in, ImportExportNames.EXPORTED_OBJECTS, connection));
            Importer importer = update == null
                    ? Importer.createImporterInstance(reader, options, log, controller, null, config, audit)
                    : Importer.createImporterInstance(reader, options, update, log, controller, null, config);
            importer.runImport();
            return importer;
        }
    }

    /**
     * Creates the source object store with the user class Invoice and the folder /Invoices
     * holding two invoices with content; the second has two versions and an annotation.
     *
     * @return the folder
     */
    public static IndependentlyPersistableObject createSourceContent(Domain domain) {
        ObjectStore os = Setup.createObjectStore(domain.getConnection(), "Source", SOURCE_STORE_ID);
        Setup.createClass(os, "Invoice", "Document", "InvoiceNumber:String", "Amount:Float64", "Status:String:Open|Paid");

        IndependentlyPersistableObject folder = createFolder(os, "Invoices");

        Document first = invoice(os, "INV-1", "first invoice");
        first.save(RefreshMode.REFRESH);
        Document second = invoice(os, "INV-2", "second invoice");
        second.save(RefreshMode.REFRESH);

        // A second version of the second invoice: check it out, change the reservation, check it in.
        Id reservationId = Id.createId();
        second.checkout(ReservationType.COLLABORATIVE, reservationId, "Invoice", null);
        second.save(RefreshMode.REFRESH);
        Document secondV2 = (Document) os.fetchObject("Invoice", reservationId, null);
        secondV2.getProperties().putObjectValue("Amount", Double.valueOf(250.0));
        secondV2.set_ContentElements(content("second invoice, corrected"));
        secondV2.checkin(AutoClassify.DO_NOT_AUTO_CLASSIFY, CheckinType.MAJOR_VERSION);
        secondV2.save(RefreshMode.REFRESH);

        Annotation note = (Annotation) create(os, "Annotation");
        note.getProperties().putObjectValue("AnnotatedObject", secondV2);
        note.set_ContentElements(content("checked by accounting"));
        note.save(RefreshMode.REFRESH);

        for (Document doc : new Document[] { first, secondV2 }) {
            IndependentlyPersistableObject rcr = create(os, "DynamicReferentialContainmentRelationship");
            rcr.getProperties().putObjectValue("Head", doc);
            rcr.getProperties().putObjectValue("Tail", folder);
            rcr.getProperties().putObjectValue("ContainmentName", doc.getProperties().getStringValue("InvoiceNumber"));
            rcr.save(RefreshMode.REFRESH);
        }
        return folder;
    }

    /**
     * @return a new folder with the name in the root folder, saved
     */
    public static IndependentlyPersistableObject createFolder(ObjectStore os, String name) {
        IndependentlyPersistableObject folder = create(os, "Folder");
        folder.getProperties().putObjectValue("FolderName", name);
        folder.getProperties().putObjectValue("Parent", os.getObject("Folder", ROOT_FOLDER_ID));
        folder.save(RefreshMode.REFRESH);
        return folder;
    }

    private static Document invoice(ObjectStore os, String number, String text) {
        Document doc = (Document) create(os, "Invoice");
        doc.getProperties().putObjectValue("DocumentTitle", "Invoice " + number);
        doc.getProperties().putObjectValue("InvoiceNumber", number);
        doc.getProperties().putObjectValue("Amount", Double.valueOf(100.0));
        doc.getProperties().putObjectValue("Status", "Open");
        doc.set_ContentElements(content(text));
        doc.checkin(AutoClassify.DO_NOT_AUTO_CLASSIFY, CheckinType.MAJOR_VERSION);
        return doc;
    }

    /**
     * @return a new object of the class with its Create action (a document in a new version
     *         series), not yet saved
     */
    public static IndependentlyPersistableObject create(ObjectStore os, String className) {
        Id id = Id.createId();
        IndependentlyPersistableObject o = (IndependentlyPersistableObject) os.getObject(className, id);
        o.addPendingAction(new Create(className, id.toString(), null, null, null, null));
        return o;
    }

    private static ContentElementList content(String text) {
        ContentTransfer ct = Factory.ContentTransfer.createInstance();
        ct.setCaptureSource(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        ct.set_ContentType("text/plain");
        ct.set_RetrievalName("content.txt");
        ContentElementList list = Factory.ContentElement.createList();
        list.add(ct);
        return list;
    }

    /**
     * @return a manifest of the source object store listing the items
     */
    public static String manifest(String items) {
        return "<SavedManifest EMVersion=\"1.0\" primaryObjectStore=\"" + SOURCE_STORE_ID + "\">" + items
                + "</SavedManifest>";
    }

    /**
     * @param element the item's element, e.g. Folder or Document
     * @param options include options, e.g. FOLDER_OPTIONS + CLASS_OPTIONS
     * @return a manifest item listing the object with the Id
     */
    public static String manifestItem(String element, String id, String options) {
        return "<" + element + "><Id>" + id + "</Id><IncludeOptions>" + options + "</IncludeOptions></" + element + ">";
    }

    /**
     * Exports what the manifest lists to the file, with content files beside it under
     * content/ and Derby's work files under db/.
     */
    public static Exporter export(Domain domain, String manifest, File exportFile, OutputStream log) throws Exception {
        File dir = exportFile.getParentFile();
        dir.mkdirs();
        HashMap<String, String> config = new HashMap<String, String>();
        config.put(Exporter.CONFIG_OPTION_CONTENT_DIRECTORY, new File(dir, "content").getPath());
        config.put(Exporter.CONFIG_OPTION_TEMPORARY_DIRECTORY, new File(dir, "db").getPath());
        ExportManifestReader reader = new ExportManifestReader(
                new ByteArrayInputStream(manifest.getBytes(StandardCharsets.UTF_8)), domain, log);
        ExportStream stream = new ExportStream(new FileOutputStream(exportFile), ImportExportNames.EXPORTED_OBJECTS);
        Exporter exporter = Exporter.createExporterInstance(domain, reader, new ExportOptions(null),
                new ExportWriter(stream), log, null, config);
        exporter.runExport();
        stream.close();
        return exporter;
    }
}
