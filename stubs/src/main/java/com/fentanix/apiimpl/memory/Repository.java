// Stand-in for the repository host: the in-memory domains behind the API stand-in; not the real host.
package com.fentanix.apiimpl.memory;

import com.fentanix.api.core.Connection;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.apiimpl.core.ConnectionImpl;
import com.fentanix.apiimpl.core.DependentIdentity;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.core.ObjectReferenceBase;

import java.util.HashMap;
import java.util.Map;

/**
 * The in-memory domains, one per connection URI (null included), created on first use.
 */
public class Repository {

    private static final Map<String, DomainData> domains = new HashMap<String, DomainData>();

    private Repository() {
    }

    public static synchronized DomainData domain(String uri) {
        DomainData d = domains.get(uri);
        if (d == null) {
            d = new DomainData(uri);
            domains.put(uri, d);
        }
        return d;
    }

    /**
     * @param connection a ConnectionImpl, or null for the default domain
     */
    public static DomainData domain(Connection connection) {
        return domain(connection == null ? null : ((ConnectionImpl) connection).getURI());
    }

    /**
     * @return the domain of the reference's object store connection, else of the connection
     */
    static DomainData domain(ObjectReferenceBase reference, Connection connection) {
        GlobalIdentity os = reference == null ? null : reference.getObjectStoreReference();
        if (connection == null && os != null) {
            connection = os.getConnection();
        }
        if (connection == null && reference instanceof GlobalIdentity) {
            connection = ((GlobalIdentity) reference).getConnection();
        }
        return domain(connection);
    }

    /**
     * The store that holds the object (for a dependent object, the store of its parent), or
     * the object store itself.
     */
    public static StoreData store(EngineObject object) {
        ObjectReferenceBase ref = (ObjectReferenceBase) ((com.fentanix.apiimpl.core.EngineObjectImpl) object).getObjectReference();
        return store(ref, object.getConnection());
    }

    public static StoreData store(ObjectReferenceBase reference, Connection connection) {
        String osId = reference instanceof GlobalIdentity ? reference.getObjectIdentity() : reference.getObjectStoreIdentity();
        StoreData store = osId == null ? null : domain(reference, connection).store(osId);
        if (store == null) {
            throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, new Object[] { "ObjectStore " + osId });
        }
        return store;
    }

    /**
     * Fills the object in place: a domain-level object from its domain, any other from its
     * store.
     */
    public static void fetch(com.fentanix.apiimpl.core.EngineObjectImpl target, PropertyFilter filter) {
        ObjectReferenceBase ref = (ObjectReferenceBase) target.getObjectReference();
        if (ref instanceof GlobalIdentity) {
            domain(ref, target.getConnection()).fetchGlobal(target, filter);
        } else {
            store(target).fetch(target, filter);
        }
    }

    /**
     * An unfetched instance for the reference: an object store or the domain for a global
     * reference, else an object typed as its store describes its class.
     */
    public static com.fentanix.apiimpl.core.EngineObjectImpl newObject(ObjectReferenceBase reference, String[] superClasses,
            Connection connection) {
        DomainData domain = domain(reference, connection);
        if (reference instanceof GlobalIdentity) {
            return domain.newGlobalObject((GlobalIdentity) reference);
        }
        String osId = reference.getObjectStoreIdentity();
        StoreData store = osId == null || reference instanceof DependentIdentity ? null : domain.store(osId);
        if (store != null) {
            return store.newObject(reference.getClassIdentity(), reference, superClasses);
        }
        return ObjectFactory.newObject(reference.getClassIdentity(), superClasses, reference, domain.connection);
    }
}
