// Stand-in for the repository host's ClassDescriptionSet: written from the imex code's calls; not the real host.
package com.fentanix.api.collection;

/**
 * A set of ClassDescription objects (imex names only the type).
 */
public interface ClassDescriptionSet {
}
