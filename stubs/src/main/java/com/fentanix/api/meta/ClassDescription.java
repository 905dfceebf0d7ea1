// Stand-in for the repository host's ClassDescription: written from the imex code's calls; not the real host.
package com.fentanix.api.meta;

import com.fentanix.api.collection.PropertyDescriptionList;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.util.Id;

/**
 * The read-only description of a class and its properties. imex implements it too
 * (AuditClassDescription), so no abstract method may be added here beyond what that class
 * provides.
 */
public interface ClassDescription extends IndependentObject {

    /**
     * @return whether the described class is the named class or one of its subclasses
     */
    Boolean describedIsOfClass(String className);

    Id get_Id();

    PropertyDescriptionList get_PropertyDescriptions();

    String get_SymbolicName();
}
