// Stand-in for the repository host's IndependentObject: written from the imex code's calls; not the real host.
package com.fentanix.api.core;

import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyFilter;

/**
 * An object with an identity of its own.
 */
public interface IndependentObject extends EngineObject {

    Property fetchProperty(String propertyName, PropertyFilter filter);

    Property fetchProperty(String propertyName, PropertyFilter filter, Integer pageSize);

    ObjectReference getObjectReference();

    void refresh();
}
