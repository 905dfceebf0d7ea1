// Stand-in for the repository host's IndependentObjectImpl: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.core;

import com.fentanix.api.core.Connection;
import com.fentanix.api.core.IndependentlyPersistableObject;

/**
 * An independently persistable object of a class that has no Java type of its own.
 */
public class IndependentObjectImpl extends EngineObjectImpl implements IndependentlyPersistableObject {

    public IndependentObjectImpl(ObjectReferenceBase reference, String className, String[] superClasses, Connection connection) {
        super(reference, className, superClasses, connection);
    }
}
