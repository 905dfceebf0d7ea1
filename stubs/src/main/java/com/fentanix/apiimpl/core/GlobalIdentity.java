// Stand-in for the repository host's GlobalIdentity: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.core;

import com.fentanix.api.core.Connection;
import com.fentanix.api.util.Id;

/**
 * Reference of a domain-level object (object stores, marking sets, ...): it has no object store.
 */
public class GlobalIdentity extends ObjectReferenceBase {

    /** The connection of the object's domain (not part of the identity); may be null. */
    private Connection connection;

    public GlobalIdentity(String classIdentity, Id objectId) {
        super(classIdentity, objectId == null ? null : objectId.toString(), null);
    }

    public GlobalIdentity(String classIdentity, Id objectId, Connection connection) {
        this(classIdentity, objectId);
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }
}
