// Stand-in for the repository host: saving objects into an in-memory object store; not the real host.
package com.fentanix.apiimpl.memory;

import com.fentanix.api.action.Checkin;
import com.fentanix.api.action.Checkout;
import com.fentanix.api.action.Create;
import com.fentanix.api.action.DemoteVersion;
import com.fentanix.api.action.PendingAction;
import com.fentanix.api.action.PromoteVersion;
import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.constants.VersionStatus;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.ContentTransferImpl;
import com.fentanix.apiimpl.core.DependentIdentity;
import com.fentanix.apiimpl.core.DocumentImpl;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.EngineObjectUtil;
import com.fentanix.apiimpl.core.FolderImpl;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.core.RepositoryIdentity;
import com.fentanix.apiimpl.core.SubListImpl;
import com.fentanix.apiimpl.core.VersionSeriesImpl;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.property.PropertyImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One all-or-nothing save of a list of objects into a store (run under the store's lock by
 * StoreData.save).
 * <p>
 * The objects are applied in list order to copies: a stored object is copied before its first
 * change, new objects are kept aside, and the copies replace the stored objects only when every
 * object succeeded. Then the saved objects lose their pending actions and dirty flags (and are
 * refreshed in place with RefreshMode.REFRESH). On a failure the store, the pending actions and
 * the dirty flags stay as they were; only a content capture stream that was read is replaced by
 * a stream over the same bytes, so the object can be saved again.
 * <p>
 * Per object: its Create action (if any) makes the new stored object; its present and dirty
 * properties are written (object values as references to objects that must exist in the store or
 * be created earlier in the same save, else E_OBJECT_NOT_FOUND; dependent lists replaced whole,
 * content streams read into bytes); then its version actions run; then the system stamps
 * (Creator/DateCreated on create, LastModifier/DateLastModified always) are set unless the
 * object supplies them as dirty properties; a folder gets its PathName. A class definition's
 * SymbolicName must not name another class of the store.
 * <p>
 * Versions: each document belongs to a VersionSeries object (CurrentVersion, ReleasedVersion,
 * Reservation, IsReserved). VersionStatus values: 1 released, 2 in process, 3 reservation,
 * 4 superseded. Of the importer's internal members only MajorVersionNumber/MinorVersionNumber
 * (on create and with a version action) and, for dependent objects, ElementSequenceNumber and
 * PrimaryId are applied; the other system values count only when sent as dirty properties.
 */
class StoreSave {

    /** The user every change is made by, the system metadata's creation included. */
    static final String USER = "Administrator";

    static final int RELEASED = VersionStatus.RELEASED.getValue();
    static final int IN_PROCESS = VersionStatus.IN_PROCESS.getValue();
    static final int RESERVATION = VersionStatus.RESERVATION.getValue();
    static final int SUPERSEDED = VersionStatus.SUPERSEDED.getValue();

    /** Properties the store keeps itself on every object: dirty values for them are ignored. */
    private static final List<String> MANAGED = Arrays.asList("id", "this", "classdescription", "pathname");

    /** Version properties the store keeps itself on documents. */
    private static final List<String> MANAGED_VERSION = Arrays.asList("versionseries", "versionstatus", "isreserved",
            "iscurrentversion", "majorversionnumber", "minorversionnumber", "currentversion", "releasedversion",
            "reservation");

    /** Properties of a checked-out version that its reservation does not take over. */
    private static final List<String> NOT_INHERITED = Arrays.asList("id", "datecheckedin", "creator", "datecreated",
            "lastmodifier", "datelastmodified", "iscurrentversion", "versionstatus", "isreserved", "majorversionnumber",
            "minorversionnumber", "versionseries");

    private final StoreData store;
    private final Date now = new Date();
    /** Copies of the stored objects this save creates or changes, by upper-case Id. */
    private final Map<String, EngineObjectImpl> copies = new LinkedHashMap<String, EngineObjectImpl>();
    /** The Id each saved object was created with. */
    private final Map<EngineObjectImpl, Id> createdIds = new IdentityHashMap<EngineObjectImpl, Id>();
    /** Keys of the reservations a Checkout of this save created that no Create has taken yet. */
    private final List<String> checkedOutReservations = new ArrayList<String>();
    /** Whether the last Create took over such a reservation (it then keeps its creation stamps). */
    private boolean tookOverReservation;

