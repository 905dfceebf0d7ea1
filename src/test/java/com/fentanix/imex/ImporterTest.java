/*
 * Tests the importer against one folder export made once for the class. Each test imports that
 * file, or a rewritten copy of it, into a fresh domain and checks either the importer's counts or
 * a text description of the result against the same description of the source store. The
 * description covers the documents filed in /Invoices with their versions, annotations and
 * content. The tests cover the update and create options, a vetoing and stopping controller,
 * objects that arrive before what they refer to, a wrong root element, and a reader that moves
 * objects to another store.
 */
package com.fentanix.imex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.fentanix.api.core.Annotation;
import com.fentanix.api.core.Connection;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.imex.ImportExportNames;
import com.fentanix.api.imex.ImportReader;
import com.fentanix.api.imex.ImportStream;
import com.fentanix.api.imex.ReaderWriterObject;
import com.fentanix.api.property.Properties;
import com.fentanix.api.property.PropertyIndependentObjectSet;
import com.fentanix.api.util.Id;
import com.fentanix.imex.ImportOptions.ImportCreate;
import com.fentanix.imex.ImportOptions.ImportOption;
import com.fentanix.imex.example.ImexExample;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

public class ImporterTest {

    /**
     * The description compared in most tests includes object Ids and DateLastModified, so imports
     * keep both from the file with these two options.
     */
    private static final ImportOption[] KEEP_IDS_AND_DATES = { ImportOption.IMPORT_OBJECT_ID,
            ImportOption.IMPORT_SYSTEM_PROPERTIES };
    /**
     * Fetched in the setup after the content is created; describe(source) is the expected value in
     * most tests.
     */
    private static ObjectStore source;
    /**
     * Shared by every test; rewrite() writes its altered copies into the same temporary directory,
     * and the reader test finds the exported content in a "content" directory beside it.
     */
    private static File exportFile;
    /**
     * Counts the target domains opened so far, so each connection name is new.
     */
    private static int targets;

    @BeforeClass
    public static void exportSource() throws Exception {
        Domain domain = Factory.Domain.getInstance(Factory.Connection.getConnection("import-test-source"), null);
        // The Id of the folder created by the example is the one item in the export manifest.
        String folderId = ImexExample.createSourceContent(domain).getObjectReference().getObjectIdentity();
        String manifest = ImexExample.manifest(ImexExample.manifestItem("Folder", folderId, ImexExample.FOLDER_OPTIONS));
        source = Factory.ObjectStore.fetchInstance(domain, ImexExample.SOURCE_STORE_ID, null);
        exportFile = new File(Files.createTempDirectory("import").toFile(), "export.xml");
        // The log stream is a throwaway buffer; only the exporter's status is checked.
        Exporter exporter = ImexExample.export(domain, manifest, exportFile, new ByteArrayOutputStream());
        // Every test imports this file, so a failed export stops them all here.
        assertEquals(ExportStatus.SUCCESS, exporter.getStatus());
    }

    /** A connection to a new domain of its own. */
    private static Connection newDomain() {
        // Pre-increment: the first target is "import-test-target-1", the second "-2", and so on.
        return Factory.Connection.getConnection("import-test-target-" + ++targets);
    }

    private static Importer importInto(Connection target, File file, ImportOptions options, ImportController controller)
            throws Exception {
        // Passes null for the update mode, so the importer's default applies; the third test shows
        // that default updates only the one object whose file copy is newer. The log goes to a
        // discarded buffer.
        return ImexExample.importFile(target, file, options, null, controller, new ByteArrayOutputStream());
    }

    @Test
    public void importsTheExportedFolderWithItsDocumentsVersionsAnnotationAndContent() throws Exception {
        Connection target = newDomain();
        ObjectStore os = ImexExample.createTargetStore(target, ImexExample.SOURCE_STORE_ID);
        Importer importer = importInto(target, exportFile, new ImportOptions(KEEP_IDS_AND_DATES), null);
        // All 7 exported objects are created in the empty target store.
        assertEquals("status SUCCESS, processed 7, created 7, updated 0, skipped 0, failed 0", ImexExample.counts(importer));
        assertEquals(describe(source), describe(os));

        // A dependent-object list property written without a value.
        File noPermissions = rewrite("no-permissions.xml", xml -> xml.replaceFirst("(<ObjectValue classId=\"Folder\"[^>]*>)",
                "$1<Property name=\"Permissions\" type=\"DependentList\"/>"));
        // A second domain is needed because the first one already holds objects with these Ids.
        Connection other = newDomain();
        ImexExample.createTargetStore(other, ImexExample.SOURCE_STORE_ID);
        // With IMPORT_PERMISSION_LIST set, the empty Permissions element must not make any object
        // fail.
        assertEquals("status SUCCESS, processed 7, created 7, updated 0, skipped 0, failed 0", ImexExample.counts(importInto(other,
                noPermissions, new ImportOptions(new ImportOption[] { ImportOption.IMPORT_OBJECT_ID,
                        ImportOption.IMPORT_SYSTEM_PROPERTIES, ImportOption.IMPORT_PERMISSION_LIST }), null)));
    }

