// Stand-in for the repository host's Cache: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.meta;

import com.fentanix.api.core.Connection;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.InstantiatingScope;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.Scope;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.memory.DomainData;
import com.fentanix.apiimpl.memory.Metadata;
import com.fentanix.apiimpl.memory.Repository;
import com.fentanix.apiimpl.memory.StoreData;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The class-description cache of a domain. Descriptions are made from the class definitions
 * stored in an object store (see apiimpl.memory.Metadata), or, in a domain scope, from the fixed
 * definitions of the domain-level classes ObjectStore and Domain. They are cached per store (or
 * domain) under the class's name and Id until evicted.
 */
public class Cache {

    private static final Map<DomainData, Cache> instances = new HashMap<DomainData, Cache>();

    /** Per StoreData or DomainData: the descriptions by upper-case name and by Id. */
    private final Map<Object, Map<String, ClassDescriptionImpl>> descriptions = new HashMap<Object, Map<String, ClassDescriptionImpl>>();

    protected Cache() {
    }

    public static Cache getDefaultInstance(Domain domain) {
        return instance(Repository.domain(domain.getConnection()));
    }

    /**
     * @return the cache of the domain of the object's connection (or of its object store's
     *         reference when it has none)
     */
    public static Cache getDefaultInstance(EngineObject object) {
        Connection connection = object.getConnection();
        if (connection == null && object instanceof EngineObjectImpl) {
            GlobalIdentity os = ((EngineObjectImpl) object).getObjectStoreReference();
            connection = os == null ? null : os.getConnection();
        }
        return instance(Repository.domain(connection));
    }

    private static synchronized Cache instance(DomainData domain) {
        Cache cache = instances.get(domain);
        if (cache == null) {
            cache = new Cache();
            instances.put(domain, cache);
        }
        return cache;
    }

    /**
     * @param scope an ObjectStore, or the Domain for the domain-level classes
     * @param classIdentity the class's symbolic name (any case) or Id
     * @throws EngineRuntimeException E_OBJECT_NOT_FOUND for an unknown Id, E_BAD_CLASSID for an
     *         unknown name
     */
    public ClassDescription getClassDescription(InstantiatingScope scope, String classIdentity) {
        Object owner = owner(scope);
        ClassDescriptionImpl cd = cached(owner, classIdentity);
        if (cd != null) {
            return cd;
        }
        List<EngineObjectImpl> definitions = classIdentity == null ? null
                : owner instanceof StoreData ? Metadata.classDefinitions((StoreData) owner, classIdentity)
                : Metadata.domainClassDefinitions((DomainData) owner, classIdentity);
        if (definitions == null) {
            throw new EngineRuntimeException(Id.isId(classIdentity) ? ExceptionCode.E_OBJECT_NOT_FOUND
                    : ExceptionCode.E_BAD_CLASSID, new Object[] { classIdentity });
        }
        cd = new ClassDescriptionImpl(definitions, scope instanceof Scope ? (Scope) scope : null,
                definitions.get(0).getConnection());
        synchronized (this) {
            Map<String, ClassDescriptionImpl> map = descriptions.get(owner);
            if (map == null) {
                map = new HashMap<String, ClassDescriptionImpl>();
                descriptions.put(owner, map);
            }
            map.put(cd.get_Id().toString(), cd);
            if (cd.get_SymbolicName() != null) {
                map.put(key(cd.get_SymbolicName()), cd);
            }
        }
        return cd;
    }

    /**
     * Drops the description of the class (name or Id) of the store, under its name and its Id.
     */
    public synchronized void evictClassDescription(ObjectStore objectStore, String classIdentity) {
        Map<String, ClassDescriptionImpl> map = descriptions.get(owner(objectStore));
        if (map == null || classIdentity == null) {
            return;
        }
        Iterator<Map.Entry<String, ClassDescriptionImpl>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, ClassDescriptionImpl> e = it.next();
            ClassDescriptionImpl cd = e.getValue();
            if (e.getKey().equals(key(classIdentity)) || classIdentity.equalsIgnoreCase(cd.get_SymbolicName())
                    || Id.isId(classIdentity) && cd.get_Id().equals(new Id(classIdentity))) {
                it.remove();
            }
        }
    }

    private synchronized ClassDescriptionImpl cached(Object owner, String classIdentity) {
        Map<String, ClassDescriptionImpl> map = descriptions.get(owner);
        return map == null || classIdentity == null ? null : map.get(key(classIdentity));
    }

    /**
     * @return the StoreData of an object store scope, or the DomainData of a domain scope
     */
    private static Object owner(InstantiatingScope scope) {
        if (scope instanceof Domain) {
            return Repository.domain(((Domain) scope).getConnection());
        }
        if (scope instanceof ObjectStore) {
            ObjectStore os = (ObjectStore) scope;
            StoreData store = Repository.domain(os.getConnection()).store(os.getObjectReference().getObjectIdentity());
            if (store == null) {
                throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, new Object[] { os.getObjectReference() });
            }
            return store;
        }
        throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER, new Object[] { "scope", scope });
    }

    private static String key(String classIdentity) {
        return Id.isId(classIdentity) ? new Id(classIdentity).toString() : classIdentity.toUpperCase(Locale.ROOT);
    }
}
