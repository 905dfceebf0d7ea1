// Stand-in for the repository host's RepositoryIdentity: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.core;

import com.fentanix.api.util.Id;

/**
 * Reference of an independent object that lives in an object store.
 */
public class RepositoryIdentity extends ObjectReferenceBase {

    public RepositoryIdentity(String classIdentity, GlobalIdentity objectStoreReference, Id objectId) {
        super(classIdentity, objectId == null ? null : objectId.toString(), objectStoreReference);
    }
}
