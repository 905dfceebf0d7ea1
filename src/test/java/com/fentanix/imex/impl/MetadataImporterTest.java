package com.fentanix.imex.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fentanix.api.action.Create;
import com.fentanix.api.admin.ClassDefinition;
import com.fentanix.api.admin.PropertyDefinition;
import com.fentanix.api.admin.PropertyTemplate;
import com.fentanix.api.constants.AutoClassify;
import com.fentanix.api.constants.CheckinType;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.Connection;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.memory.Setup;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.util.LocalizableText;
import com.fentanix.imex.ExportStatus;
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

    private static final Id STORE_ID = new Id("{5A5A0005-0000-0000-0000-000000000005}");
    private static final String ROOT_FOLDER_ID = "{0F1E2D3C-4B5A-6978-8796-A5B4C3D2E1F0}";
    private static Domain domain;
    private static ObjectStore source;
    private static ClassDefinition receipt;
    private static Document document;
    private static int targets;

    @BeforeClass
    public static void createSource() {
        domain = Factory.Domain.getInstance(Factory.Connection.getConnection("metadata-test-source"), null);
        source = Setup.createObjectStore(domain.getConnection(), "Source", STORE_ID);
        receipt = Setup.createClass(source, "Receipt", "Document", "ReceiptNo:String", "State:String:Open|Paid");
        document = (Document) create("Receipt");
        document.getProperties().putObjectValue("ReceiptNo", "R-1");
        document.getProperties().putObjectValue("State", "Open");
        document.checkin(AutoClassify.DO_NOT_AUTO_CLASSIFY, CheckinType.MAJOR_VERSION);
        document.save(RefreshMode.REFRESH);
    }

    private static IndependentlyPersistableObject create(String className) {
        Id id = Id.createId();
        IndependentlyPersistableObject o = (IndependentlyPersistableObject) source.getObject(className, id);
        o.addPendingAction(new Create(className, id.toString(), null, null, null, null));
        return o;
    }

    private static String id(IndependentObject o) {
        return o.getObjectReference().getObjectIdentity();
    }

    private static String item(String element, IndependentObject o, String options) {
        return "<" + element + "><Id>" + id(o) + "</Id><IncludeOptions>" + options + "</IncludeOptions></" + element + ">";
    }

    private static File export(String items) throws Exception {
        File file = new File(Files.createTempDirectory("metadata").toFile(), "export.xml");
        String manifest = "<SavedManifest EMVersion=\"1.0\" primaryObjectStore=\"" + STORE_ID + "\">" + items
                + "</SavedManifest>";
        assertEquals(ExportStatus.SUCCESS, ImexExample.export(domain, manifest, file, new ByteArrayOutputStream()).getStatus());
        return file;
    }

    private static Connection newTarget() {
        Connection target = Factory.Connection.getConnection("metadata-test-target-" + ++targets);
        Setup.createObjectStore(target, "Target", STORE_ID);
        return target;
    }

    private static ObjectStore store(Connection target) {
        return Factory.ObjectStore.getInstance(Factory.Domain.getInstance(target, null), STORE_ID);
    }

    private static Importer importFile(Connection target, File file, ImportOption[] options, ImportUpdate update,
            ByteArrayOutputStream log) throws Exception {
        ImportOption[] keepIds = new ImportOption[options.length + 1];
        System.arraycopy(options, 0, keepIds, 1, options.length);
        keepIds[0] = ImportOption.IMPORT_OBJECT_ID;
        return ImexExample.importFile(target, file, new ImportOptions(keepIds), update, null, log);
    }

    private static String counts(Importer importer) {
        return importer.getStatus() + " " + importer.getObjectsProcessed() + " " + importer.getObjectsCreated() + " "
                + importer.getObjectsUpdated() + " " + importer.getObjectsSkipped() + " " + importer.getObjectsFailed();
    }

    /** The names of the class's user property definitions, in order. */
    private static List<String> userProperties(ObjectStore os, String classId) {
        ClassDefinition cd = (ClassDefinition) os.fetchObject("ClassDefinition", classId, null);
        List<String> names = new ArrayList<String>();
        for (Object o : cd.get_PropertyDefinitions()) {
            PropertyDefinition pd = (PropertyDefinition) o;
            if (!pd.get_IsSystemOwned()) {
                names.add(pd.get_SymbolicName());
            }
        }
        return names;
    }

    @Test
    public void aDocumentBringsItsUserClassTemplatesAndChoiceListIntoATargetThatLacksThem() throws Exception {
        File file = export(item("Document", document,
                "<IncludeClasses>1</IncludeClasses><IncludeGlobalPropDefs>1</IncludeGlobalPropDefs><IncludeCVLs>1</IncludeCVLs>"));
        Connection target = newTarget();
        ObjectStore os = store(target);
        Importer importer = importFile(target, file, new ImportOption[0], null, new ByteArrayOutputStream());
        // The system class PropertyTemplateString travels too and is skipped: it is not newer
        // than the target's.
        assertEquals("SUCCESS 6 5 0 1 0", counts(importer));

        ClassDefinition cd = (ClassDefinition) os.fetchObject("ClassDefinition", id(receipt), null);
        assertEquals("Receipt", cd.get_SymbolicName());
        assertEquals("Document", cd.get_SuperclassDefinition().get_SymbolicName());
        assertEquals(List.of("ReceiptNo", "State"), userProperties(os, id(receipt)));
        PropertyImpl choices = (PropertyImpl) ((EngineObject) cd.get_PropertyDefinitions().get(
                cd.get_PropertyDefinitions().size() - 1)).getProperties().get("ChoiceList");
        List<?> values = os.fetchObject("ChoiceList", choices.getObjectReference().getObjectIdentity(), null)
                .getProperties().getDependentObjectListValue("ChoiceValues");
        assertEquals("Paid", ((EngineObject) values.get(1)).getProperties().getStringValue("ChoiceStringValue"));

        Document imported = (Document) os.fetchObject("Document", id(document), null);
        assertEquals("Receipt", imported.getClassName());
        assertEquals("R-1 Open", imported.getProperties().getStringValue("ReceiptNo") + " "
                + imported.getProperties().getStringValue("State"));
    }

    @Test
    public void anExistingClassKeepsOrDropsTheUserPropertyTheSourceLacks() throws Exception {
        File file = export(item("ClassDefinition", receipt,
                "<IncludeGlobalPropDefs>1</IncludeGlobalPropDefs><IncludeCVLs>1</IncludeCVLs>"));
        Connection target = newTarget();
        ObjectStore os = store(target);
        importFile(target, file, new ImportOption[0], null, new ByteArrayOutputStream());
        Id noteId = Id.createId();
        PropertyTemplate note = (PropertyTemplate) os.getObject("PropertyTemplateString", noteId);
        note.addPendingAction(new Create("PropertyTemplateString", noteId.toString(), null, null, null, null));
        note.getProperties().putObjectValue("SymbolicName", "Note");
        note.save(RefreshMode.REFRESH);
        ClassDefinition cd = (ClassDefinition) os.fetchObject("ClassDefinition", id(receipt), null);
        cd.get_PropertyDefinitions().add(note.createClassProperty());
        cd.save(RefreshMode.REFRESH);

        Importer merged = importFile(target, file, new ImportOption[0], ImportUpdate.ALWAYS, new ByteArrayOutputStream());
        assertEquals("SUCCESS 4 0 4 0 0", counts(merged));
        assertEquals(List.of("ReceiptNo", "State", "Note"), userProperties(os, id(receipt)));
        importFile(target, file, new ImportOption[] { ImportOption.REMOVE_DELETED_PROPERTY_DEFINITIONS },
                ImportUpdate.ALWAYS, new ByteArrayOutputStream());
        assertEquals(List.of("ReceiptNo", "State"), userProperties(os, id(receipt)));
    }

    @Test
    public void aClassThatCannotBeImportedIsReportedAndTheRestOfTheFileImports() throws Exception {
        ClassDefinition memo = Setup.createClass(source, "Memo", "Document");
        Setup.createClass(source, "Voucher", "Document");
        ClassDefinition expense = Setup.createClass(source, "Expense", "Voucher");
        ClassDefinition ledger = Setup.createClass(source, "Ledger", "Document");
        ClassDefinition subLedger = Setup.createClass(source, "SubLedger", "Ledger");
        IndependentlyPersistableObject folder = create("Folder");
        folder.getProperties().putObjectValue("FolderName", "Memos");
        folder.getProperties().putObjectValue("Parent", source.getObject("Folder", ROOT_FOLDER_ID));
        folder.save(RefreshMode.REFRESH);
        // Memo is still unsaved when Expense, whose superclass the file lacks, comes.
        File file = export(item("ClassDefinition", memo, "") + item("ClassDefinition", expense, "")
                + item("ClassDefinition", ledger, "") + item("ClassDefinition", subLedger, "")
                + item("Folder", folder, ""));
        Connection target = newTarget();
        ObjectStore os = store(target);
        // The target has a class named Ledger of its own, so the file's Ledger fails.
        Setup.createClass(os, "Ledger", "Document");

        ByteArrayOutputStream log = new ByteArrayOutputStream();
        Importer importer = importFile(target, file, new ImportOption[0], null, log);
        assertEquals("FAILURE 5 3 0 0 3", counts(importer));
        String text = log.toString(StandardCharsets.UTF_8.name());
        String expenseRef = os.getObject("ClassDefinition", id(expense)).getObjectReference().toString();
        assertTrue(text, text.contains(LocalizableText.IMEX_CAN_NOT_FIND_SUPERCLASS.toString(new Object[] { expenseRef })));
        assertTrue(text, text.contains(LocalizableText.IMEX_SKIP_IMPORT_SUPERCD_FAILED_TO_IMPORT.toString(
                new Object[] { id(subLedger), id(ledger) })));
        assertEquals("Memo", ((ClassDefinition) os.fetchObject("ClassDefinition", id(memo), null)).get_SymbolicName());
        assertEquals(id(folder), id(os.fetchObject("Folder", "/Memos", null)));
    }
}
