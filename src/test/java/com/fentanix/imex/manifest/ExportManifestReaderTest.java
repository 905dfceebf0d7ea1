/*
 * Checks that ExportManifestReader turns manifest items into ManifestObjects that carry an object
 * reference and include options, read in batches until next returns an empty list. One in-memory
 * domain with one object store is set up once for the whole class. Each reader call builds a
 * manifest with ImexExample and replaces the static log, so a test must check the log only after
 * the reader it concerns has run. Bad ids and items without options are reported to that log as
 * localized text.
 */
package com.fentanix.imex.manifest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fentanix.api.core.Domain;
import com.fentanix.api.core.Factory;
import com.fentanix.apiimpl.memory.Setup;
import com.fentanix.apiimpl.util.LocalizableText;
import com.fentanix.imex.example.ImexExample;
import com.fentanix.imex.manifest.IncludeOptions.IncludeOption;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class ExportManifestReaderTest {

    /**
     * Braced GUID strings are compared verbatim with getObjectIdentity, so the reader must hand
     * them back unchanged.
     */
    private static final String DOC_A = "{D0C00001-0000-0000-0000-00000000AB01}";
    private static final String DOC_B = "{D0C00002-0000-0000-0000-00000000AB01}";
    private static final String FOLDER = "{F0000001-0000-0000-0000-00000000AB01}";
    private static Domain domain;
    /** The log of the last reader made. */
    private static ByteArrayOutputStream log;

    @BeforeClass
    public static void createStore() {
        domain = Factory.Domain.getInstance(Factory.Connection.getConnection("manifest-test"), null);
        // The store id is the one named by the objectStore parameter of the second item's
        // reference in the first test.
        Setup.createObjectStore(domain.getConnection(), "ManifestOS", ImexExample.SOURCE_STORE_ID);
    }

    private static ExportManifestReader reader(String items) throws Exception {
        String manifest = ImexExample.manifest(items);
        // Each reader gets a fresh log, so the log never mixes messages from two readers.
        log = new ByteArrayOutputStream();
        return new ExportManifestReader(new ByteArrayInputStream(manifest.getBytes(StandardCharsets.UTF_8)), domain, log);
    }

    private static List<ManifestObject> readAll(ExportManifestReader r, int batch) throws Exception {
        List<ManifestObject> all = new ArrayList<ManifestObject>();
        // The loop ends at the first empty batch, so next must return an empty list, not null,
        // when the manifest is used up; with a batch of 1 there is one call per item plus a final
        // empty call.
        for (List<ManifestObject> part = r.next(batch); !part.isEmpty(); part = r.next(batch)) {
            all.addAll(part);
        }
        return all;
    }

    @Test
    public void readsItemsFlagsAndOtherReferences() throws Exception {
        // The ampersands are written as &amp; because the reference sits in XML text; the asserts
        // below expect the parsed parts separated again.
        String other = "fnce:?objectId=" + DOC_B + "&amp;classId={01A3A8C2-7AEC-11D1-A31B-0020AF9FBB1C}&amp;objectStore="
                + ImexExample.SOURCE_STORE_ID;
        // A batch of 25 is larger than the two items, so one call returns both and the next call
        // returns the empty list.
        List<ManifestObject> items = readAll(reader(ImexExample.manifestItem("Folder", FOLDER,
                "<IncludeContentOfFolder>1</IncludeContentOfFolder><IncludeSubFolders>1</IncludeSubFolders>"
                + "<IncludeAnnotations>0</IncludeAnnotations>")
                + ImexExample.manifestItem("Other", other, "<IncludeDocVers>1</IncludeDocVers>")), 25);
        assertEquals(2, items.size());
        IncludeOptions folderOptions = items.get(0).getIncludeOptions();
        assertEquals(FOLDER, items.get(0).getObjectReference().getObjectIdentity());
        assertEquals("Folder", items.get(0).getObjectReference().getClassIdentity());
        assertTrue(folderOptions.isSet(IncludeOption.CONTENT_OF_FOLDER));
        assertTrue(folderOptions.isSet(IncludeOption.SUB_FOLDERS));
        assertFalse(folderOptions.isSet(IncludeOption.ANNOTATIONS));
        assertEquals(DOC_B, items.get(1).getObjectReference().getObjectIdentity());
        assertEquals(ImexExample.SOURCE_STORE_ID.toString(), items.get(1).getObjectReference().getObjectStoreIdentity());
        assertEquals("{01A3A8C2-7AEC-11D1-A31B-0020AF9FBB1C}", items.get(1).getObjectReference().getClassIdentity());
        assertTrue(items.get(1).getIncludeOptions().isSet(IncludeOption.DOCUMENT_VERSIONS));
    }

    @Test
    public void anItemWithoutIncludeOptionsGetsTheDefaultWithAWarning() throws Exception {
        // An id that is none is warned of and passed over; DOC_A waits when the batch of one fills;
        // DOC_B's options follow it; FOLDER is the last item.
        ExportManifestReader r = reader("<Document><Id>\u0421\u0447\u0451\u0442-7</Id></Document><Document><Id>" + DOC_A + "</Id></Document>"
                + ImexExample.manifestItem("Document", DOC_B, "<IncludeAnnotations>1</IncludeAnnotations>")
                + "<Folder><Id>" + FOLDER + "</Id></Folder>");
        List<ManifestObject> items = readAll(r, 1);
        assertEquals(3, items.size());
        // An item without options gets the default options, whose string value is empty.
        assertEquals("", items.get(0).getIncludeOptions().stringValue());
        assertTrue(items.get(1).getIncludeOptions().isSet(IncludeOption.ANNOTATIONS));
        assertEquals("", items.get(2).getIncludeOptions().stringValue());
        String text = log.toString(StandardCharsets.UTF_8.name());
        assertTrue(text, text.contains(LocalizableText.IMEX_INVALID_OBJECT_ID.toString(new Object[] { "\u0421\u0447\u0451\u0442-7" })));
        // Four elements give three items because the bad id is skipped; items 0 and 2 are DOC_A
        // and FOLDER, the two without options, and item 1 is DOC_B, which must not be warned of.
        for (int i : new int[] { 0, 2 }) {
            String warning = LocalizableText.IMEX_MISSING_INCLUDE_OPTION.toString(
                    new Object[] { items.get(i).getObjectReference().toString() });
            assertTrue(text, text.contains(warning));
        }
        assertFalse(text.contains(LocalizableText.IMEX_MISSING_INCLUDE_OPTION.toString(
                new Object[] { items.get(1).getObjectReference().toString() })));
    }
}
