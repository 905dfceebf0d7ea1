// Stand-in for the repository host's PropertyDependentObjectListImpl: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.property;

import com.fentanix.api.property.PropertyDependentObjectList;

/**
 * A property with a dependent-object list value (SubListImpl).
 */
public class PropertyDependentObjectListImpl extends PropertyImpl implements PropertyDependentObjectList {

    public PropertyDependentObjectListImpl(String name, Object value, byte access) {
        super(name, value, access);
    }
}
