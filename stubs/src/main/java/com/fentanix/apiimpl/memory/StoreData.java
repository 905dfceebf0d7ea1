// Stand-in for the repository host: the contents of one in-memory object store; not the real host.
package com.fentanix.apiimpl.memory;

import com.fentanix.api.constants.FilteredPropertyType;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.FilterElement;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.IndependentObjectSetImpl;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.core.ObjectStoreImpl;
import com.fentanix.apiimpl.core.RepositoryIdentity;
import com.fentanix.apiimpl.core.SubListImpl;
import com.fentanix.apiimpl.property.PropertyImpl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One object store: its objects, kept as private copies by upper-case Id, the class metadata
 * among them (ClassDefinition objects, see Metadata) and the content bytes (the "Content" of
 * each stored ContentTransfer). Callers' objects are filled from the copies and saved into
 * them; every public method holds the store's lock.
 */
public class StoreData {

    public static final String ROOT_FOLDER_ID = "{0F1E2D3C-4B5A-6978-8796-A5B4C3D2E1F0}";

    private static final Pattern QUERY = Pattern.compile(
            "select \\* from (\\w+) where (\\w+) = object\\('([^']+)'\\)", Pattern.CASE_INSENSITIVE);

    public final DomainData domain;
    public final Id id;
    public final String name;
    /** The stored objects by upper-case Id, in the order they were created. */
    final Map<String, EngineObjectImpl> objects = new LinkedHashMap<String, EngineObjectImpl>();

    StoreData(DomainData domain, String name, Id id) {
        this.domain = domain;
        this.name = name;
        this.id = id;
        Metadata.seed(this);
        EngineObjectImpl root = newObject("Folder", new RepositoryIdentity("Folder", reference(), new Id(ROOT_FOLDER_ID)));
        root.getPropertiesImpl().putObjectValue("Id", new Id(ROOT_FOLDER_ID));
        root.getPropertiesImpl().putObjectValue("FolderName", "");
        root.getPropertiesImpl().putObjectValue("PathName", "/");
        root.getPropertiesImpl().putObjectValue("Parent", null);
        objects.put(ROOT_FOLDER_ID, root);
    }

    /**
     * @return a new reference of this store, with its domain's connection
     */
    public GlobalIdentity reference() {
        return new GlobalIdentity("ObjectStore", id, domain.connection);
    }

    public ObjectStoreImpl objectStore() {
        return (ObjectStoreImpl) domain.newGlobalObject(reference());
    }

    /**
     * An unfetched instance of the class, typed by the class's ancestry in this store.
     */
    public EngineObjectImpl newObject(String className, ObjectReferenceBase reference) {
        return newObject(className, reference, null);
    }

    /**
     * @param hint the superclasses to use when the store does not know the class
     */
    EngineObjectImpl newObject(String className, ObjectReferenceBase reference, String[] hint) {
        String[] superClasses = Metadata.superClasses(this, className);
        superClasses = superClasses == null ? hint : superClasses;
        EngineObjectImpl o = ObjectFactory.newObject(className, superClasses, reference, domain.connection);
        o.setScope(objectStore());
        return o;
    }

    /**
     * @return the stored copy with this Id, or the folder with this path; null if none
     */
    synchronized EngineObjectImpl stored(String identity) {
        if (identity == null) {
            return null;
        }
        if (Id.isId(identity)) {
            return objects.get(new Id(identity).toString());
        }
        for (EngineObjectImpl o : objects.values()) {
            if (o.getPropertiesImpl().isPropertyPresent("PathName")
                    && identity.equals(o.getProperties().getStringValue("PathName"))) {
                return o;
            }
        }
        return null;
    }

    /**
     * Fills the target in place with the properties of its stored copy that the filter
     * includes, and gives it the stored class.
     */
    public synchronized void fetch(EngineObjectImpl target, PropertyFilter filter) {
        fetch(target, filter, 0);
    }

