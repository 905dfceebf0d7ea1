// Stand-in for the repository host's PropertyDefinitionObjectImpl: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.PropertyDefinitionObject;
import com.fentanix.api.core.Connection;
import com.fentanix.api.util.Id;

/**
 * An object-valued property definition; RequiredClassId names the class its values must be of.
 */
public class PropertyDefinitionObjectImpl extends PropertyDefinitionImpl implements PropertyDefinitionObject {

    public PropertyDefinitionObjectImpl(ObjectReferenceBase reference, String className, String[] superClasses, Connection connection) {
        super(reference, className, superClasses, connection);
    }

    public Id get_RequiredClassId() {
        return getProperties().getIdValue("RequiredClassId");
    }
}
