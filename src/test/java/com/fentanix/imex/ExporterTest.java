package com.fentanix.imex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fentanix.api.core.Domain;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.RepositoryIdentity;
import com.fentanix.apiimpl.util.LocalizableText;
import com.fentanix.imex.example.ImexExample;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

public class ExporterTest {

    private static final Pattern OBJECT = Pattern.compile(
            "<ExportedObject><ObjectValue classId=\"(\\w+)\" objectId=\"(\\{[^}]+\\})\"");
    private static Domain domain;
    private static String folderId;

    @BeforeClass
    public static void createSource() {
        domain = Factory.Domain.getInstance(Factory.Connection.getConnection("export-test"), null);
        IndependentlyPersistableObject folder = ImexExample.createSourceContent(domain);
        folderId = folder.getObjectReference().getObjectIdentity();
    }

    private static String manifest(String items) {
        return "<SavedManifest EMVersion=\"1.0\" primaryObjectStore=\"" + ImexExample.SOURCE_STORE_ID + "\">" + items
                + "</SavedManifest>";
    }

    private static String folderItem() {
        return "<Folder><Id>" + folderId + "</Id><IncludeOptions><IncludeContentOfFolder>1</IncludeContentOfFolder>"
                + "<IncludeDocVers>1</IncludeDocVers><IncludeAnnotations>1</IncludeAnnotations></IncludeOptions></Folder>";
    }

    @Test
    public void exportsAFolderWithItsDocumentsVersionsAnnotationAndContent() throws Exception {
        File dir = Files.createTempDirectory("export").toFile();
        File file = new File(dir, "export.xml");
        Exporter exporter = ImexExample.export(domain, manifest(folderItem()), file, new ByteArrayOutputStream());
        assertEquals(ExportStatus.SUCCESS, exporter.getStatus());

        String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        List<String> classes = new ArrayList<String>();
        List<String> ids = new ArrayList<String>();
        Matcher m = OBJECT.matcher(xml);
        while (m.find()) {
            classes.add(m.group(1));
            ids.add(m.group(2));
        }
        assertEquals(new HashSet<String>(ids).size(), ids.size());
        assertEquals(1, count(classes, "Folder"));
        assertEquals(3, count(classes, "Invoice"));
        assertEquals(1, count(classes, "Annotation"));
        assertEquals(2, count(classes, "DynamicReferentialContainmentRelationship"));
        // A containment relationship comes after the document and the folder it refers to.
        int firstRelationship = classes.indexOf("DynamicReferentialContainmentRelationship");
        assertTrue(classes.indexOf("Folder") < firstRelationship && classes.indexOf("Invoice") < firstRelationship);

        Set<String> contents = new HashSet<String>();
        for (File f : Files.walk(new File(dir, "content").toPath()).filter(Files::isRegularFile).map(p -> p.toFile())
                .toArray(File[]::new)) {
            contents.add(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        }
        assertEquals(new HashSet<String>(List.of("first invoice", "second invoice", "second invoice, corrected",
                "checked by accounting")), contents);
    }

    @Test
    public void anIdTheStoreDoesNotHoldFailsTheExportButTheOthersAreExported() throws Exception {
        String missing = "{D0C00009-0000-0000-0000-000000000009}";
        File file = new File(Files.createTempDirectory("export").toFile(), "export.xml");
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        Exporter exporter = ImexExample.export(domain, manifest("<Document><Id>" + missing
                + "</Id><IncludeOptions/></Document>" + folderItem()), file, log);
        assertEquals(ExportStatus.FAILURE, exporter.getStatus());
        String text = log.toString(StandardCharsets.UTF_8.name());
        String ref = new RepositoryIdentity("Document", new GlobalIdentity("ObjectStore", ImexExample.SOURCE_STORE_ID),
                new Id(missing)).toString();
        assertTrue(text, text.contains(LocalizableText.IMEX_EXPORT_CAN_NOT_FETCH.toString(new Object[] { ref })));
        String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(xml.contains("objectId=\"" + folderId + "\""));
        assertTrue(!xml.contains("objectId=\"" + missing + "\""));
    }

    private static int count(List<String> values, String value) {
        int n = 0;
        for (String v : values) {
            n += v.equals(value) ? 1 : 0;
        }
        return n;
    }
}
