// Stand-in for the repository host: the class metadata of an in-memory object store; not the real host.
package com.fentanix.apiimpl.memory;

import com.fentanix.api.admin.PropertyDefinition;
import com.fentanix.api.constants.Cardinality;
import com.fentanix.api.constants.GuidConstants;
import com.fentanix.api.constants.PropertyPersistence;
import com.fentanix.api.constants.PropertySettability;
import com.fentanix.api.core.Connection;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.DependentIdentity;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.core.PropertyDefinitionImpl;
import com.fentanix.apiimpl.core.RepositoryIdentity;
import com.fentanix.apiimpl.core.SubListImpl;
import com.fentanix.apiimpl.property.PropertyImpl;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * The class metadata of a store. The store's ClassDefinition objects are the metadata: each
 * holds its Id, SymbolicName, SuperclassDefinition (a reference; no value at a root) and, in
 * PropertyDefinitions, the definitions of all the properties of the class, inherited ones first
 * (copies of the superclass's entries, same PrimaryIds). A property definition is a dependent
 * object of class PropertyDefinition&lt;Type&gt;; it holds SymbolicName, PrimaryId, Cardinality,
 * Settability and PersistenceType (the int values of the constants), IsValueRequired,
 * IsSystemOwned and, for object-valued ones, RequiredClassId and (ENUM) ReflectivePropertyId.
 * <p>
 * A new store gets the system classes of the table below, with fixed Ids derived from their
 * names (ContentTransfer and ContentReference have the GuidConstants Ids); a system property has
 * the same PrimaryId in every class. Everything here holds the store's lock.
 */
public class Metadata {

    /** The property types; PropertyDefinition&lt;Type&gt; and PropertyTemplate&lt;Type&gt; are the classes. */
    static final String[] TYPES = { "String", "Integer32", "Float64", "Boolean", "DateTime", "Id", "Binary", "Object" };

    // Property rows: Name:Type:Cardinality(S|L|E):Settability(RW|BC|OC|RO)[:RequiredClass[.ReflectiveProperty]][:req]
    // (req: IsValueRequired). An ENUM property's row names its member class and the property of
    // the members that points back.
    private static final String INDEPENDENT = "Id:Id:S:OC Creator:String:S:RO DateCreated:DateTime:S:RO"
            + " LastModifier:String:S:RO DateLastModified:DateTime:S:RO";
    private static final String SECURED = " Owner:String:S:RW Permissions:Object:L:RW:AccessPermission";
    private static final String ANNOTATIONS = " Annotations:Object:E:RO:Annotation.AnnotatedObject";
    private static final String CONTAINERS = " Containers:Object:E:RO:ReferentialContainmentRelationship.Head";

    /** The system classes: name, superclass (empty at a root), properties; superclasses first. */
    private static final String[][] SYSTEM_CLASSES = {
        { "Document", "", INDEPENDENT + SECURED + ANNOTATIONS + CONTAINERS
                + " DocumentTitle:String:S:RW Name:String:S:RO MajorVersionNumber:Integer32:S:RO"
                + " MinorVersionNumber:Integer32:S:RO VersionStatus:Integer32:S:RO IsReserved:Boolean:S:RO"
                + " IsCurrentVersion:Boolean:S:RO DateCheckedIn:DateTime:S:RO VersionSeries:Object:S:RO:VersionSeries"
                + " ContentSize:Float64:S:RO ContentElements:Object:L:BC:ContentTransfer"
                + " Versions:Object:E:RO:Document.VersionSeries StoragePolicy:Object:S:BC:StoragePolicy"
                + " CmRetentionDate:DateTime:S:RW" },
        { "Folder", "", INDEPENDENT + SECURED + ANNOTATIONS
                + " FolderName:String:S:RW Parent:Object:S:RW:Folder:req PathName:String:S:RO"
                + " Containees:Object:E:RO:ReferentialContainmentRelationship.Tail"
                + " SubFolders:Object:E:RO:Folder.Parent IsHiddenContainer:Boolean:S:RW" },
        { "CustomObject", "", INDEPENDENT + SECURED + ANNOTATIONS + CONTAINERS },
        { "Annotation", "", INDEPENDENT + SECURED
                + " AnnotatedObject:Object:S:RW:Document:req ContentElements:Object:L:RW:ContentTransfer"
                + " DescriptiveText:String:S:RW ContentSize:Float64:S:RO" },
        { "ReferentialContainmentRelationship", "", INDEPENDENT
                + " Head:Object:S:RW:Document:req Tail:Object:S:RW:Folder:req ContainmentName:String:S:RW" },
        { "DynamicReferentialContainmentRelationship", "ReferentialContainmentRelationship", "" },
        { "VersionSeries", "", INDEPENDENT
                + " CurrentVersion:Object:S:RO:Document ReleasedVersion:Object:S:RO:Document"
                + " Versions:Object:E:RO:Document.VersionSeries IsReserved:Boolean:S:RO" },
        { "ContentTransfer", "", "ContentType:String:S:RW RetrievalName:String:S:RW Content:Binary:S:OC"
                + " ContentSize:Float64:S:RO ElementSequenceNumber:Integer32:S:RO" },
        { "ContentReference", "", "ContentType:String:S:RW ContentLocation:String:S:RW"
                + " ElementSequenceNumber:Integer32:S:RO" },
        { "ClassDefinition", "", INDEPENDENT
                + " SymbolicName:String:S:RW:req DisplayName:String:S:RW SuperclassDefinition:Object:S:RO:ClassDefinition"
                + " PropertyDefinitions:Object:L:RW:PropertyDefinition IsSystemOwned:Boolean:S:RO"
                + " AllowsPropertyAdditions:Boolean:S:RO ProtectedPropertyCount:Integer32:S:RO"
                + " ImmediateSubclassDefinitions:Object:E:RO:ClassDefinition.SuperclassDefinition" },
        { "PropertyTemplate", "", INDEPENDENT
                + " SymbolicName:String:S:RW:req DisplayName:String:S:RW DisplayNames:Object:L:RW:LocalizedString"
                + " Cardinality:Integer32:S:OC Settability:Integer32:S:RW IsValueRequired:Boolean:S:RW"
                + " ChoiceList:Object:S:RW:ChoiceList" },
        { "PropertyTemplateString", "PropertyTemplate", "" },
        { "PropertyTemplateInteger32", "PropertyTemplate", "" },
        { "PropertyTemplateFloat64", "PropertyTemplate", "" },
        { "PropertyTemplateBoolean", "PropertyTemplate", "" },
        { "PropertyTemplateDateTime", "PropertyTemplate", "" },
        { "PropertyTemplateId", "PropertyTemplate", "" },
        { "PropertyTemplateBinary", "PropertyTemplate", "" },
        { "PropertyTemplateObject", "PropertyTemplate", "RequiredClassId:Id:S:RW" },
        { "PropertyDefinition", "", "SymbolicName:String:S:RW:req DisplayName:String:S:RW PrimaryId:Id:S:RO"
                + " PropertyTemplate:Object:S:RO:PropertyTemplate Cardinality:Integer32:S:RO"
                + " Settability:Integer32:S:RW IsValueRequired:Boolean:S:RW PersistenceType:Integer32:S:RO"
                + " IsSystemOwned:Boolean:S:RO IsHidden:Boolean:S:RW ChoiceList:Object:S:RW:ChoiceList" },
        { "PropertyDefinitionString", "PropertyDefinition", "" },
        { "PropertyDefinitionInteger32", "PropertyDefinition", "" },
        { "PropertyDefinitionFloat64", "PropertyDefinition", "" },
        { "PropertyDefinitionBoolean", "PropertyDefinition", "" },
        { "PropertyDefinitionDateTime", "PropertyDefinition", "" },
        { "PropertyDefinitionId", "PropertyDefinition", "" },
        { "PropertyDefinitionBinary", "PropertyDefinition", "" },
        { "PropertyDefinitionObject", "PropertyDefinition", "RequiredClassId:Id:S:RW ReflectivePropertyId:Id:S:RW" },
        { "ChoiceList", "", INDEPENDENT
                + " DisplayName:String:S:RW DataType:Integer32:S:OC ChoiceValues:Object:L:RW:Choice" },
        { "Choice", "", "DisplayName:String:S:RW DisplayNames:Object:L:RW:LocalizedString ChoiceType:Integer32:S:OC"
                + " ChoiceStringValue:String:S:RW ChoiceIntegerValue:Integer32:S:RW" },
        { "LocalizedString", "", "LocalizedText:String:S:RW LocaleName:String:S:RW" },
        { "AccessPermission", "", "GranteeName:String:S:RW AccessType:Integer32:S:RW AccessMask:Integer32:S:RW"
                + " InheritableDepth:Integer32:S:RW PermissionSource:Integer32:S:RO" },
        { "StoragePolicy", "", INDEPENDENT + " DisplayName:String:S:RW" },
    };

    /** The system classes users may add properties to (AllowsPropertyAdditions). */
    private static final String EXTENSIBLE = " Document Folder CustomObject Annotation"
            + " ReferentialContainmentRelationship DynamicReferentialContainmentRelationship ";

    /** The classes of domain-level objects, described in every domain. */
    private static final String[][] DOMAIN_CLASSES = {
        { "ObjectStore", "", "Id:Id:S:RO Name:String:S:RO DisplayName:String:S:RW" },
        { "Domain", "", "Id:Id:S:RO Name:String:S:RW" },
    };

    /** Per store: upper-case class name to the upper-case Id of its definition (checked on use). */
    private static final Map<StoreData, Map<String, String>> nameIndex = new WeakHashMap<StoreData, Map<String, String>>();

    private Metadata() {
    }

    /** Puts the system class definitions into a new store. */
    static void seed(StoreData store) {
        Date now = new Date();
        for (String[] row : SYSTEM_CLASSES) {
            EngineObjectImpl superDef = row[1].isEmpty() ? null : classDefinition(store, row[1]);
            Id id = classId(row[0]);
            EngineObjectImpl def = store.newObject("ClassDefinition", new RepositoryIdentity("ClassDefinition",
                    store.reference(), id));
            fill(def, id, row[0], superDef, true, EXTENSIBLE.contains(" " + row[0] + " "), now,
                    systemPropertyDefinitions(row[2], store.domain.connection));
            store.objects.put(id.toString(), def);
        }
    }

    /**
     * @return the definitions of a domain-level class (ObjectStore or Domain; name or Id):
     *         a transient definition followed by none (they are roots); null if unknown
     */
    public static List<EngineObjectImpl> domainClassDefinitions(DomainData domain, String nameOrId) {
        for (String[] row : DOMAIN_CLASSES) {
            Id id = classId(row[0]);
            if (row[0].equalsIgnoreCase(nameOrId) || Id.isId(nameOrId) && id.equals(new Id(nameOrId))) {
                EngineObjectImpl def = ObjectFactory.newObject("ClassDefinition", new String[0],
                        new GlobalIdentity("ClassDefinition", id, domain.connection), domain.connection);
                fill(def, id, row[0], null, true, false, new Date(0),
                        systemPropertyDefinitions(row[2], domain.connection));
                List<EngineObjectImpl> result = new ArrayList<EngineObjectImpl>();
                result.add(def);
                return result;
            }
        }
        return null;
    }

    /**
     * @return the store's own copy of the definition of the class (symbolic name ignoring case,
     *         or Id), or null if there is none; callers must not change it
     */
    public static EngineObjectImpl classDefinition(StoreData store, String nameOrId) {
        if (nameOrId == null) {
            return null;
        }
        synchronized (store) {
            if (Id.isId(nameOrId)) {
                EngineObjectImpl o = store.objects.get(new Id(nameOrId).toString());
                return isClassDefinition(o) ? o : null;
            }
            Map<String, String> index;
            synchronized (nameIndex) {
                index = nameIndex.get(store);
                if (index == null) {
                    index = new HashMap<String, String>();
                    nameIndex.put(store, index);
                }
            }
            String key = nameOrId.toUpperCase(Locale.ROOT);
            EngineObjectImpl def = indexed(store, index, key, nameOrId);
            if (def == null) {
                index.clear();
                for (EngineObjectImpl o : store.objects.values()) {
                    String name = isClassDefinition(o) ? symbolicName(o) : null;
                    if (name != null) {
                        index.put(name.toUpperCase(Locale.ROOT), o.getObjectReference().getObjectIdentity());
                    }
                }
                def = indexed(store, index, key, nameOrId);
            }
            return def;
        }
    }

    private static EngineObjectImpl indexed(StoreData store, Map<String, String> index, String key, String name) {
        String id = index.get(key);
        EngineObjectImpl o = id == null ? null : store.objects.get(id);
        return isClassDefinition(o) && name.equalsIgnoreCase(symbolicName(o)) ? o : null;
    }

    /**
     * @return copies of the definition of the class (name or Id) and of its superclasses'
     *         definitions, nearest first; null if the store does not know the class
     */
    public static List<EngineObjectImpl> classDefinitions(StoreData store, String nameOrId) {
        synchronized (store) {
            EngineObjectImpl def = classDefinition(store, nameOrId);
            if (def == null) {
                return null;
            }
            List<EngineObjectImpl> result = new ArrayList<EngineObjectImpl>();
            result.add(def);
            result.addAll(ancestry(store, def));
            for (int i = 0; i < result.size(); i++) {
                EngineObjectImpl d = result.get(i);
                EngineObjectImpl copy = (EngineObjectImpl) d.clone(false, null);
                Values.copyProperties(d, copy, (ObjectReferenceBase) copy.getObjectReference());
                result.set(i, copy);
            }
            return result;
        }
    }

    /** @return the ancestry of the class (nearest first, root last), or null if the store does not know it */
    static String[] superClasses(StoreData store, String classNameOrId) {
        synchronized (store) {
            EngineObjectImpl def = classDefinition(store, classNameOrId);
            if (def == null) {
                return null;
            }
            List<String> names = new ArrayList<String>();
            for (EngineObjectImpl d : ancestry(store, def)) {
                if (symbolicName(d) != null) {
                    names.add(symbolicName(d));
                }
            }
            return names.toArray(new String[names.size()]);
        }
    }

    /** @return whether className is classOrSuperclass (a name or Id) or one of its subclasses */
    static boolean isOfClass(StoreData store, String className, String classOrSuperclass) {
        if (className.equalsIgnoreCase(classOrSuperclass)) {
            return true;
        }
        synchronized (store) {
            EngineObjectImpl def = classDefinition(store, className);
            if (def == null) {
                return false;
            }
            List<EngineObjectImpl> chain = ancestry(store, def);
            chain.add(0, def);
            for (EngineObjectImpl d : chain) {
                if (classOrSuperclass.equalsIgnoreCase(symbolicName(d)) || Id.isId(classOrSuperclass)
                        && classOrSuperclass.equalsIgnoreCase(d.getObjectReference().getObjectIdentity())) {
                    return true;
                }
            }
            return false;
        }
    }

    /** @return {member class, reflective property} of an ENUM property of the class, or null */
    static String[] enumMembers(StoreData store, String className, String propertyName) {
        synchronized (store) {
            EngineObjectImpl def = classDefinition(store, className);
            EngineObjectImpl pd = def == null ? null : propertyDefinition(def, propertyName);
            if (pd == null || PropertyDefinitionImpl.cardinality(StoreSave.value(pd, "Cardinality")) != Cardinality.ENUM) {
                return null;
            }
            Object memberClass = StoreSave.value(pd, "RequiredClassId");
            Object reflective = StoreSave.value(pd, "ReflectivePropertyId");
            EngineObjectImpl member = memberClass == null ? null : classDefinition(store, memberClass.toString());
            if (member == null || reflective == null) {
                return null;
            }
            for (EngineObjectImpl mpd : propertyDefinitions(member)) {
                if (reflective.equals(StoreSave.value(mpd, "PrimaryId"))) {
                    return new String[] { symbolicName(member), symbolicName(mpd) };
                }
            }
            return null;
        }
    }

    /**
     * Fills a new class definition: Id, SymbolicName, DisplayName, SuperclassDefinition,
     * IsSystemOwned, AllowsPropertyAdditions, the creation properties and PropertyDefinitions
     * (copies of the superclass's entries followed by copies of own); ProtectedPropertyCount is
     * all entries of a system class and the inherited ones of a user class.
     */
    static void fill(EngineObjectImpl def, Id id, String name, EngineObjectImpl superDef, boolean system,
            boolean extensible, Date date, List<EngineObjectImpl> own) {
        ObjectReferenceBase ref = (ObjectReferenceBase) def.getObjectReference();
        StoreSave.put(def, "Id", id);
        StoreSave.put(def, "SymbolicName", name);
        StoreSave.put(def, "DisplayName", name);
        StoreSave.put(def, "SuperclassDefinition", superDef == null ? null
                : classReference(ref, "ClassDefinition", new Id(superDef.getObjectReference().getObjectIdentity())));
        StoreSave.put(def, "IsSystemOwned", Boolean.valueOf(system));
        StoreSave.put(def, "AllowsPropertyAdditions", Boolean.valueOf(extensible));
        putCreated(def, date);
        List<EngineObjectImpl> definitions = new ArrayList<EngineObjectImpl>();
        if (superDef != null) {
            definitions.addAll(propertyDefinitions(superDef));
        }
        int inherited = definitions.size();
        definitions.addAll(own);
        List copies = new ArrayList();
        for (int i = 0; i < definitions.size(); i++) {
            copies.add(Values.copyDependent(definitions.get(i), ref, "PropertyDefinitions", i));
        }
        StoreSave.put(def, "PropertyDefinitions", new SubListImpl(PropertyDefinition.class, copies, null, null));
        StoreSave.put(def, "ProtectedPropertyCount", Integer.valueOf(system ? copies.size() : inherited));
    }

    /**
     * @return a reference to the class with the Id, in the store (or domain) of ref
     */
    static ObjectReferenceBase classReference(ObjectReferenceBase ref, String classIdentity, Id id) {
        GlobalIdentity os = ref.getObjectStoreReference();
        if (os != null) {
            return new RepositoryIdentity(classIdentity, (GlobalIdentity) os.clone(), id);
        }
        return new GlobalIdentity(classIdentity, id, ref instanceof GlobalIdentity ? ((GlobalIdentity) ref).getConnection() : null);
    }

    /** Puts Creator, DateCreated, LastModifier and DateLastModified (the user, the date). */
    static void putCreated(EngineObjectImpl o, Date date) {
        StoreSave.put(o, "Creator", StoreSave.USER);
        StoreSave.put(o, "DateCreated", new Date(date.getTime()));
        StoreSave.put(o, "LastModifier", StoreSave.USER);
        StoreSave.put(o, "DateLastModified", new Date(date.getTime()));
    }

    private static List<EngineObjectImpl> systemPropertyDefinitions(String rows, Connection connection) {
        List<EngineObjectImpl> result = new ArrayList<EngineObjectImpl>();
        for (String row : rows.trim().split(" +")) {
            if (row.isEmpty()) {
                continue;
            }
            String[] f = row.split(":");
            String className = "PropertyDefinition" + f[1];
            EngineObjectImpl pd = ObjectFactory.newObject(className, new String[] { "PropertyDefinition" },
                    new DependentIdentity(className, null, "PropertyDefinitions", result.size()), connection);
            Cardinality card = f[2].equals("E") ? Cardinality.ENUM : f[2].equals("L") ? Cardinality.LIST : Cardinality.SINGLE;
            PropertySettability settability = f[3].equals("RO") ? PropertySettability.READ_ONLY
                    : f[3].equals("OC") ? PropertySettability.SETTABLE_ONLY_ON_CREATE
                    : f[3].equals("BC") ? PropertySettability.SETTABLE_ONLY_BEFORE_CHECKIN : PropertySettability.READ_WRITE;
            PropertyPersistence persistence = card == Cardinality.ENUM ? PropertyPersistence.NOT_PERSISTENT
                    : PropertyPersistence.OWN_COLUMN;
            boolean required = false;
            StoreSave.put(pd, "SymbolicName", f[0]);
            StoreSave.put(pd, "PrimaryId", propertyId(f[0]));
            StoreSave.put(pd, "Cardinality", Integer.valueOf(card.getValue()));
            StoreSave.put(pd, "Settability", Integer.valueOf(settability.getValue()));
            StoreSave.put(pd, "PersistenceType", Integer.valueOf(persistence.getValue()));
            for (int i = 4; i < f.length; i++) {
                if (f[i].equals("req")) {
                    required = true;
                } else {
                    int dot = f[i].indexOf('.');
                    StoreSave.put(pd, "RequiredClassId", classId(dot < 0 ? f[i] : f[i].substring(0, dot)));
                    if (dot >= 0) {
                        StoreSave.put(pd, "ReflectivePropertyId", propertyId(f[i].substring(dot + 1)));
                    }
                }
            }
            StoreSave.put(pd, "IsValueRequired", Boolean.valueOf(required));
            StoreSave.put(pd, "IsSystemOwned", Boolean.TRUE);
            StoreSave.put(pd, "IsHidden", Boolean.FALSE);
            result.add(pd);
        }
        return result;
    }

    /** @return the fixed Id of a system class */
    static Id classId(String name) {
        if (name.equals("ContentTransfer")) {
            return GuidConstants.Class_ContentTransfer;
        } else if (name.equals("ContentReference")) {
            return GuidConstants.Class_ContentReference;
        }
        return nameId("class:" + name);
    }

    /** @return the fixed PrimaryId of a system property */
    static Id propertyId(String name) {
        return nameId("property:" + name);
    }

    private static Id nameId(String s) {
        return new Id(UUID.nameUUIDFromBytes(s.getBytes(StandardCharsets.UTF_8)).toString());
    }

    /** @return the superclasses' definitions (the store's copies), nearest first */
    private static List<EngineObjectImpl> ancestry(StoreData store, EngineObjectImpl def) {
        List<EngineObjectImpl> result = new ArrayList<EngineObjectImpl>();
        EngineObjectImpl d = superclassDefinition(store, def);
        while (d != null && !result.contains(d) && d != def) {
            result.add(d);
            d = superclassDefinition(store, d);
        }
        return result;
    }

    private static EngineObjectImpl superclassDefinition(StoreData store, EngineObjectImpl def) {
        if (!def.getPropertiesImpl().isPropertyPresent("SuperclassDefinition")) {
            return null;
        }
        PropertyImpl p = def.getPropertiesImpl().get("SuperclassDefinition");
        return p.getObjectReference() == null ? null : classDefinition(store, p.getObjectReference().getObjectIdentity());
    }

    /** @return the entries of the definition's PropertyDefinitions (empty if none) */
    static List<EngineObjectImpl> propertyDefinitions(EngineObjectImpl def) {
        Object list = StoreSave.value(def, "PropertyDefinitions");
        return list instanceof List ? new ArrayList<EngineObjectImpl>((List<EngineObjectImpl>) list)
                : new ArrayList<EngineObjectImpl>();
    }

    private static EngineObjectImpl propertyDefinition(EngineObjectImpl def, String propertyName) {
        for (EngineObjectImpl pd : propertyDefinitions(def)) {
            if (propertyName.equalsIgnoreCase(symbolicName(pd))) {
                return pd;
            }
        }
        return null;
    }

    static boolean isClassDefinition(EngineObjectImpl o) {
        return o != null && o.getClassName() != null
                && o.getClassName().toLowerCase(Locale.ROOT).endsWith("classdefinition");
    }

    static String symbolicName(EngineObjectImpl o) {
        Object name = StoreSave.value(o, "SymbolicName");
        return name instanceof String ? (String) name : null;
    }

}
