// Stand-in for the repository host's PropertyDefinitionStringImpl: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.PropertyDefinitionString;
import com.fentanix.api.core.Connection;

/**
 * A string property definition.
 */
public class PropertyDefinitionStringImpl extends PropertyDefinitionImpl implements PropertyDefinitionString {

    public PropertyDefinitionStringImpl(ObjectReferenceBase reference, String className, String[] superClasses, Connection connection) {
        super(reference, className, superClasses, connection);
    }
}
