// Stand-in for the repository host's IndependentObjectSet: written from the imex code's calls; not the real host.
package com.fentanix.api.collection;

import java.util.Iterator;

/**
 * A set of IndependentObject results (for example of a search), read by iterating.
 */
public interface IndependentObjectSet {

    /**
     * @return an iterator over the IndependentObject elements
     */
    Iterator iterator();
}