    @Test
    public void anExistingObjectIsUpdatedAsTheUpdateOptionSaysAndAMissingOneCreatedAsTheCreateOptionSays()
            throws Exception {
        Connection target = newDomain();
        ObjectStore os = ImexExample.createTargetStore(target, ImexExample.SOURCE_STORE_ID);
        // Fills the store first so that later imports meet existing objects.
        importInto(target, exportFile, new ImportOptions(KEEP_IDS_AND_DATES), null);
        // The folder (the first object) is newer in this file than in the store.
        File newerFolder = rewrite("newer-folder.xml", xml -> xml.replaceFirst(
                "(name=\"DateLastModified\" type=\"Date\"><Value>)[^<]+", "$12100-01-01T00:00:00.000Z"));
        // With ImportUpdate.NEVER every object already present is skipped; ImportCreate.ALWAYS has
        // nothing left to create.
        assertEquals("status SUCCESS, processed 7, created 0, updated 0, skipped 7, failed 0", ImexExample.counts(importInto(
                target, newerFolder, new ImportOptions(KEEP_IDS_AND_DATES, ImportUpdate.NEVER, ImportCreate.ALWAYS), null)));
        // Under the default update mode only the folder, whose DateLastModified was pushed to
        // 2100, counts as newer and is updated.
        assertEquals("status SUCCESS, processed 7, created 0, updated 1, skipped 6, failed 0", ImexExample.counts(
                importInto(target, newerFolder, new ImportOptions(KEEP_IDS_AND_DATES), null)));
        // 4102444800000 ms is 2100-01-01T00:00:00Z: 47482 days after 1970 times 86400 s, in
        // milliseconds. The stored date is therefore the rewritten one.
        assertEquals(4102444800000L, os.fetchObject("Folder", "/Invoices", null).getProperties()
                .getDateTimeValue("DateLastModified").getTime());
        // ImportUpdate.ALWAYS updates all 7 objects even though none is newer, and the store still
        // describes like the source.
        assertEquals("status SUCCESS, processed 7, created 0, updated 7, skipped 0, failed 0", ImexExample.counts(importInto(
                target, exportFile, new ImportOptions(KEEP_IDS_AND_DATES, ImportUpdate.ALWAYS, ImportCreate.ALWAYS), null)));
        assertEquals(describe(source), describe(os));

        // Each update mode must survive the round trip through its int value.
        for (ImportUpdate update : new ImportUpdate[] { ImportUpdate.NEVER, ImportUpdate.IF_NEWER, ImportUpdate.ALWAYS }) {
            assertEquals(update, ImportUpdate.getInstanceFromInt(update.getValue()));
        }

        Connection empty = newDomain();
        ObjectStore emptyStore = ImexExample.createTargetStore(empty, ImexExample.SOURCE_STORE_ID);
        // In an empty store nothing exists to update and ImportCreate.NEVER forbids creating, so
        // all 7 objects are skipped.
        assertEquals("status SUCCESS, processed 7, created 0, updated 0, skipped 7, failed 0", ImexExample.counts(importInto(
                empty, exportFile, new ImportOptions(KEEP_IDS_AND_DATES, ImportUpdate.ALWAYS, ImportCreate.NEVER), null)));
        // The folder's absence is shown by the fetch failing with E_OBJECT_NOT_FOUND.
        try {
            emptyStore.fetchObject("Folder", "/Invoices", null);
            fail("created under ImportCreate.NEVER");
        } catch (EngineRuntimeException e) {
            assertEquals(ExceptionCode.E_OBJECT_NOT_FOUND, e.getExceptionCode());
        }
    }

    /** Vetoes every annotation; told to stop, records the counts and stops once one was skipped. */
    private static class Controller implements ImportController {
        /**
         * When false, shouldStop never asks for a stop, and the controller only vetoes.
         */
        final boolean stop;
        /**
         * Holds the counts from the latest shouldStop call, read by the test once the run has
         * ended.
         */
        volatile long[] counts;

        Controller(boolean stop) {
            this.stop = stop;
        }

        public boolean preProcess(IndependentObject source) {
            // A false answer vetoes the object, so each annotation ends up counted as skipped.
            return !(source instanceof Annotation);
        }

        public boolean postProcess(IndependentObject target) {
            return true;
        }

