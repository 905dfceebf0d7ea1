// Stand-in for the repository host's ClassDefinition: written from the imex code's calls; not the real host.
package com.fentanix.api.admin;

import com.fentanix.api.collection.PropertyDefinitionList;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.util.Id;

/**
 * The definition of a class: its identity, superclass and property definitions.
 */
public interface ClassDefinition extends IndependentlyPersistableObject {

    /**
     * @return a new, unsaved subclass definition with a new id
     */
    ClassDefinition createSubclass();

    /**
     * @return a new, unsaved subclass definition with the given id
     */
    ClassDefinition createSubclass(Id id);

    Id get_Id();

    Boolean get_IsSystemOwned();

    PropertyDefinitionList get_PropertyDefinitions();

    /**
     * @return the definition of the superclass, or null for a root class
     */
    ClassDefinition get_SuperclassDefinition();

    String get_SymbolicName();
}
