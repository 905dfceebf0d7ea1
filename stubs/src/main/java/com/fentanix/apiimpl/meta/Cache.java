// Stand-in for the repository host's Cache: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.meta;

import com.fentanix.api.core.Domain;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.InstantiatingScope;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.meta.ClassDescription;

/**
 * The class-description cache.
 */
public class Cache {

    protected Cache() {
    }

    public static Cache getDefaultInstance(Domain domain) {
        throw new UnsupportedOperationException("stand-in: not implemented yet");
    }

    public static Cache getDefaultInstance(EngineObject object) {
        throw new UnsupportedOperationException("stand-in: not implemented yet");
    }

    /**
     * @param classIdentity the class's symbolic name or Id
     */
    public ClassDescription getClassDescription(InstantiatingScope scope, String classIdentity) {
        throw new UnsupportedOperationException("stand-in: not implemented yet");
    }

    public void evictClassDescription(ObjectStore objectStore, String classIdentity) {
        throw new UnsupportedOperationException("stand-in: not implemented yet");
    }
}
