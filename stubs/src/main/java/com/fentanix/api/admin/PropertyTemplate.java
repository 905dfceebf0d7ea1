// Stand-in for the repository host's PropertyTemplate: written from the imex code's calls; not the real host.
package com.fentanix.api.admin;

import com.fentanix.api.core.IndependentlyPersistableObject;

/**
 * A property template: the object-store-wide definition property definitions are built from.
 */
public interface PropertyTemplate extends IndependentlyPersistableObject {

    /**
     * @return a new property definition based on this template, to be added to a class
     *     definition
     */
    PropertyDefinition createClassProperty();

    String get_SymbolicName();
}
