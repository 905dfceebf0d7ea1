// Stand-in for the repository host's PropertyDescription: written from the imex code's calls; not the real host.
package com.fentanix.api.meta;

import com.fentanix.api.constants.Cardinality;
import com.fentanix.api.constants.PropertyPersistence;
import com.fentanix.api.constants.PropertySettability;
import com.fentanix.api.core.EngineObject;

/**
 * The read-only description of a property of a class. imex implements it too
 * (AuditClassDescription.AuditPropertyDescription), so no abstract method may be added here
 * beyond what that class provides.
 */
public interface PropertyDescription extends EngineObject {

    Cardinality get_Cardinality();

    Boolean get_IsReadOnly();

    Boolean get_IsSystemOwned();

    Boolean get_IsValueRequired();

    PropertyPersistence get_PersistenceType();

    PropertySettability get_Settability();

    String get_SymbolicName();
}
