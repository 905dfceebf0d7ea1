// Stand-in for the repository host's PropertyDeserializerCall: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.wsi.serialization.property;

import com.fentanix.apiimpl.core.ObjectReferenceBase;

/**
 * One deserialize call: the reference of the object owning the value read (null for a top-level
 * object).
 */
public class PropertyDeserializerCall {

    private final ObjectReferenceBase parentReference;

    public PropertyDeserializerCall(ObjectReferenceBase parentReference) {
        this.parentReference = parentReference;
    }

    public ObjectReferenceBase getParentReference() {
        return parentReference;
    }
}
