// Stand-in for the repository host's Annotation: written from the imex code's calls; not the real host.
package com.fentanix.api.core;

import com.fentanix.api.collection.ContentElementList;

import java.io.InputStream;

/**
 * An annotation, an object with content elements.
 */
public interface Annotation extends IndependentlyPersistableObject {

    InputStream accessContentStream(int elementIndex);

    void set_ContentElements(ContentElementList contentElements);
}