        public boolean shouldStop(long processed, long created, long updated, long skipped, long failed) {
            // Recorded on every call, so after the run the array holds the counts of the last
            // check.
            counts = new long[] { processed, created, updated, skipped, failed };
            // Stopping waits until at least one object is created and one is skipped, so the run
            // is cut only after the annotation has been vetoed.
            return stop && skipped > 0 && created > 0;
        }

        public boolean failure(IndependentObject target, EngineRuntimeException e) {
            return true;
        }
    }

    @Test
    public void aControllerSkipsTheObjectsItVetoesAndStopsTheRunWhenItsCountsSaySo() throws Exception {
        Connection target = newDomain();
        ObjectStore os = ImexExample.createTargetStore(target, ImexExample.SOURCE_STORE_ID);
        // The one vetoed annotation is skipped and the other 6 objects are created.
        Importer vetoed = importInto(target, exportFile, new ImportOptions(KEEP_IDS_AND_DATES), new Controller(false));
        assertEquals("status SUCCESS, processed 7, created 6, updated 0, skipped 1, failed 0", ImexExample.counts(vetoed));
        // The expected text is the source description with its annotation lines removed.
        assertEquals(describe(source).replaceAll("  annotation .*\n", ""), describe(os));

        Controller stopping = new Controller(true);
        Connection other = newDomain();
        ImexExample.createTargetStore(other, ImexExample.SOURCE_STORE_ID);
        // A fresh domain, so this run starts from an empty store like the first one.
        Importer stopped = importInto(other, exportFile, new ImportOptions(KEEP_IDS_AND_DATES), stopping);
        // The run ends with the counts the controller saw when it said stop.
        long[] c = stopping.counts;
        // The status becomes INTERRUPTED and the final counts are those the controller saw when it
        // answered true.
        assertEquals("status INTERRUPTED, processed " + c[0] + ", created " + c[1] + ", updated " + c[2] + ", skipped "
                + c[3] + ", failed " + c[4], ImexExample.counts(stopped));
    }

    @Test
    public void anObjectReferringToOneLaterInTheFileWaitsForIt() throws Exception {
        // The containment relationships and the annotation first, before what they refer to.
        File reordered = rewrite("reordered.xml", xml -> {
            // Without DOTALL, "." does not cross a line break, so this finds each ExportedObject
            // element whose text lies on one line, shortest match first.
            Matcher m = Pattern.compile("<ExportedObject>.*?</ExportedObject>").matcher(xml);
            List<String> first = new ArrayList<String>();
            List<String> rest = new ArrayList<String>();
            while (m.find()) {
                (m.group().matches("<ExportedObject><ObjectValue classId=\"(Dynamic\\w+|Annotation)\".*") ? first : rest)
                        .add(m.group());
            }
            first.addAll(rest);
            // quoteReplacement keeps any "$" or "\" inside the object text from being read as a
            // group reference by replaceFirst.
            String objects = Matcher.quoteReplacement(String.join("", first));
            // With (?s) and a greedy ".*", the match runs from the first ExportedObject start tag
            // to the last end tag and is replaced by the reordered elements.
            return xml.replaceFirst("(?s)<ExportedObject>.*</ExportedObject>", objects);
        });
        Connection target = newDomain();
        ObjectStore os = ImexExample.createTargetStore(target, ImexExample.SOURCE_STORE_ID);
        Importer importer = importInto(target, reordered, new ImportOptions(KEEP_IDS_AND_DATES), null);
        // Although the referring objects come first, the importer still creates all 7 objects, and
        // the result matches the source.
        assertEquals("status SUCCESS, processed 7, created 7, updated 0, skipped 0, failed 0", ImexExample.counts(importer));
        assertEquals(describe(source), describe(os));
    }

