// Stand-in for the repository host's PropertyEngineObject: written from the imex code's calls; not the real host.
package com.fentanix.api.property;

import com.fentanix.api.core.ObjectReference;

/**
 * A property whose value is a single object.
 */
public interface PropertyEngineObject extends Property {

    /**
     * @return the reference of the value object, or null if there is no value
     */
    ObjectReference getObjectReference();
}