    StoreSave(StoreData store) {
        this.store = store;
    }

    void save(List<EngineObjectImpl> objects, RefreshMode refreshMode) {
        Map<EngineObjectImpl, Boolean> saved = new IdentityHashMap<EngineObjectImpl, Boolean>();
        List<EngineObjectImpl> order = new ArrayList<EngineObjectImpl>();
        try {
            for (EngineObjectImpl o : objects) {
                // the same instance twice is saved once
                if (saved.put(o, Boolean.TRUE) == null) {
                    apply(o);
                    order.add(o);
                }
            }
        } catch (EngineRuntimeException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }
        store.objects.putAll(copies);
        for (EngineObjectImpl o : order) {
            Id id = createdIds.get(o);
            ObjectReferenceBase ref = (ObjectReferenceBase) o.getObjectReference();
            if (id != null && ref != null && !id.toString().equalsIgnoreCase(ref.getObjectIdentity())) {
                o.setObjectId(id);
            }
            o.clearPendingActions();
            clearDirty(o);
        }
        if (refreshMode == RefreshMode.REFRESH) {
            for (EngineObjectImpl o : order) {
                store.fetch(o, null);
            }
        }
    }

    private void apply(EngineObjectImpl o) {
        PendingAction[] actions = o.getPendingActions();
        EngineObjectImpl target = null;
        tookOverReservation = false;
        for (PendingAction a : actions) {
            if (a instanceof Create) {
                if (target != null) {
                    throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER,
                            new Object[] { "Create", o.getObjectReference() + " (created twice)" });
                }
                target = create(o, (Create) a);
            }
        }
        boolean created = target != null;
        if (!created) {
            ObjectReferenceBase ref = (ObjectReferenceBase) o.getObjectReference();
            EngineObjectImpl found = ref == null ? null : find(ref.getObjectIdentity());
            if (found == null) {
                throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, new Object[] { ref });
            }
            target = writable(key(found));
        }
        writeProperties(o, target);
        if (Metadata.isClassDefinition(target)) {
            checkClassName(target);
        }
        for (PendingAction a : actions) {
            if (a instanceof Checkin) {
                checkin(o, target, (Checkin) a);
            } else if (a instanceof Checkout) {
                checkout(target, (Checkout) a);
            } else if (a instanceof PromoteVersion) {
                promote(o, target);
            } else if (a instanceof DemoteVersion) {
                demote(o, target);
            }
        }
        if (created && !tookOverReservation) {
            stamp(o, target, "Creator", USER);
            stamp(o, target, "DateCreated", now);
        }
        stamp(o, target, "LastModifier", USER);
        stamp(o, target, "DateLastModified", now);
        if (target instanceof FolderImpl) {
            placeFolder(target);
        }
    }

    // ---- creating ----

    private EngineObjectImpl create(EngineObjectImpl o, Create c) {
        String className = checkClass(c.getClassId() != null ? c.getClassId() : o.getClassName());
        Id id;
        if (c.getObjectId() != null) {
            id = new Id(c.getObjectId());
        } else {
            id = o.getObjectId() != null ? o.getObjectId() : Id.createId();
        }
        createdIds.put(o, id);
        if (checkedOutReservations.remove(id.toString())) {
            // the reservation a checkout earlier in this save made: the Create takes it over
            tookOverReservation = true;
            return copies.get(id.toString());
        }
        EngineObjectImpl target = newStored(className, id);
        if (target instanceof DocumentImpl) {
            startVersion(o, target, c.getVersionSeriesId());
        }
        return target;
    }

    /**
     * @return the class's symbolic name: a class given by Id is named by its stored
     *         ClassDefinition's SymbolicName; E_BAD_CLASSID for a class the store does not know
     */
    private String checkClass(String className) {
        if (className != null && Id.isId(className)) {
            EngineObjectImpl definition = lookup(new Id(className).toString());
            if (definition != null && value(definition, "SymbolicName") instanceof String) {
                className = (String) value(definition, "SymbolicName");
            }
        }
        if (className == null
                || (Metadata.superClasses(store, className) == null && EngineObjectUtil.findRoot(className) == null)) {
            throw new EngineRuntimeException(ExceptionCode.E_BAD_CLASSID, new Object[] { className });
        }
        return className;
    }

    /**
     * A new stored object of the class with the Id (and its Id property), kept aside until the
     * commit; an Id in use is an error.
     */
    private EngineObjectImpl newStored(String className, Id id) {
        String key = id.toString();
        if (lookup(key) != null) {
            throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER,
                    new Object[] { "objectId", key + " (an object with this Id exists)" });
        }
        EngineObjectImpl target = store.newObject(className, new RepositoryIdentity(className, store.reference(), id));
        put(target, "Id", id);
        copies.put(key, target);
        return target;
    }

    // ---- properties ----

    private void writeProperties(EngineObjectImpl o, EngineObjectImpl target) {
        boolean root = key(target).equals(StoreData.ROOT_FOLDER_ID);
        ObjectReferenceBase targetRef = (ObjectReferenceBase) target.getObjectReference();
        Iterator it = o.getPropertiesImpl().iterator();
        while (it.hasNext()) {
            PropertyImpl p = (PropertyImpl) it.next();
            String name = p.getPropertyName();
            String lower = name.toLowerCase();
            if (!p.isDirty() || MANAGED.contains(lower) || p.getObjectValue() instanceof IndependentObjectSet
                    || (target instanceof DocumentImpl && MANAGED_VERSION.contains(lower))
                    || (root && (lower.equals("parent") || lower.equals("foldername")))) {
                continue;
            }
            put(target, name, storedValue(p, targetRef, value(target, name)));
        }
    }

    /**
     * The value to store for the property: object values become references to stored objects,
     * dependent lists lists of stored copies, content streams bytes; other values are copied.
     *
     * @param old the stored value the new one replaces (for a content list: the elements whose
     *        bytes are kept when an element comes without Content)
     */
    private Object storedValue(PropertyImpl p, ObjectReferenceBase parentRef, Object old) {
        Object value = p.getObjectValue();
        if (value == null) {
            return null;
        } else if (value instanceof SubListImpl) {
            SubListImpl list = (SubListImpl) value;
            List elements = new ArrayList();
            for (int i = 0; i < list.size(); i++) {
                elements.add(storedElement((EngineObjectImpl) list.get(i), parentRef, p.getPropertyName(), i,
                        old instanceof List ? (List) old : null));
            }
            return new SubListImpl(list.getContainedType(), elements, null, null);
        } else if (value instanceof ObjectReferenceBase || value instanceof EngineObject) {
            return storedReference(value, p.getPropertyName());
        } else if (value instanceof InputStream) {
            return bytes(p);
        } else if (value instanceof byte[]) {
            return ((byte[]) value).clone();
        }
        return Values.copy(value, parentRef, p.getPropertyName());
    }

    /**
     * A stored copy of a dependent object with all its properties (a property definition also
     * with the unsent ones of the old entry, see keepUnsent); a content element gets its
     * ElementSequenceNumber (internal member, else its own, else the index), its bytes (from its
     * Content, else from the old element with the same sequence number) and ContentSize.
     */
    private EngineObjectImpl storedElement(EngineObjectImpl e, ObjectReferenceBase parentRef, String propertyName,
            int index, List oldElements) {
        EngineObjectImpl copy = (EngineObjectImpl) e.clone(false, null);
        DependentIdentity ref = new DependentIdentity(e.getClassName(), parentRef, propertyName, index);
        copy.setReference(ref);
        Iterator it = e.getPropertiesImpl().iterator();
        while (it.hasNext()) {
            PropertyImpl p = (PropertyImpl) it.next();
            put(copy, p.getPropertyName(), storedValue(p, ref, value(copy, p.getPropertyName())));
        }
        Object primaryId = e.getInternalMembers().get("PrimaryId");
        if (primaryId instanceof Id && value(copy, "PrimaryId") == null) {
            put(copy, "PrimaryId", primaryId);
        }
        keepUnsent(copy, value(copy, "PrimaryId"), oldElements, ref);
        if (copy instanceof ContentTransferImpl) {
            Object sequence = e.getInternalMembers().get("ElementSequenceNumber");
            if (!(sequence instanceof Integer)) {
                sequence = value(copy, "ElementSequenceNumber");
            }
            if (!(sequence instanceof Integer)) {
                sequence = Integer.valueOf(index);
            }
            put(copy, "ElementSequenceNumber", sequence);
            if (value(copy, "Content") == null && oldElements != null) {
                for (Object old : oldElements) {
                    EngineObjectImpl oldElement = (EngineObjectImpl) old;
                    if (sequence.equals(value(oldElement, "ElementSequenceNumber")) && value(oldElement, "Content") != null) {
                        put(copy, "Content", value(oldElement, "Content"));
                        break;
                    }
                }
            }
            Object content = value(copy, "Content");
            if (content instanceof byte[]) {
                put(copy, "ContentSize", Double.valueOf(((byte[]) content).length));
            }
        }
        return copy;
    }

    /**
     * Refuses (E_BAD_PARAMETER) a class definition whose SymbolicName another class of the store
     * has (in any case).
     */
    private void checkClassName(EngineObjectImpl definition) {
        Object name = value(definition, "SymbolicName");
        for (EngineObjectImpl o : view()) {
            if (o != definition && Metadata.isClassDefinition(o) && name instanceof String
                    && ((String) name).equalsIgnoreCase(Metadata.symbolicName(o))) {
                throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER,
                        new Object[] { "SymbolicName", name + " (another class has this name)" });
            }
        }
    }

    /**
     * A property definition the old list holds under the same PrimaryId keeps the old values of
     * the properties the new element does not send (an update sends only what may change).
     */
    private static void keepUnsent(EngineObjectImpl copy, Object primaryId, List oldElements, ObjectReferenceBase ref) {
        for (int i = 0; primaryId != null && oldElements != null && i < oldElements.size(); i++) {
            EngineObjectImpl old = (EngineObjectImpl) oldElements.get(i);
            if (primaryId.equals(value(old, "PrimaryId"))) {
                Iterator it = old.getPropertiesImpl().iterator();
                while (it.hasNext()) {
                    PropertyImpl p = (PropertyImpl) it.next();
                    if (!copy.getPropertiesImpl().isPropertyPresent(p.getPropertyName())) {
                        copy.getPropertiesImpl().put(Values.copy(p, ref));
                    }
                }
                return;
            }
        }
    }

    /**
     * The stored reference for an object value: a domain-level (global) or dependent reference is
     * kept; any other must name an object of this store (by Id or folder path) that exists or is
     * created earlier in this save, or an existing object of another store of the domain.
     */
    private ObjectReferenceBase storedReference(Object value, String propertyName) {
        ObjectReferenceBase ref = null;
        if (value instanceof ObjectReferenceBase) {
            ref = (ObjectReferenceBase) value;
        } else if (value instanceof EngineObjectImpl) {
            ref = (ObjectReferenceBase) ((EngineObjectImpl) value).getObjectReference();
        }
        if (ref == null) {
            throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER, new Object[] { propertyName, value });
        }
        if (ref instanceof GlobalIdentity || ref instanceof DependentIdentity) {
            return (ObjectReferenceBase) ref.clone();
        }
        String osId = ref.getObjectStoreIdentity();
        EngineObjectImpl target;
        if (osId == null || isThisStore(osId)) {
            target = find(ref.getObjectIdentity());
        } else {
            StoreData other = store.domain.store(osId);
            target = other == null ? null : other.stored(ref.getObjectIdentity());
        }
        if (target == null) {
            throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, new Object[] { ref });
        }
        return reference(target);
    }

    private boolean isThisStore(String osId) {
        return Id.isId(osId) ? new Id(osId).equals(store.id) : osId.equalsIgnoreCase(store.name);
    }

    /**
     * Reads the property's capture stream fully and puts a stream over the same bytes in its
     * place (the property stays as dirty as it was).
     */
    private static byte[] bytes(PropertyImpl p) {
        InputStream in = (InputStream) p.getObjectValue();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            throw new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, new Object[] { p.getPropertyName() });
        }
        byte[] bytes = out.toByteArray();
        p.setInstanceValue(new ByteArrayInputStream(bytes));
        return bytes;
    }

    private void stamp(EngineObjectImpl o, EngineObjectImpl target, String name, Object value) {
        if (!supplied(o, name)) {
            put(target, name, value instanceof Date ? new Date(((Date) value).getTime()) : value);
        }
    }

    /**
     * @return whether the object sends a value for the property (present, dirty, not null)
     */
    private static boolean supplied(EngineObjectImpl o, String name) {
        return o.getPropertiesImpl().isPropertyPresent(name) && o.getPropertiesImpl().get(name).isDirty()
                && o.getPropertiesImpl().get(name).getObjectValue() != null;
    }

    // ---- folders ----

    /**
     * Sets the folder's PathName from its parent's and its FolderName (the root folder keeps "/"),
     * and those of its subfolders when it changed.
     */
    private void placeFolder(EngineObjectImpl folder) {
        String key = key(folder);
        if (key.equals(StoreData.ROOT_FOLDER_ID)) {
            return;
        }
        EngineObjectImpl parent = target(folder, "Parent");
        for (EngineObjectImpl p = parent; p != null; p = target(p, "Parent")) {
            if (key(p).equals(key)) {
                throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER,
                        new Object[] { "Parent", folder.getObjectReference() + " (a folder cannot contain itself)" });
            }
            if (key(p).equals(StoreData.ROOT_FOLDER_ID)) {
                break;
            }
        }
        Object name = value(folder, "FolderName");
        Object parentPath = parent == null ? null : value(parent, "PathName");
        String path = null;
        if (name != null && parentPath != null) {
            path = ((String) parentPath).endsWith("/") ? parentPath + (String) name : parentPath + "/" + name;
        }
        Object old = value(folder, "PathName");
        put(folder, "PathName", path);
        if (old != null && !old.equals(path)) {
            for (EngineObjectImpl o : view()) {
                if (o instanceof FolderImpl && refersTo(o, "Parent", key)) {
                    placeFolder(writable(key(o)));
                }
            }
        }
    }

    // ---- versions ----

    /**
     * Puts a new document into its version series (created when it does not exist) as the
     * series' reservation; in a new series it is also the current version.
     */
    private void startVersion(EngineObjectImpl o, EngineObjectImpl doc, String versionSeriesId) {
        Id vsId = versionSeriesId == null ? Id.createId() : new Id(versionSeriesId);
        EngineObjectImpl vs = writable(vsId.toString());
        if (vs == null) {
            vs = newStored("VersionSeries", vsId);
            put(vs, "CurrentVersion", null);
            put(vs, "ReleasedVersion", null);
            put(vs, "Reservation", null);
            put(vs, "IsReserved", Boolean.FALSE);
        } else if (!(vs instanceof VersionSeriesImpl)) {
            throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER, new Object[] { "VersionSeries", vsId });
        }
        if (value(vs, "Reservation") != null) {
            throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER,
                    new Object[] { "VersionSeries", vsId + " (the series has a reservation already)" });
        }
        EngineObjectImpl current = target(vs, "CurrentVersion");
        put(doc, "VersionSeries", reference(vs));
        Integer major = internalInteger(o, "MajorVersionNumber");
        Integer minor = internalInteger(o, "MinorVersionNumber");
        put(doc, "MajorVersionNumber", major != null ? major : Integer.valueOf(current == null ? 0 : intValue(current, "MajorVersionNumber")));
        put(doc, "MinorVersionNumber", minor != null ? minor : Integer.valueOf((current == null ? 0 : intValue(current, "MinorVersionNumber")) + 1));
        reserve(doc, vs, current);
    }

    /**
     * Makes the document the reservation of the series (and, with no current version, the
     * current version).
     */
    private void reserve(EngineObjectImpl reservation, EngineObjectImpl vs, EngineObjectImpl current) {
        put(reservation, "VersionStatus", Integer.valueOf(RESERVATION));
        put(reservation, "IsReserved", Boolean.TRUE);
        put(reservation, "IsCurrentVersion", Boolean.valueOf(current == null));
        if (current == null) {
            put(vs, "CurrentVersion", reference(reservation));
        } else {
            put(writable(key(current)), "IsReserved", Boolean.TRUE);
        }
        put(vs, "Reservation", reference(reservation));
        put(vs, "IsReserved", Boolean.TRUE);
    }

    /**
     * Checks the reservation in: a major version (released, next major number, minor 0) or a
     * minor one (in process, next minor number), or the numbers of the internal members when
     * the object has them. It becomes the current version; the version it follows and the
     * released version it replaces become superseded.
     */
    private void checkin(EngineObjectImpl o, EngineObjectImpl doc, Checkin a) {
        EngineObjectImpl vs = series(doc, "Checkin");
        if (intValue(doc, "VersionStatus") != RESERVATION) {
            throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER,
                    new Object[] { "Checkin", doc.getObjectReference() + " (not a reservation)" });
        }
        boolean minor = Boolean.TRUE.equals(a.getCheckinMinorVersion());
        String docKey = key(doc);
        EngineObjectImpl previous = target(vs, "CurrentVersion");
        if (previous != null && key(previous).equals(docKey)) {
            previous = null;
        }
        EngineObjectImpl released = target(vs, "ReleasedVersion");
        int major = previous == null ? 0 : intValue(previous, "MajorVersionNumber");
        int minorNumber = previous == null ? 0 : intValue(previous, "MinorVersionNumber");
        setNumbers(o, doc, minor ? major : major + 1, minor ? minorNumber + 1 : 0);
        put(doc, "VersionStatus", Integer.valueOf(minor ? IN_PROCESS : RELEASED));
        put(doc, "IsReserved", Boolean.FALSE);
        put(doc, "IsCurrentVersion", Boolean.TRUE);
        if (!supplied(o, "DateCheckedIn")) {
            put(doc, "DateCheckedIn", new Date(now.getTime()));
        }
        if (previous != null) {
            previous = writable(key(previous));
            put(previous, "IsCurrentVersion", Boolean.FALSE);
            put(previous, "IsReserved", Boolean.FALSE);
            int status = intValue(previous, "VersionStatus");
            if (status == IN_PROCESS || (!minor && status == RELEASED)) {
                put(previous, "VersionStatus", Integer.valueOf(SUPERSEDED));
            }
        }
        if (!minor && released != null && !key(released).equals(docKey)) {
            put(writable(key(released)), "VersionStatus", Integer.valueOf(SUPERSEDED));
        }
        put(vs, "CurrentVersion", reference(doc));
        if (!minor) {
            put(vs, "ReleasedVersion", reference(doc));
        }
        put(vs, "Reservation", null);
        put(vs, "IsReserved", Boolean.FALSE);
    }

    /**
     * Checks the version out: creates the reservation (the given Id and class, else a new Id and
     * the version's class) with the version's properties, the next minor number and the given
     * reservation properties.
     */
    private void checkout(EngineObjectImpl doc, Checkout a) {
        EngineObjectImpl vs = series(doc, "Checkout");
        if (value(vs, "Reservation") != null || intValue(doc, "VersionStatus") == RESERVATION) {
            throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER,
                    new Object[] { "Checkout", doc.getObjectReference() + " (checked out already)" });
        }
        String className = checkClass(a.getReservationClass() != null ? a.getReservationClass() : doc.getClassName());
        Id id = a.getReservationId() != null ? new Id(a.getReservationId()) : Id.createId();
        EngineObjectImpl reservation = newStored(className, id);
        checkedOutReservations.add(id.toString());
        ObjectReferenceBase ref = (ObjectReferenceBase) reservation.getObjectReference();
        Iterator it = doc.getPropertiesImpl().iterator();
        while (it.hasNext()) {
            PropertyImpl p = (PropertyImpl) it.next();
            if (!NOT_INHERITED.contains(p.getPropertyName().toLowerCase())) {
                reservation.getPropertiesImpl().put(Values.copy(p, ref));
            }
        }
        put(reservation, "VersionSeries", reference(vs));
        put(reservation, "MajorVersionNumber", Integer.valueOf(intValue(doc, "MajorVersionNumber")));
        put(reservation, "MinorVersionNumber", Integer.valueOf(intValue(doc, "MinorVersionNumber") + 1));
        Metadata.putCreated(reservation, now);
        if (a.getReservationProperties() != null) {
            Iterator props = ((PropertiesImpl) a.getReservationProperties()).iterator();
            while (props.hasNext()) {
                PropertyImpl p = (PropertyImpl) props.next();
                String lower = p.getPropertyName().toLowerCase();
                if (!MANAGED.contains(lower) && !MANAGED_VERSION.contains(lower)) {
                    put(reservation, p.getPropertyName(), storedValue(p, ref, value(reservation, p.getPropertyName())));
                }
            }
        }
        reserve(reservation, vs, doc);
    }

    /**
     * In process -> released: the next major number, minor 0 (or the internal members' numbers);
     * the released version it replaces becomes superseded.
     */
    private void promote(EngineObjectImpl o, EngineObjectImpl doc) {
        EngineObjectImpl vs = series(doc, "PromoteVersion");
        if (intValue(doc, "VersionStatus") != IN_PROCESS) {
            throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER,
                    new Object[] { "PromoteVersion", doc.getObjectReference() + " (not in process)" });
        }
        EngineObjectImpl released = target(vs, "ReleasedVersion");
        if (released != null && !key(released).equals(key(doc))) {
            put(writable(key(released)), "VersionStatus", Integer.valueOf(SUPERSEDED));
        }
        setNumbers(o, doc, intValue(doc, "MajorVersionNumber") + 1, 0);
        put(doc, "VersionStatus", Integer.valueOf(RELEASED));
        put(vs, "ReleasedVersion", reference(doc));
    }

    /**
     * Released -> in process: the previous major number and the next minor number under it (or
     * the internal members' numbers); the latest earlier major version of the series, if any, is
     * released again.
     */
    private void demote(EngineObjectImpl o, EngineObjectImpl doc) {
        EngineObjectImpl vs = series(doc, "DemoteVersion");
        if (intValue(doc, "VersionStatus") != RELEASED) {
            throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER,
                    new Object[] { "DemoteVersion", doc.getObjectReference() + " (not released)" });
        }
        String docKey = key(doc);
        String vsKey = key(vs);
        int major = intValue(doc, "MajorVersionNumber") - 1;
        int minor = 0;
        EngineObjectImpl previousRelease = null;
        for (EngineObjectImpl v : view()) {
            if (!(v instanceof DocumentImpl) || key(v).equals(docKey) || !refersTo(v, "VersionSeries", vsKey)) {
                continue;
            }
            if (intValue(v, "MajorVersionNumber") == major) {
                minor = Math.max(minor, intValue(v, "MinorVersionNumber"));
            }
            if (intValue(v, "VersionStatus") == SUPERSEDED && intValue(v, "MinorVersionNumber") == 0
                    && intValue(v, "MajorVersionNumber") > 0
                    && (previousRelease == null
                            || intValue(v, "MajorVersionNumber") > intValue(previousRelease, "MajorVersionNumber"))) {
                previousRelease = v;
            }
        }
        setNumbers(o, doc, major, minor + 1);
        put(doc, "VersionStatus", Integer.valueOf(IN_PROCESS));
        if (previousRelease != null) {
            previousRelease = writable(key(previousRelease));
            put(previousRelease, "VersionStatus", Integer.valueOf(RELEASED));
            put(vs, "ReleasedVersion", reference(previousRelease));
        } else {
            put(vs, "ReleasedVersion", null);
        }
    }

    /**
     * @return the writable version series of the document
     */
    private EngineObjectImpl series(EngineObjectImpl doc, String action) {
        EngineObjectImpl vs = doc instanceof DocumentImpl ? target(doc, "VersionSeries") : null;
        if (vs == null) {
            throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER,
                    new Object[] { action, doc.getObjectReference() + " (not a versioned document)" });
        }
        return writable(key(vs));
    }

    private void setNumbers(EngineObjectImpl o, EngineObjectImpl doc, int major, int minor) {
        Integer internalMajor = internalInteger(o, "MajorVersionNumber");
        Integer internalMinor = internalInteger(o, "MinorVersionNumber");
        put(doc, "MajorVersionNumber", internalMajor != null ? internalMajor : Integer.valueOf(major));
        put(doc, "MinorVersionNumber", internalMinor != null ? internalMinor : Integer.valueOf(minor));
    }

    private static Integer internalInteger(EngineObjectImpl o, String name) {
        Object value = o.getInternalMembers().get(name);
        return value instanceof Integer ? (Integer) value : null;
    }

    // ---- the store as this save sees it ----

    /**
     * @return the object with the key as this save sees it (its copy if changed), or null
     */
    private EngineObjectImpl lookup(String key) {
        EngineObjectImpl copy = copies.get(key);
        return copy != null ? copy : store.objects.get(key);
    }

    /**
     * @return the copy of the object with the key that this save changes (made on first use), or
     *         null if there is none
     */
    private EngineObjectImpl writable(String key) {
        EngineObjectImpl copy = copies.get(key);
        if (copy == null) {
            EngineObjectImpl stored = store.objects.get(key);
            if (stored == null) {
                return null;
            }
            copy = (EngineObjectImpl) stored.clone(false, null);
            Values.copyProperties(stored, copy, (ObjectReferenceBase) copy.getObjectReference());
            copies.put(key, copy);
        }
        return copy;
    }

    /**
     * @return all objects as this save sees them
     */
    private List<EngineObjectImpl> view() {
        List<EngineObjectImpl> all = new ArrayList<EngineObjectImpl>();
        for (Map.Entry<String, EngineObjectImpl> e : store.objects.entrySet()) {
            EngineObjectImpl copy = copies.get(e.getKey());
            all.add(copy != null ? copy : e.getValue());
        }
        for (Map.Entry<String, EngineObjectImpl> e : copies.entrySet()) {
            if (!store.objects.containsKey(e.getKey())) {
                all.add(e.getValue());
            }
        }
        return all;
    }

    /**
     * @return the object with the Id, or the folder with the path, as this save sees it; null if
     *         none
     */
    private EngineObjectImpl find(String identity) {
        if (identity == null) {
            return null;
        }
        if (Id.isId(identity)) {
            return lookup(new Id(identity).toString());
        }
        for (EngineObjectImpl o : view()) {
            if (identity.equals(value(o, "PathName"))) {
                return o;
            }
        }
        return null;
    }

    /**
     * @return the object the reference-valued property refers to, or null
     */
    private EngineObjectImpl target(EngineObjectImpl o, String propertyName) {
        Object value = value(o, propertyName);
        return value instanceof ObjectReferenceBase ? find(((ObjectReferenceBase) value).getObjectIdentity()) : null;
    }

    private static boolean refersTo(EngineObjectImpl o, String propertyName, String key) {
        Object value = value(o, propertyName);
        return value instanceof ObjectReferenceBase && key.equalsIgnoreCase(((ObjectReferenceBase) value).getObjectIdentity());
    }

    // ---- small helpers ----

    /** @return the key of a stored object (its reference's Id, in the stored upper-case form) */
    private static String key(EngineObjectImpl stored) {
        return stored.getObjectReference().getObjectIdentity();
    }

    private static ObjectReferenceBase reference(EngineObjectImpl stored) {
        return (ObjectReferenceBase) ((ObjectReferenceBase) stored.getObjectReference()).clone();
    }

    static Object value(EngineObjectImpl o, String name) {
        return o.getPropertiesImpl().isPropertyPresent(name) ? o.getPropertiesImpl().get(name).getObjectValue() : null;
    }

    private static int intValue(EngineObjectImpl o, String name) {
        Object value = value(o, name);
        return value instanceof Integer ? ((Integer) value).intValue() : 0;
    }

    static void put(EngineObjectImpl o, String name, Object value) {
        o.getPropertiesImpl().put(PropertyImpl.create(name, value, PropertyImpl.FULL_ACCESS));
    }

    /** Clears the dirty flags of the object's properties and of its dependent objects'. */
    private static void clearDirty(EngineObjectImpl o) {
        Iterator it = o.getPropertiesImpl().iterator();
        while (it.hasNext()) {
            PropertyImpl p = (PropertyImpl) it.next();
            p.setDirty(false);
            if (p.getObjectValue() instanceof SubListImpl) {
                for (Object element : (List) p.getObjectValue()) {
                    if (element instanceof EngineObjectImpl) {
                        clearDirty((EngineObjectImpl) element);
                    }
                }
            }
        }
    }
}
