// Stand-in for the repository host's ObjectStore: written from the imex code's calls; not the real host.
package com.fentanix.api.core;

import com.fentanix.api.util.Id;

/**
 * An object store: the instantiating scope and the scope of the objects it holds.
 */
public interface ObjectStore extends InstantiatingScope, IndependentlyPersistableObject, Scope {

    /**
     * @return the caller's access rights as a bit mask
     */
    Integer getAccessAllowed();

    Id get_Id();

    String get_Name();
}
