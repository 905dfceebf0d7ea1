// Stand-in for the repository host's PropertyDefinitionObject: written from the imex code's calls; not the real host.
package com.fentanix.api.admin;

import com.fentanix.api.util.Id;

/**
 * The definition of an object-valued property.
 */
public interface PropertyDefinitionObject extends PropertyDefinition {

    /**
     * @return the id of the class the property's values must be of
     */
    Id get_RequiredClassId();
}
