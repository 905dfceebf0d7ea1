// Stand-in for the repository host's ConnectionImpl: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.core;

import com.fentanix.api.core.Connection;

/**
 * A connection to the in-memory domain of its URI (null is a URI too: the default domain).
 */
public class ConnectionImpl implements Connection {

    private final String uri;

    public ConnectionImpl(String uri) {
        this.uri = uri;
    }

    public String getURI() {
        return uri;
    }

    public String toString() {
        return "Connection " + uri;
    }
}
