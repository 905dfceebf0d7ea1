package com.fentanix.imex.impl;

import com.fentanix.api.core.ObjectReference;
import com.fentanix.imex.manifest.IncludeOptions;

/**
 * A queued reference has a referenced object and contextual information about
 * this reference: the super classes and the include options.
 */
public class QueuedReference {

    /**
     * The object reference.
     */
    ObjectReference objectReference;

    /**
     * The classes that the referenced object inherits from.
     */
    String[] superClasses;

    /**
     * The include options for this reference.
     */
    IncludeOptions includeOptions;

    /**
     * Constructor.
     * 
     * @param objectReference The object reference.
     * @param superClasses The classes that the referenced object inherits from.
     * @param includeOptions The include options for this reference.
     */
    public QueuedReference(ObjectReference objectReference, String[] superClasses, IncludeOptions includeOptions) {
        this.objectReference = objectReference;
        this.superClasses = superClasses;
        this.includeOptions = includeOptions;
    }

    /**
     * @return The classes that the referenced object inherits from.
     */
    public String[] getSuperClasses() {
        return superClasses;
    }

    /**
     * @return The object reference.
     */
    public ObjectReference getObjectReference() {
        return objectReference;
    }

    /**
     * @return The include options bitset.
     */
    public IncludeOptions getIncludeOptions() {
        return includeOptions;
    }

    /**
     * Sets the include options for this reference.
     * 
     * @param incOpts The new include options.
     */
    public void setIncludeOptions(IncludeOptions incOpts) {
        // Replaces the reference itself. The walker narrows a node's options this way when
        // reprocessing it.
        includeOptions = incOpts;
    }
}
