// Stand-in for the repository host: one in-memory domain and its object stores; not the real host.
package com.fentanix.apiimpl.memory;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.ConnectionImpl;
import com.fentanix.apiimpl.core.DomainImpl;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.IndependentObjectImpl;
import com.fentanix.apiimpl.core.ObjectStoreImpl;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A domain: its connection, its object stores (found by Id or by name) and the cached class
 * descriptions of its stores.
 */
public class DomainData {

    public static final Id DOMAIN_ID = new Id("{D0D0D0D0-0000-0000-0000-000000000000}");

    public final String uri;
    public final ConnectionImpl connection;
    private final Map<String, StoreData> stores = new LinkedHashMap<String, StoreData>();

    DomainData(String uri) {
        this.uri = uri;
        this.connection = new ConnectionImpl(uri);
    }

    /**
     * Creates an object store holding the system classes and the root folder.
     */
    public synchronized StoreData createStore(String name, Id id) {
        if (store(id.toString()) != null || store(name) != null) {
            throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER, new Object[] { "object store", name });
        }
        StoreData store = new StoreData(this, name, id);
        stores.put(id.toString(), store);
        return store;
    }

    /**
     * @return the store with this Id (any case, braces optional) or name, or null
     */
    public synchronized StoreData store(String idOrName) {
        if (idOrName == null) {
            return null;
        }
        if (Id.isId(idOrName)) {
            return stores.get(new Id(idOrName).toString());
        }
        for (StoreData store : stores.values()) {
            if (store.name.equalsIgnoreCase(idOrName)) {
                return store;
            }
        }
        return null;
    }

    public DomainImpl domainObject() {
        return (DomainImpl) newGlobalObject(new GlobalIdentity("Domain", DOMAIN_ID, connection));
    }

    /**
     * Fills a domain-level object: an object store gets its Id, Name and DisplayName, the
     * domain its Id and Name; there are no others.
     */
    void fetchGlobal(EngineObjectImpl target, PropertyFilter filter) {
        String identity = target.getObjectReference().getObjectIdentity();
        String name;
        if (target instanceof ObjectStoreImpl && store(identity) != null) {
            name = store(identity).name;
            put(target, "DisplayName", name, filter);
        } else if (target instanceof DomainImpl) {
            name = uri == null ? "Domain" : uri;
        } else {
            throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, new Object[] { target.getObjectReference() });
        }
        put(target, "Id", new Id(identity), filter);
        put(target, "Name", name, filter);
    }

    private static void put(EngineObjectImpl target, String name, Object value, PropertyFilter filter) {
        if (StoreData.includes(filter, name, false) >= 0) {
            StoreSave.put(target, name, value);
        }
    }

    /**
     * An unfetched domain-level object: an object store, the domain, or another object.
     */
    EngineObjectImpl newGlobalObject(GlobalIdentity reference) {
        GlobalIdentity ref = new GlobalIdentity(reference.getClassIdentity(), new Id(reference.getObjectIdentity()), connection);
        if ("Domain".equalsIgnoreCase(ref.getClassIdentity())) {
            DomainImpl d = new DomainImpl(ref, "Domain", new String[0], connection);
            d.setScope(d);
            return d;
        }
        if ("ObjectStore".equalsIgnoreCase(ref.getClassIdentity())) {
            ObjectStoreImpl os = new ObjectStoreImpl(ref, "ObjectStore", new String[0], connection);
            os.setScope(os);
            return os;
        }
        IndependentObjectImpl o = new IndependentObjectImpl(ref, ref.getClassIdentity(), new String[0], connection);
        o.setScope(domainObject());
        return o;
    }
}
