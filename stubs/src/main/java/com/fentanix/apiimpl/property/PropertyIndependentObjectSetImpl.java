// Stand-in for the repository host's PropertyIndependentObjectSetImpl: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.property;

import com.fentanix.api.property.PropertyIndependentObjectSet;

/**
 * A property with an IndependentObjectSet value.
 */
public class PropertyIndependentObjectSetImpl extends PropertyImpl implements PropertyIndependentObjectSet {

    public PropertyIndependentObjectSetImpl(String name, Object value, byte access) {
        super(name, value, access);
    }
}
