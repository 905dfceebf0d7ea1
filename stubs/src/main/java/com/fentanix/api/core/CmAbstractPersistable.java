// Stand-in for the repository host's CmAbstractPersistable: written from the imex code's calls; not the real host.
package com.fentanix.api.core;

/**
 * Marker type: imex only tests objects with instanceof against it.
 */
public interface CmAbstractPersistable extends IndependentlyPersistableObject {
}
