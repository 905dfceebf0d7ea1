// Stand-in for the repository host's ObjectReference: written from the imex code's calls; not the real host.
package com.fentanix.api.core;

/**
 * Identifies an object: its class, its own identity and the identity of its object store.
 */
public interface ObjectReference {

    String getClassIdentity();

    String getObjectIdentity();

    /**
     * @return the object store's identity, or null for domain-level objects
     */
    String getObjectStoreIdentity();
}
