// Stand-in for the repository host's PropertyDefinition: written from the imex code's calls; not the real host.
package com.fentanix.api.admin;

import com.fentanix.api.constants.Cardinality;
import com.fentanix.api.constants.PropertyPersistence;
import com.fentanix.api.constants.PropertySettability;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.util.Id;

/**
 * The definition of a property on a class definition (a dependent object).
 */
public interface PropertyDefinition extends EngineObject {

    /**
     * @return the object store the definition belongs to
     */
    ObjectStore getObjectStore();

    Cardinality get_Cardinality();

    Boolean get_IsSystemOwned();

    Boolean get_IsValueRequired();

    PropertyPersistence get_PersistenceType();

    /**
     * @return the id of the property template the definition is built from
     */
    Id get_PrimaryId();

    PropertyTemplate get_PropertyTemplate();

    PropertySettability get_Settability();

    String get_SymbolicName();
}
