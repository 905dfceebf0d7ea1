// Stand-in for the repository host's PropertyStringImpl: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.property;

import com.fentanix.api.property.PropertyString;

/**
 * A property with a String value.
 */
public class PropertyStringImpl extends PropertyImpl implements PropertyString {

    public PropertyStringImpl(String name, Object value, byte access) {
        super(name, value, access);
    }
}
