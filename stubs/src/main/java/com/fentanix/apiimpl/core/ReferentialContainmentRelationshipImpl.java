// Stand-in for the repository host's ReferentialContainmentRelationshipImpl: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.core;

import com.fentanix.api.core.Connection;
import com.fentanix.api.core.ReferentialContainmentRelationship;

/**
 * A containment relationship: Head is the contained object, Tail the folder.
 */
public class ReferentialContainmentRelationshipImpl extends IndependentObjectImpl implements ReferentialContainmentRelationship {

    public ReferentialContainmentRelationshipImpl(ObjectReferenceBase reference, String className, String[] superClasses, Connection connection) {
        super(reference, className, superClasses, connection);
    }
}
