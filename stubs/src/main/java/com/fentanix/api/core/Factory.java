// Stand-in for the repository host's Factory: written from the imex code's calls; not the real host.
package com.fentanix.api.core;

import com.fentanix.api.collection.ContentElementList;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.DependentIdentity;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.core.SubListImpl;
import com.fentanix.apiimpl.memory.DomainData;
import com.fentanix.apiimpl.memory.Repository;
import com.fentanix.apiimpl.memory.StoreData;

/**
 * Static factories, one nested class per object type. The nested class names hide the API types
 * of the same name, so those are written fully qualified here.
 */
public class Factory {

    private Factory() {
    }

    public static class Domain {

        private Domain() {
        }

        public static com.fentanix.api.core.Domain getInstance(com.fentanix.api.core.Connection connection,
                String name) {
            return Repository.domain(connection).domainObject();
        }
    }

    public static class ObjectStore {

        private ObjectStore() {
        }

        public static com.fentanix.api.core.ObjectStore fetchInstance(com.fentanix.api.core.Domain domain, Id objectStoreId,
                PropertyFilter filter) {
            return fetchInstance(domain, objectStoreId.toString(), filter);
        }

        public static com.fentanix.api.core.ObjectStore fetchInstance(com.fentanix.api.core.Domain domain,
                String objectStoreIdOrName, PropertyFilter filter) {
            com.fentanix.api.core.ObjectStore os = getInstance(domain, objectStoreIdOrName);
            Repository.fetch((EngineObjectImpl) os, filter);
            return os;
        }

        public static com.fentanix.api.core.ObjectStore getInstance(com.fentanix.api.core.Domain domain, Id objectStoreId) {
            return getInstance(domain, objectStoreId.toString());
        }

        public static com.fentanix.api.core.ObjectStore getInstance(com.fentanix.api.core.Domain domain,
                String objectStoreIdOrName) {
            DomainData d = Repository.domain(domain.getConnection());
            StoreData store = d.store(objectStoreIdOrName);
            if (store == null) {
                throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, new Object[] { objectStoreIdOrName });
            }
            return store.objectStore();
        }
    }

    public static class ChoiceList {

        private ChoiceList() {
        }

        public static com.fentanix.api.admin.ChoiceList getInstance(com.fentanix.api.core.ObjectStore objectStore, Id id) {
            return (com.fentanix.api.admin.ChoiceList) objectStore.getObject("ChoiceList", id);
        }
    }

    public static class MarkingSet {

        private MarkingSet() {
        }

        public static IndependentlyPersistableObject getInstance(com.fentanix.api.core.Domain domain, Id id) {
            return (IndependentlyPersistableObject) domain.getObject("MarkingSet", id);
        }
    }

    public static class Connection {

        private Connection() {
        }

        public static com.fentanix.api.core.Connection getConnection(String uri) {
            return Repository.domain(uri).connection;
        }
    }

    public static class ContentElement {

        private ContentElement() {
        }

        /**
         * @return a new, empty content element list
         */
        public static ContentElementList createList() {
            return new SubListImpl(com.fentanix.api.core.ContentElement.class, null, null, null);
        }
    }

    public static class ContentTransfer {

        private ContentTransfer() {
        }

        public static com.fentanix.api.core.ContentTransfer createInstance() {
            return (com.fentanix.api.core.ContentTransfer) ObjectFactory.newObject("ContentTransfer", new String[0],
                    new DependentIdentity("ContentTransfer", null, "ContentElements", 0), null);
        }
    }

    public static class SecurityPrincipal {

        private SecurityPrincipal() {
        }

        /**
         * The in-memory domains hold no users or groups, so every name is not found.
         */
        public static com.fentanix.api.security.SecurityPrincipal fetchInstance(com.fentanix.api.core.Connection connection,
                String name, PropertyFilter filter) {
            throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, new Object[] { name });
        }
    }

    public static class Folder {

        private Folder() {
        }

        public static com.fentanix.api.core.Folder fetchInstance(com.fentanix.api.core.ObjectStore objectStore,
                String folderIdOrPath, PropertyFilter filter) {
            return (com.fentanix.api.core.Folder) objectStore.fetchObject("Folder", folderIdOrPath, filter);
        }
    }

    public static class VersionSeries {

        private VersionSeries() {
        }

        public static com.fentanix.api.core.VersionSeries getInstance(com.fentanix.api.core.ObjectStore objectStore, Id id) {
            return (com.fentanix.api.core.VersionSeries) objectStore.getObject("VersionSeries", id);
        }
    }

    /**
     * Type of the sequential objects; imex only tests objects with instanceof against it.
     */
    public interface CmAbstractSequential {
    }
}