    @Test
    public void aStreamWhoseRootIsNotTheExpectedScopeIsRefused() throws Exception {
        // Replacing every occurrence of the ExportedObjects name with the AuditData name changes
        // the root element of the document.
        String xml = new String(Files.readAllBytes(exportFile.toPath()), StandardCharsets.UTF_8).replace(
                ImportExportNames.EXPORTED_OBJECTS, ImportExportNames.AUDIT_DATA);
        try {
            // The ImportStream constructor checks the root against the expected scope and throws
            // IMEX_IMPORT_INVALID_XML_START.
            new ImportStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)),
                    ImportExportNames.EXPORTED_OBJECTS, newDomain());
            fail("accepted a stream whose root is not " + ImportExportNames.EXPORTED_OBJECTS);
        } catch (EngineRuntimeException e) {
            assertEquals(ExceptionCode.IMEX_IMPORT_INVALID_XML_START, e.getExceptionCode());
        }
    }

    @Test
    public void aReaderCanMoveTheObjectsItReadsToAnotherObjectStore() throws Exception {
        Id otherId = new Id("{5A5A0002-0000-0000-0000-000000000002}");
        Connection target = newDomain();
        // The target store gets a different Id from the one written in the file.
        ObjectStore os = ImexExample.createTargetStore(target, otherId);
        HashMap<String, String> config = new HashMap<String, String>();
        // The exported content files lie in the "content" directory beside export.xml, which the
        // importer is told through its config map.
        config.put(Importer.CONFIG_OPTION_CONTENT_DIRECTORY, new File(exportFile.getParentFile(), "content").getPath());
        try (InputStream in = new FileInputStream(exportFile)) {
            // The anonymous reader rewrites the object store Id on each object's reference before
            // the importer receives it, so objects land in the store with otherId.
            ImportReader reader = new ImportReader(new ImportStream(in, ImportExportNames.EXPORTED_OBJECTS, target)) {
                @Override
                public ReaderWriterObject[] readObjects(int size) {
                    ReaderWriterObject[] objects = super.readObjects(size);
                    for (ReaderWriterObject o : objects) {
                        setObjectStoreIdOnReference(o.getObject().getObjectReference(), otherId);
                    }
                    return objects;
                }
            };
            // Built directly rather than through the example helper, so the custom reader can be
            // passed in; the update mode is IF_NEWER and the two nulls leave those arguments
            // unset.
            Importer importer = Importer.createImporterInstance(reader, new ImportOptions(KEEP_IDS_AND_DATES),
                    ImportUpdate.IF_NEWER, new ByteArrayOutputStream(), null, null, config);
            importer.runImport();
            assertEquals("status SUCCESS, processed 7, created 7, updated 0, skipped 0, failed 0",
                    ImexExample.counts(importer));
        }
        // Object Ids and content are unchanged by the move, so the description still equals the
        // source's.
        assertEquals(describe(source), describe(os));
    }

    /**
     * @return a copy of the export file, beside it, with the text changed by the function
     */
    private static File rewrite(String name, UnaryOperator<String> change) throws Exception {
        // The copy is written beside the export file, so it shares that file's directory,
        // including the content directory.
        File file = new File(exportFile.getParentFile(), name);
        String xml = new String(Files.readAllBytes(exportFile.toPath()), StandardCharsets.UTF_8);
        // The change function gets the whole file as one UTF-8 string, and its result is written
        // back in UTF-8.
        Files.write(file.toPath(), change.apply(xml).getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * @return the documents filed in /Invoices (by title), each with its versions (newest first)
     *         and their annotations: Ids, properties, version numbers and status,
     *         DateLastModified and content
     */
    private static String describe(ObjectStore os) throws Exception {
        List<Document> filed = ImexExample.filedDocuments(os, "/Invoices");
        // Sorting by DocumentTitle makes the text independent of the order in which the store
        // returns filed documents.
        filed.sort(Comparator.comparing((Document d) -> d.getProperties().getStringValue("DocumentTitle")));
        StringBuilder s = new StringBuilder();
        for (Document doc : filed) {
            for (Object v : members(doc, "Versions")) {
                Document version = (Document) v;
                Properties p = version.getProperties();
                // One line per version: Id, title, Amount, major.minor number, status,
                // DateLastModified in milliseconds and the text of its first content element.
                s.append(version.getObjectReference().getObjectIdentity() + " " + p.getStringValue("DocumentTitle") + " "
                        + p.getObjectValue("Amount") + " " + version.get_MajorVersionNumber() + "."
                        + version.get_MinorVersionNumber() + " " + version.get_VersionStatus() + " "
                        + p.getDateTimeValue("DateLastModified").getTime() + " " + text(version.accessContentStream(0)) + "\n");
                for (Object a : members(version, "Annotations")) {
                    Annotation annotation = (Annotation) a;
                    // Annotation lines start with two spaces and "annotation", which the
                    // controller test removes with a regex.
                    s.append("  annotation " + annotation.getObjectReference().getObjectIdentity() + " "
                            + text(annotation.accessContentStream(0)) + "\n");
                }
            }
        }
        return s.toString();
    }

    private static String text(InputStream in) throws Exception {
        // Decodes the whole stream as UTF-8 in one read.
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static List<Object> members(IndependentObject o, String enumProperty) {
        List<Object> members = new ArrayList<Object>();
        // The named property is fetched and read as an independent-object set; its members are
        // copied into a list so callers can use a for-each loop.
        Iterator it = ((PropertyIndependentObjectSet) o.fetchProperty(enumProperty, null)).getIndependentObjectSetValue()
                .iterator();
        while (it.hasNext()) {
            members.add(it.next());
        }
        return members;
    }
}
