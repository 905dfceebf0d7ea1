/*
 * Pairs a persistable object with the include options to apply to it. The one-argument constructor
 * leaves the options null until setIncludeOptions is called. getObjectReference delegates to the
 * held object, so a null object fails there.
 */
package com.fentanix.imex.manifest;

import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectReference;

public class ManifestObject {
    private IndependentlyPersistableObject  io;
    private IncludeOptions                  incOpts;

    /**
     * Include options start as null here, and callers of getIncludeOptions must handle that.
     */
    public ManifestObject( IndependentlyPersistableObject io ) {
        this.io = io;
    }

    public ManifestObject( IndependentlyPersistableObject io, IncludeOptions incOpts ) {
        this.io = io;
        this.incOpts = incOpts;
    }

    public IndependentlyPersistableObject getIndependentObject() {
        return this.io;
    }

    public IncludeOptions getIncludeOptions() {
        return this.incOpts;
    }

    public void setIncludeOptions( IncludeOptions incOpts ) {
        this.incOpts = incOpts;
    }

    public ObjectReference getObjectReference() {
        return io.getObjectReference();
    }
}
