// Stand-in for the repository host's AnnotationImpl: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.core;

import com.fentanix.api.collection.ContentElementList;
import com.fentanix.api.core.Annotation;
import com.fentanix.api.core.Connection;
import com.fentanix.apiimpl.memory.Repository;

import java.io.InputStream;

/**
 * An annotation: content attached to the object named by its AnnotatedObject property.
 */
public class AnnotationImpl extends IndependentObjectImpl implements Annotation {

    public AnnotationImpl(ObjectReferenceBase reference, String className, String[] superClasses, Connection connection) {
        super(reference, className, superClasses, connection);
    }

    public InputStream accessContentStream(int elementIndex) {
        return Repository.store(this).contentStream(getObjectReference().getObjectIdentity(), elementIndex);
    }

    public void set_ContentElements(ContentElementList contentElements) {
        getPropertiesImpl().putObjectValue("ContentElements", contentElements);
    }
}
