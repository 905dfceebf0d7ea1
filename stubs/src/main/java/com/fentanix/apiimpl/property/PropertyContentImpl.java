// Stand-in for the repository host's PropertyContentImpl: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.property;

import com.fentanix.api.property.PropertyContent;

/**
 * A property with a content value (InputStream or byte[]).
 */
public class PropertyContentImpl extends PropertyImpl implements PropertyContent {

    public PropertyContentImpl(String name, Object value, byte access) {
        super(name, value, access);
    }
}
