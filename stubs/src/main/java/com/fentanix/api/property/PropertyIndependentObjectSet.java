// Stand-in for the repository host's PropertyIndependentObjectSet: written from the imex code's calls; not the real host.
package com.fentanix.api.property;

import com.fentanix.api.collection.IndependentObjectSet;

/**
 * A property whose value is a set of independent objects (an enumeration).
 */
public interface PropertyIndependentObjectSet extends Property {

    IndependentObjectSet getIndependentObjectSetValue();
}
