// Stand-in for the repository host's CustomObjectImpl: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.core;

import com.fentanix.api.core.Connection;
import com.fentanix.api.core.Containable;
import com.fentanix.api.core.CustomObject;

/**
 * A custom object.
 */
public class CustomObjectImpl extends IndependentObjectImpl implements CustomObject, Containable {

    public CustomObjectImpl(ObjectReferenceBase reference, String className, String[] superClasses, Connection connection) {
        super(reference, className, superClasses, connection);
    }
}
