// Stand-in for the repository host's ObjectStoreImpl: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.core;

import com.fentanix.api.core.Connection;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.memory.Repository;
import com.fentanix.apiimpl.memory.StoreData;

/**
 * An object store: the scope its objects are created, found and fetched in. The caller has
 * every right on it.
 */
public class ObjectStoreImpl extends IndependentObjectImpl implements ObjectStore {

    private static final int ALL_RIGHTS = 0x3FFFFFFF;

    public ObjectStoreImpl(ObjectReferenceBase reference, String className, String[] superClasses, Connection connection) {
        super(reference, className, superClasses, connection);
    }

    private StoreData store() {
        return Repository.store(this);
    }

    public IndependentObject fetchObject(String classIdentity, Id objectId, PropertyFilter filter) {
        return fetchObject(classIdentity, objectId.toString(), filter);
    }

    public IndependentObject fetchObject(String classIdentity, String objectIdentity, PropertyFilter filter) {
        EngineObjectImpl o = (EngineObjectImpl) getObject(classIdentity, objectIdentity);
        store().fetch(o, filter);
        return (IndependentObject) o;
    }

    public IndependentObject getObject(String classIdentity, Id objectId) {
        return getObject(classIdentity, objectId.toString());
    }

    /**
     * @param objectIdentity an Id, or a folder's path
     */
    public IndependentObject getObject(String classIdentity, String objectIdentity) {
        StoreData store = store();
        ObjectReferenceBase ref = Id.isId(objectIdentity)
                ? new RepositoryIdentity(classIdentity, store.reference(), new Id(objectIdentity))
                : new ObjectByPath(classIdentity, store.reference(), objectIdentity);
        return (IndependentObject) store.newObject(classIdentity, ref);
    }

    public Integer getAccessAllowed() {
        return Integer.valueOf(ALL_RIGHTS);
    }

    public Id get_Id() {
        return new Id(getObjectReference().getObjectIdentity());
    }

    public String get_Name() {
        return store().name;
    }
}
