// Stand-in for the repository host's EngineObjectImpl: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.core;

import com.fentanix.api.action.PendingAction;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.Connection;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.core.Scope;
import com.fentanix.api.property.Properties;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.memory.Repository;
import com.fentanix.apiimpl.property.PropertiesImpl;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base class of all object implementations, dependent ones included. It holds the property
 * cache, the reference, the connection, the class name and superclass names, the internal
 * members, the pending actions and the update sequence number.
 * <p>
 * It implements only EngineObject, but also provides, as public methods, the members of
 * IndependentObject and IndependentlyPersistableObject, so a subclass implementing those
 * interfaces inherits them. The repository-bound ones (fetchProperty, refresh, save) go to the
 * object's store (see Repository).
 */
public class EngineObjectImpl implements EngineObject, Cloneable {

    private PropertiesImpl properties = new PropertiesImpl();
    private ObjectReferenceBase reference;
    private Connection connection;
    private String className;
    private String[] superClasses;
    private Scope scope;
    private HashMap<String, Object> internalMembers = new HashMap<String, Object>();
    private ArrayList<PendingAction> pendingActions = new ArrayList<PendingAction>();

    /**
     * @param superClasses the superclass names, nearest first and root last (may be null)
     */
    public EngineObjectImpl(ObjectReferenceBase reference, String className, String[] superClasses,
            Connection connection) {
        this.reference = reference;
        this.className = className;
        this.superClasses = superClasses;
        this.connection = connection;
    }

    public String getClassName() {
        return className;
    }

    public String[] getSuperClasses() {
        return superClasses;
    }

    public Connection getConnection() {
        return connection;
    }

    public Properties getProperties() {
        return properties;
    }

    public PropertiesImpl getPropertiesImpl() {
        return properties;
    }

    public void setProperties(PropertiesImpl properties) {
        this.properties = properties;
    }

    public ObjectReference getObjectReference() {
        return reference;
    }

    public void setReference(ObjectReferenceBase reference) {
        this.reference = reference;
    }

    /**
     * Sets the class the object is of, as its store describes it.
     */
    public void setClass(String className, String[] superClasses) {
        this.className = className;
        this.superClasses = superClasses;
    }

    /**
     * @return the reference of the object's object store, or null for domain-level objects
     */
    public GlobalIdentity getObjectStoreReference() {
        return reference == null ? null : reference.getObjectStoreReference();
    }

    /**
     * @return the reference's object identity as an Id, or null when it is not an Id
     */
    public Id getObjectId() {
        String s = reference == null ? null : reference.getObjectIdentity();
        return s != null && Id.isId(s) ? new Id(s) : null;
    }

    /**
     * Changes the object identity of the reference.
     */
    public void setObjectId(Id objectId) {
        reference.setObjectId(objectId);
    }

    /**
     * @return the ObjectStore the object lives in, or the Domain for domain-level objects
     */
    public Scope getScope() {
        return scope;
    }

    public void setScope(Scope scope) {
        this.scope = scope;
    }

    /**
     * @return the object's own mutable map of values kept outside the property cache
     */
    public HashMap<String, Object> getInternalMembers() {
        return internalMembers;
    }

    public void addPendingAction(PendingAction action) {
        pendingActions.add(action);
    }

    public PendingAction[] getPendingActions() {
        return pendingActions.toArray(new PendingAction[pendingActions.size()]);
    }

    public void clearPendingActions() {
        pendingActions.clear();
    }

    /**
     * The stand-in keeps no update sequence numbers (saves never check them).
     */
    public void setUpdateSequenceNumber(Integer updateSequenceNumber) {
    }

    public Property fetchProperty(String propertyName, PropertyFilter filter) {
        return Repository.store(this).fetchProperty(this, propertyName, filter);
    }

    /**
     * @param pageSize not used: all members come in one page
     */
    public Property fetchProperty(String propertyName, PropertyFilter filter, Integer pageSize) {
        return fetchProperty(propertyName, filter);
    }

    /**
     * Fetches every property again.
     */
    public void refresh() {
        Repository.fetch(this, null);
    }

    public void save(RefreshMode refreshMode) {
        // a batch of this one object: all or nothing, see StoreSave
        com.fentanix.apiimpl.memory.Repository.store(this).save(java.util.Collections.singletonList(this), refreshMode);
    }

    /**
     * Same as clone(true, null).
     */
    public Object clone() {
        return clone(true, null);
    }

    /**
     * A new instance of the same Java class with a copy of the reference, the same connection,
     * scope, class name and superclass names.
     *
     * @param copyState true: the copy also gets a copy of the property cache (each property
     *        cloned, values shared), of the internal members and of the pending actions;
     *        false: it starts with an empty property cache, no internal members and no pending
     *        actions
     * @param unused not used
     */
    public Object clone(boolean copyState, Object unused) {
        EngineObjectImpl copy;
        try {
            copy = (EngineObjectImpl) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        copy.reference = reference == null ? null : (ObjectReferenceBase) reference.clone();
        if (copyState) {
            copy.properties = (PropertiesImpl) properties.clone();
            copy.internalMembers = new HashMap<String, Object>(internalMembers);
            copy.pendingActions = new ArrayList<PendingAction>(pendingActions);
        } else {
            copy.properties = new PropertiesImpl();
            copy.internalMembers = new HashMap<String, Object>();
            copy.pendingActions = new ArrayList<PendingAction>();
        }
        return copy;
    }
}
