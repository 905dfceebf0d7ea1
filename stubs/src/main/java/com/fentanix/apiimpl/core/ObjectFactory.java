// Stand-in for the repository host's ObjectFactory: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.core;

import com.fentanix.api.core.Connection;
import com.fentanix.api.core.ObjectReference;

/**
 * Creates unfetched object instances of the right Java type for a reference.
 */
public class ObjectFactory {

    private ObjectFactory() {
    }

    /**
     * @param superClasses a hint only (may be null); the type comes from the reference's class
     * @param connection may be null
     */
    public static EngineObjectImpl getInstance(ObjectReference reference, String[] superClasses, Connection connection) {
        throw new UnsupportedOperationException("stand-in: not implemented yet");
    }
}
