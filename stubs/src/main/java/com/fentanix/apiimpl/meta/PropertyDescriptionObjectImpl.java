// Stand-in for the repository host's PropertyDescriptionObjectImpl: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.meta;

import com.fentanix.api.core.Connection;
import com.fentanix.api.meta.PropertyDescriptionObject;
import com.fentanix.apiimpl.core.ObjectReferenceBase;

/**
 * The description of an object-valued property: its "RequiredClass" property refers to the
 * class its values (or, for ENUM, its members) are of.
 */
public class PropertyDescriptionObjectImpl extends PropertyDescriptionImpl implements PropertyDescriptionObject {

    public PropertyDescriptionObjectImpl(ObjectReferenceBase reference, String className, String[] superClasses,
            Connection connection) {
        super(reference, className, superClasses, connection);
    }
}
