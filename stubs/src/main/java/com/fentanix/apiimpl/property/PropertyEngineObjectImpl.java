// Stand-in for the repository host's PropertyEngineObjectImpl: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.property;

import com.fentanix.api.property.PropertyEngineObject;

/**
 * A property with an object value (EngineObject) or a reference (ObjectReference).
 */
public class PropertyEngineObjectImpl extends PropertyImpl implements PropertyEngineObject {

    public PropertyEngineObjectImpl(String name, Object value, byte access) {
        super(name, value, access);
    }
}
