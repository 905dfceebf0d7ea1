/*
 * Tests the export of the example's invoice folder from a source domain built once for the class:
 * a full export, one whose manifest also names an Id the store lacks, and one whose manifest is
 * not well-formed XML. Each test writes to its own temporary directory, then checks the export
 * file, the content files beside it or the log. Objects are counted by matching the start of each
 * ExportedObject element and capturing its class and Id.
 */
package com.fentanix.imex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fentanix.api.core.Domain;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.RepositoryIdentity;
import com.fentanix.apiimpl.util.LocalizableText;
import com.fentanix.imex.example.ImexExample;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Test;

public class ExporterTest {

    /**
     * Group 1 takes the classId and group 2 the braced objectId; an ExportedObject counts only if
     * its first child is an ObjectValue whose first attributes are classId and then objectId.
     */
    private static final Pattern OBJECT = Pattern.compile(
            "<ExportedObject><ObjectValue classId=\"(\\w+)\" objectId=\"(\\{[^}]+\\})\"");
    private static Domain domain;
    private static String folderId;

    @BeforeClass
    public static void createSource() {
        // The tests share this domain, reached by its own connection name, which
        // createSourceContent fills with the folder, two invoices, the second's new version, an
        // annotation and two containment relationships.
        domain = Factory.Domain.getInstance(Factory.Connection.getConnection("export-test"), null);
        IndependentlyPersistableObject folder = ImexExample.createSourceContent(domain);
        folderId = folder.getObjectReference().getObjectIdentity();
    }

    private static String folderItem() {
        // Only the folder's include options, without CLASS_OPTIONS, so the file holds the folder's
        // objects and no class, template or choice-list definitions.
        return ImexExample.manifestItem("Folder", folderId, ImexExample.FOLDER_OPTIONS);
    }

    @Test
    public void exportsAFolderWithItsDocumentsVersionsAnnotationAndContent() throws Exception {
        File dir = Files.createTempDirectory("export").toFile();
        File file = new File(dir, "export.xml");
        Exporter exporter = ImexExample.export(domain, ImexExample.manifest(folderItem()), file,
                new ByteArrayOutputStream());
        assertEquals(ExportStatus.SUCCESS, exporter.getStatus());

        String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        List<String> classes = new ArrayList<String>();
        List<String> ids = new ArrayList<String>();
        Matcher m = OBJECT.matcher(xml);
        while (m.find()) {
            classes.add(m.group(1));
            ids.add(m.group(2));
        }
        // Seven objects, each written once: 1 folder + 3 invoices (the first and both versions of
        // the second) + 1 annotation + 2 relationships; the set size catches an object written
        // twice.
        assertEquals(7, new HashSet<String>(ids).size());
        assertEquals(7, ids.size());
        assertEquals(1, Collections.frequency(classes, "Folder"));
        assertEquals(3, Collections.frequency(classes, "Invoice"));
        assertEquals(1, Collections.frequency(classes, "Annotation"));
        assertEquals(2, Collections.frequency(classes, "DynamicReferentialContainmentRelationship"));
        // A containment relationship comes after the document and the folder it refers to.
        int firstRelationship = classes.indexOf("DynamicReferentialContainmentRelationship");
        assertTrue(classes.indexOf("Folder") < firstRelationship && classes.indexOf("Invoice") < firstRelationship);

        Set<String> contents = new HashSet<String>();
        try (Stream<Path> files = Files.walk(new File(dir, "content").toPath())) {
            for (Path f : files.filter(Files::isRegularFile).toArray(Path[]::new)) {
                contents.add(new String(Files.readAllBytes(f), StandardCharsets.UTF_8));
            }
        }
        // Texts are compared as a set, so file names and layout under content/ do not matter;
        // these four texts must appear and no other.
        assertEquals(new HashSet<String>(List.of("first invoice", "second invoice", "second invoice, corrected",
                "checked by accounting")), contents);
    }

    @Test
    public void anIdTheStoreDoesNotHoldFailsTheExportButTheOthersAreExported() throws Exception {
        // No object in the source store has this Id; it is listed before the folder, so the
        // folder's export must go on after this item fails.
        String missing = "{D0C00009-0000-0000-0000-000000000009}";
        File file = new File(Files.createTempDirectory("export").toFile(), "export.xml");
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        Exporter exporter = ImexExample.export(domain,
                ImexExample.manifest(ImexExample.manifestItem("Document", missing, "") + folderItem()), file, log);
        assertEquals(ExportStatus.FAILURE, exporter.getStatus());
        String text = log.toString(StandardCharsets.UTF_8.name());
        // The log names the object by this reference: the manifest element's class, the store's
        // global identity and the Id.
        String ref = new RepositoryIdentity("Document", new GlobalIdentity("ObjectStore", ImexExample.SOURCE_STORE_ID),
                new Id(missing)).toString();
        assertTrue(text, text.contains(LocalizableText.IMEX_EXPORT_CAN_NOT_FETCH.toString(new Object[] { ref })));
        String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // One failed item still leaves the folder's seven objects in the file.
        assertEquals(7, OBJECT.matcher(xml).results().count());
        assertFalse(xml.contains("objectId=\"" + missing + "\""));
    }

    @Test
    public void aManifestThatCannotBeReadFailsTheExportAndStopsItsThreads() throws Exception {
        File file = new File(Files.createTempDirectory("export").toFile(), "export.xml");
        try {
            // The trailing unclosed <Folder> makes the manifest unreadable XML.
            ImexExample.export(domain, ImexExample.manifest(folderItem() + "<Folder>"), file, new ByteArrayOutputStream());
            fail("an unreadable manifest exported");
        } catch (EngineRuntimeException e) {
            assertEquals(ExceptionCode.E_UNEXPECTED_EXCEPTION, e.getExceptionCode());
        }
        // Thread.getAllStackTraces lists only live threads, so this checks that no manifest
        // consumer thread outlives the failed run.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            assertFalse(t.getName().equals("ExportManifestConsumer"));
        }
    }
}