    private void fetch(EngineObjectImpl target, PropertyFilter filter, int depth) {
        ObjectReferenceBase ref = (ObjectReferenceBase) target.getObjectReference();
        EngineObjectImpl stored = stored(ref.getObjectIdentity());
        if (stored == null) {
            throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, new Object[] { ref });
        }
        target.setClass(stored.getClassName(), stored.getSuperClasses());
        if (Id.isId(ref.getObjectIdentity())) {
            ref.setClassIdentity(stored.getClassName());
        } else {
            target.setReference((ObjectReferenceBase) ((ObjectReferenceBase) stored.getObjectReference()).clone());
        }
        target.setScope(objectStore());
        Iterator it = stored.getPropertiesImpl().iterator();
        while (it.hasNext()) {
            PropertyImpl p = (PropertyImpl) it.next();
            int recursion = includes(filter, p.getPropertyName(), p.getObjectValue() instanceof List);
            if (recursion >= 0) {
                target.getPropertiesImpl().put(fetched(p, (ObjectReferenceBase) target.getObjectReference(), filter,
                        recursion - depth, depth));
            }
        }
    }

    /**
     * A copy of the stored property for a fetch: a reference is fetched as an object while the
     * filter's recursion allows; content bytes of dependent objects are left out unless the
     * filter names "Content".
     */
    private PropertyImpl fetched(PropertyImpl p, ObjectReferenceBase ref, PropertyFilter filter, int recursion, int depth) {
        Object value = p.getObjectValue();
        if (value instanceof ObjectReferenceBase && recursion > 0) {
            ObjectReferenceBase target = (ObjectReferenceBase) value;
            if (stored(target.getObjectIdentity()) != null) {
                EngineObjectImpl o = newObject(target.getClassIdentity(), (ObjectReferenceBase) target.clone());
                fetch(o, filter, depth + 1);
                return PropertyImpl.create(p.getPropertyName(), o, PropertyImpl.FULL_ACCESS);
            }
        }
        PropertyImpl copy = Values.copy(p, ref);
        if (value instanceof SubListImpl && !named(filter, "Content")) {
            for (Object element : (List) copy.getObjectValue()) {
                ((EngineObjectImpl) element).getPropertiesImpl().removeFromCache("Content");
            }
        }
        return copy;
    }

    /**
     * @return -1 when the filter leaves the property out, else the recursion it allows; a null
     *         filter or one that includes nothing takes every property
     */
    static int includes(PropertyFilter filter, String name, boolean list) {
        if (filter == null) {
            return 0;
        }
        for (String excluded : filter.getExcludeProperties()) {
            if (excluded.equalsIgnoreCase(name)) {
                return -1;
            }
        }
        for (FilterElement e : filter.getIncludeProperties()) {
            for (String included : e.getPropertyNames()) {
                if (included.equalsIgnoreCase(name)) {
                    return recursion(e);
                }
            }
        }
        for (FilterElement e : filter.getIncludeTypes()) {
            FilteredPropertyType type = e.getFilteredPropertyType();
            if ((type == FilteredPropertyType.ANY_LIST) == list) {
                return recursion(e);
            }
        }
        return filter.getIncludeProperties().isEmpty() && filter.getIncludeTypes().isEmpty() ? 0 : -1;
    }

    private static int recursion(FilterElement e) {
        return e.getMaxRecursion() == null ? 0 : e.getMaxRecursion().intValue();
    }

    private static boolean named(PropertyFilter filter, String name) {
        return filter != null && filter.getIncludePropertyNames().contains(name);
    }

    /**
     * Fetches one property into the target and returns it. An ENUM property (see
     * Metadata.enumMembers) is the set of stored objects of the member class whose reflective
     * property points at the target (for Versions, at the target's version series), each
     * fetched with the filter.
     */
    public synchronized Property fetchProperty(EngineObjectImpl target, String propertyName, PropertyFilter filter) {
        EngineObjectImpl stored = stored(target.getObjectReference().getObjectIdentity());
        if (stored == null) {
            throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, new Object[] { target.getObjectReference() });
        }
        String[] members = Metadata.enumMembers(this, stored.getClassName(), propertyName);
        PropertyImpl p;
        if (members != null) {
            String pointedAt = stored.getObjectReference().getObjectIdentity();
            if (propertyName.equalsIgnoreCase("Versions") && stored.getPropertiesImpl().isPropertyPresent("VersionSeries")) {
                pointedAt = stored.getPropertiesImpl().get("VersionSeries").getObjectReference().getObjectIdentity();
            }
            p = PropertyImpl.create(propertyName, select(members[0], members[1], pointedAt, filter),
                    PropertyImpl.FULL_ACCESS);
        } else if (stored.getPropertiesImpl().isPropertyPresent(propertyName)) {
            p = fetched(stored.getPropertiesImpl().get(propertyName), (ObjectReferenceBase) target.getObjectReference(),
                    filter, includes(filter, propertyName, false), 0);
        } else {
            throw new EngineRuntimeException(ExceptionCode.API_PROPERTY_NOT_IN_CACHE, new Object[] { propertyName });
        }
        target.getPropertiesImpl().put(p);
        return p;
    }

    /**
     * The stored objects of the class (or a subclass) whose property refers to the object with
     * the Id, each fetched with the filter; the versions of a series (property VersionSeries)
     * come newest first.
     */
    private IndependentObjectSetImpl select(String className, String propertyName, String objectId, PropertyFilter filter) {
        List result = new ArrayList();
        for (EngineObjectImpl o : new ArrayList<EngineObjectImpl>(objects.values())) {
            if (!Metadata.isOfClass(this, o.getClassName(), className)
                    || !o.getPropertiesImpl().isPropertyPresent(propertyName)) {
                continue;
            }
            Object value = o.getProperties().getObjectValue(propertyName);
            if (value instanceof ObjectReferenceBase
                    && objectId.equalsIgnoreCase(((ObjectReferenceBase) value).getObjectIdentity())) {
                EngineObjectImpl member = newObject(o.getClassName(), (ObjectReferenceBase) ((ObjectReferenceBase) o.getObjectReference()).clone());
                fetch(member, filter);
                result.add(member);
            }
        }
        if (propertyName.equalsIgnoreCase("VersionSeries")) {
            result.sort(Comparator.comparing((Object v) -> versionNumber(v)).reversed());
        }
        return new IndependentObjectSetImpl(result);
    }

    /**
     * @return the stored version's major and minor numbers as one number that sorts like them
     */
    private long versionNumber(Object version) {
        EngineObjectImpl stored = stored(((EngineObjectImpl) version).getObjectReference().getObjectIdentity());
        Object major = stored.getProperties().getObjectValue("MajorVersionNumber");
        Object minor = stored.getProperties().getObjectValue("MinorVersionNumber");
        return (major instanceof Integer ? ((Integer) major).longValue() << 32 : 0)
                + (minor instanceof Integer ? ((Integer) minor).longValue() : 0);
    }

    /**
     * Runs the one query shape the export builds: Select * from X WHERE P = Object('id').
     */
    public synchronized IndependentObjectSetImpl query(String sql, PropertyFilter filter) {
        Matcher m = QUERY.matcher(sql.trim());
        if (!m.matches()) {
            throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER, new Object[] { "SQL", sql });
        }
        return select(m.group(1), m.group(2), m.group(3), filter);
    }

    /**
     * @return the stored bytes of content element index of the document or annotation
     */
    public synchronized InputStream contentStream(String objectId, int index) {
        EngineObjectImpl stored = stored(objectId);
        List elements = stored == null || !stored.getPropertiesImpl().isPropertyPresent("ContentElements") ? null
                : stored.getProperties().getDependentObjectListValue("ContentElements");
        if (elements == null || index >= elements.size()) {
            throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, new Object[] { objectId + " content " + index });
        }
        EngineObjectImpl element = (EngineObjectImpl) elements.get(index);
        return new ByteArrayInputStream((byte[]) element.getProperties().getObjectValue("Content"));
    }

    /**
     * Saves the objects in order, all or nothing (see StoreSave).
     */
    public synchronized void save(List<EngineObjectImpl> toSave, RefreshMode refreshMode) {
        new StoreSave(this).save(toSave, refreshMode);
    }
}
