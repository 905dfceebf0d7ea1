// Stand-in for the repository host's UnevaluatedPropertyValue: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.property;

import com.fentanix.api.core.ObjectReference;
import com.fentanix.apiimpl.core.ObjectReferenceBase;

/**
 * Stands for the not yet fetched value of a property of a parent object. As an ObjectReference
 * it has the parent's class and object store, and the object identity
 * "{parent identity}.{property name}", so it differs from the parent's.
 */
public class UnevaluatedPropertyValue implements ObjectReference {

    private final ObjectReferenceBase parentReference;
    private final String propertyName;

    public UnevaluatedPropertyValue(ObjectReferenceBase parentReference, String propertyName) {
        this.parentReference = parentReference;
        this.propertyName = propertyName;
    }

    public ObjectReferenceBase getParentReference() {
        return parentReference;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getClassIdentity() {
        return parentReference.getClassIdentity();
    }

    public String getObjectIdentity() {
        return parentReference.getObjectIdentity() + "." + propertyName;
    }

    public String getObjectStoreIdentity() {
        return parentReference.getObjectStoreIdentity();
    }

    public String toString() {
        return parentReference + "." + propertyName;
    }
}
