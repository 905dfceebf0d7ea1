// Stand-in for the repository host's Factory: written from the imex code's calls; not the real host.
package com.fentanix.api.core;

import com.fentanix.api.collection.ContentElementList;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.SubListImpl;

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
            throw new UnsupportedOperationException("stand-in: not implemented yet");
        }
    }

    public static class ObjectStore {

        private ObjectStore() {
        }

        public static com.fentanix.api.core.ObjectStore fetchInstance(com.fentanix.api.core.Domain domain, Id objectStoreId,
                PropertyFilter filter) {
            throw new UnsupportedOperationException("stand-in: not implemented yet");
        }

        public static com.fentanix.api.core.ObjectStore fetchInstance(com.fentanix.api.core.Domain domain,
                String objectStoreIdOrName, PropertyFilter filter) {
            throw new UnsupportedOperationException("stand-in: not implemented yet");
        }

        public static com.fentanix.api.core.ObjectStore getInstance(com.fentanix.api.core.Domain domain, Id objectStoreId) {
            throw new UnsupportedOperationException("stand-in: not implemented yet");
        }

        public static com.fentanix.api.core.ObjectStore getInstance(com.fentanix.api.core.Domain domain,
                String objectStoreIdOrName) {
            throw new UnsupportedOperationException("stand-in: not implemented yet");
        }
    }

    public static class ChoiceList {

        private ChoiceList() {
        }

        public static com.fentanix.api.admin.ChoiceList getInstance(com.fentanix.api.core.ObjectStore objectStore, Id id) {
            throw new UnsupportedOperationException("stand-in: not implemented yet");
        }
    }

    public static class MarkingSet {

        private MarkingSet() {
        }

        public static IndependentlyPersistableObject getInstance(com.fentanix.api.core.Domain domain, Id id) {
            throw new UnsupportedOperationException("stand-in: not implemented yet");
        }
    }

    public static class Connection {

        private Connection() {
        }

        public static com.fentanix.api.core.Connection getConnection(String uri) {
            throw new UnsupportedOperationException("stand-in: not implemented yet");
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
            throw new UnsupportedOperationException("stand-in: not implemented yet");
        }
    }

    public static class SecurityPrincipal {

        private SecurityPrincipal() {
        }

        public static com.fentanix.api.security.SecurityPrincipal fetchInstance(com.fentanix.api.core.Connection connection,
                String name, PropertyFilter filter) {
            throw new UnsupportedOperationException("stand-in: not implemented yet");
        }
    }

    public static class Folder {

        private Folder() {
        }

        public static com.fentanix.api.core.Folder fetchInstance(com.fentanix.api.core.ObjectStore objectStore,
                String folderIdOrPath, PropertyFilter filter) {
            throw new UnsupportedOperationException("stand-in: not implemented yet");
        }
    }

    public static class VersionSeries {

        private VersionSeries() {
        }

        public static com.fentanix.api.core.VersionSeries getInstance(com.fentanix.api.core.ObjectStore objectStore, Id id) {
            throw new UnsupportedOperationException("stand-in: not implemented yet");
        }
    }

    /**
     * Type of the sequential objects; imex only tests objects with instanceof against it.
     */
    public interface CmAbstractSequential {
    }
}
