// Stand-in for the repository host's GlobalIdentity: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.core;

import com.fentanix.api.util.Id;

/**
 * Reference of a domain-level object (object stores, marking sets, ...): it has no object store.
 */
public class GlobalIdentity extends ObjectReferenceBase {

    public GlobalIdentity(String classIdentity, Id objectId) {
        super(classIdentity, objectId == null ? null : objectId.toString(), null);
    }
}
