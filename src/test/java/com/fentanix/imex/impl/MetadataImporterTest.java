/*
 * Tests importing class metadata: a document brings its user class, property templates and choice
 * list; an existing class can keep or drop a user property the file lacks; a class that cannot be
 * imported is reported while the rest of the file still imports. A single source store with a
 * Receipt class and one checked-in document is built once. Each test exports chosen manifest items
 * and imports them into a new domain whose store has the source's Id, with object Ids kept.
 */
package com.fentanix.imex.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fentanix.api.admin.ClassDefinition;
import com.fentanix.api.admin.PropertyDefinition;
import com.fentanix.api.admin.PropertyTemplate;
import com.fentanix.api.constants.AutoClassify;
import com.fentanix.api.constants.CheckinType;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.apiimpl.memory.Setup;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.util.LocalizableText;
import com.fentanix.imex.ExportStatus;
import com.fentanix.imex.Exporter;
import com.fentanix.imex.ImportOptions;
import com.fentanix.imex.ImportOptions.ImportOption;
import com.fentanix.imex.ImportUpdate;
import com.fentanix.imex.Importer;
import com.fentanix.imex.example.ImexExample;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class MetadataImporterTest {

    private static Domain domain;
    private static ObjectStore source;
    private static ClassDefinition receipt;
    private static Document document;
    private static int targets;

    @BeforeClass
    public static void createSource() {
        domain = Factory.Domain.getInstance(Factory.Connection.getConnection("metadata-test-source"), null);
        // Every target store reuses this Id, so the references written in each export file point
        // at the target store.
        source = Setup.createObjectStore(domain.getConnection(), "Source", ImexExample.SOURCE_STORE_ID);
        // Receipt is a Document subclass with a string ReceiptNo and a string State whose choice
        // values are Open and Paid.
        receipt = Setup.createClass(source, "Receipt", "Document", "ReceiptNo:String", "State:String:Open|Paid");
        document = (Document) ImexExample.create(source, "Receipt");
        document.getProperties().putObjectValue("ReceiptNo", "R-1");
        document.getProperties().putObjectValue("State", "Open");
        // Checked in as a major version and saved, so the document exists in the store before any
        // export reads it.
        document.checkin(AutoClassify.DO_NOT_AUTO_CLASSIFY, CheckinType.MAJOR_VERSION);
        document.save(RefreshMode.REFRESH);
    }

    private static String id(IndependentObject o) {
        return o.getObjectReference().getObjectIdentity();
    }

    private static String item(String element, IndependentObject o, String options) {
        return ImexExample.manifestItem(element, id(o), options);
    }

    /**
     * Each export goes to its own temporary directory, so files from different tests never
     * overwrite each other.
     */
    private static File export(String items) throws Exception {
        File file = new File(Files.createTempDirectory("metadata").toFile(), "export.xml");
        Exporter exporter = ImexExample.export(domain, ImexExample.manifest(items), file, new ByteArrayOutputStream());
        // A failed export stops the test here, before any import is attempted.
        assertEquals(ExportStatus.SUCCESS, exporter.getStatus());
        return file;
    }

    /** @return an object store, with the source store's Id, in a new domain of its own */
    private static ObjectStore newTarget() {
        // Each call increments targets first, so every store sits in a domain reached by a new
        // connection name.
        return Setup.createObjectStore(Factory.Connection.getConnection("metadata-test-target-" + ++targets), "Target",
                ImexExample.SOURCE_STORE_ID);
    }

    /** Imports the file into the store's domain with ImportOption.IMPORT_OBJECT_ID and the options. */
    private static Importer importFile(ObjectStore target, File file, ImportOption[] options, ImportUpdate update,
            ByteArrayOutputStream log) throws Exception {
        // IMPORT_OBJECT_ID is placed first and the given options are copied after it; an empty
        // array gives just {IMPORT_OBJECT_ID}.
        ImportOption[] keepIds = new ImportOption[options.length + 1];
        System.arraycopy(options, 0, keepIds, 1, options.length);
        keepIds[0] = ImportOption.IMPORT_OBJECT_ID;
        // The update mode may be null, which leaves the importer's default in place; no controller
        // is used.
        return ImexExample.importFile(target.getConnection(), file, new ImportOptions(keepIds), update, null, log);
    }

    /** The names of the class's user property definitions, in order. */
    private static List<String> userProperties(ObjectStore os, String classId) {
        ClassDefinition cd = (ClassDefinition) os.fetchObject("ClassDefinition", classId, null);
        List<String> names = new ArrayList<String>();
        for (Object o : cd.get_PropertyDefinitions()) {
            PropertyDefinition pd = (PropertyDefinition) o;
            // System-owned definitions are left out, so only the user's properties, in definition
            // order, are returned.
            if (!pd.get_IsSystemOwned()) {
                names.add(pd.get_SymbolicName());
            }
        }
        return names;
    }

    @Test
    public void aDocumentBringsItsUserClassTemplatesAndChoiceListIntoATargetThatLacksThem() throws Exception {
        // CLASS_OPTIONS makes the export carry the document's class and what it depends on.
        File file = export(item("Document", document, ImexExample.CLASS_OPTIONS));
        ObjectStore os = newTarget();
        Importer importer = importFile(os, file, new ImportOption[0], null, new ByteArrayOutputStream());
        // The system class PropertyTemplateString travels too and is skipped: it is not newer
        // than the target's.
        assertEquals("status SUCCESS, processed 6, created 5, updated 0, skipped 1, failed 0", ImexExample.counts(importer));

        // The class keeps the source Id, so it is looked up by Receipt's Id.
        ClassDefinition cd = (ClassDefinition) os.fetchObject("ClassDefinition", id(receipt), null);
        assertEquals("Receipt", cd.get_SymbolicName());
        assertEquals("Document", cd.get_SuperclassDefinition().get_SymbolicName());
        assertEquals(List.of("ReceiptNo", "State"), userProperties(os, id(receipt)));
        // The last property definition is State, the one with a choice list; its ChoiceList
        // property holds a reference to the imported list.
        PropertyImpl choices = (PropertyImpl) ((EngineObject) cd.get_PropertyDefinitions().get(
                cd.get_PropertyDefinitions().size() - 1)).getProperties().get("ChoiceList");
        List<?> values = os.fetchObject("ChoiceList", choices.getObjectReference().getObjectIdentity(), null)
                .getProperties().getDependentObjectListValue("ChoiceValues");
        // Index 1 of the choice values is Paid, the second value declared for State.
        assertEquals("Paid", ((EngineObject) values.get(1)).getProperties().getStringValue("ChoiceStringValue"));

        // The document keeps its Id, its class and both property values.
        Document imported = (Document) os.fetchObject("Document", id(document), null);
        assertEquals("Receipt", imported.getClassName());
        assertEquals("R-1 Open", imported.getProperties().getStringValue("ReceiptNo") + " "
                + imported.getProperties().getStringValue("State"));
    }

    @Test
    public void anExistingClassKeepsOrDropsTheUserPropertyTheSourceLacks() throws Exception {
        // Exports only the class, with its property templates and choice lists, so the file lacks
        // the Note property added below.
        File file = export(item("ClassDefinition", receipt,
                "<IncludeGlobalPropDefs>1</IncludeGlobalPropDefs><IncludeCVLs>1</IncludeCVLs>"));
        ObjectStore os = newTarget();
        // The first import creates the class in the empty target.
        importFile(os, file, new ImportOption[0], null, new ByteArrayOutputStream());
        // Note exists only in the target: a new string template whose class property is appended
        // to Receipt.
        PropertyTemplate note = (PropertyTemplate) ImexExample.create(os, "PropertyTemplateString");
        note.getProperties().putObjectValue("SymbolicName", "Note");
        note.save(RefreshMode.REFRESH);
        ClassDefinition cd = (ClassDefinition) os.fetchObject("ClassDefinition", id(receipt), null);
        cd.get_PropertyDefinitions().add(note.createClassProperty());
        cd.save(RefreshMode.REFRESH);

        // Under ImportUpdate.ALWAYS all 4 objects are updated, and Note stays after the file's two
        // properties.
        Importer merged = importFile(os, file, new ImportOption[0], ImportUpdate.ALWAYS, new ByteArrayOutputStream());
        assertEquals("status SUCCESS, processed 4, created 0, updated 4, skipped 0, failed 0", ImexExample.counts(merged));
        assertEquals(List.of("ReceiptNo", "State", "Note"), userProperties(os, id(receipt)));
        // With REMOVE_DELETED_PROPERTY_DEFINITIONS the same update drops Note, which the file does
        // not contain.
        importFile(os, file, new ImportOption[] { ImportOption.REMOVE_DELETED_PROPERTY_DEFINITIONS },
                ImportUpdate.ALWAYS, new ByteArrayOutputStream());
        assertEquals(List.of("ReceiptNo", "State"), userProperties(os, id(receipt)));
    }

    @Test
    public void aClassThatCannotBeImportedIsReportedAndTheRestOfTheFileImports() throws Exception {
        // Voucher is created but never exported, so Expense reaches the file without its
        // superclass.
        ClassDefinition memo = Setup.createClass(source, "Memo", "Document");
        Setup.createClass(source, "Voucher", "Document");
        ClassDefinition expense = Setup.createClass(source, "Expense", "Voucher");
        ClassDefinition ledger = Setup.createClass(source, "Ledger", "Document");
        ClassDefinition subLedger = Setup.createClass(source, "SubLedger", "Ledger");
        // The folder has no class dependency and must import whatever happens to the classes.
        IndependentlyPersistableObject folder = ImexExample.createFolder(source, "Memos");
        // Memo is still unsaved when Expense, whose superclass the file lacks, comes.
        File file = export(item("ClassDefinition", memo, "") + item("ClassDefinition", expense, "")
                + item("ClassDefinition", ledger, "") + item("ClassDefinition", subLedger, "")
                + item("Folder", folder, ""));
        ObjectStore os = newTarget();
        // The target has a class named Ledger of its own, so the file's Ledger fails.
        Setup.createClass(os, "Ledger", "Document");

        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The log buffer keeps the importer's messages so the test can look for the two failure
        // texts.
        Importer importer = importFile(os, file, new ImportOption[0], null, log);
        // Any failed object makes the run's status FAILURE, while the objects that can be created
        // still are.
        assertEquals("status FAILURE, processed 5, created 3, updated 0, skipped 0, failed 3", ImexExample.counts(importer));
        String text = log.toString(StandardCharsets.UTF_8.name());
        // The expected message names the reference of Expense's class definition in the target
        // store.
        String expenseRef = os.getObject("ClassDefinition", id(expense)).getObjectReference().toString();
        assertTrue(text, text.contains(LocalizableText.IMEX_CAN_NOT_FIND_SUPERCLASS.toString(new Object[] { expenseRef })));
        // SubLedger is skipped because its superclass Ledger failed to import; the message names
        // both Ids.
        assertTrue(text, text.contains(LocalizableText.IMEX_SKIP_IMPORT_SUPERCD_FAILED_TO_IMPORT.toString(
                new Object[] { id(subLedger), id(ledger) })));
        // Memo and the folder both import despite the failures around them.
        assertEquals("Memo", ((ClassDefinition) os.fetchObject("ClassDefinition", id(memo), null)).get_SymbolicName());
        assertEquals(id(folder), id(os.fetchObject("Folder", "/Memos", null)));
    }
}
