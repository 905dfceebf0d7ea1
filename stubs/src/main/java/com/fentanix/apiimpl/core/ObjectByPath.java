// Stand-in for the repository host's ObjectByPath: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.core;

/**
 * Reference of a (folder) object by its path in an object store: the object identity is the
 * path.
 */
public class ObjectByPath extends ObjectReferenceBase {

    public ObjectByPath(String classIdentity, GlobalIdentity objectStoreReference, String path) {
        super(classIdentity, path, objectStoreReference);
    }
}
