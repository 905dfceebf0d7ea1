// Stand-in for the repository host's CmSweep: written from the imex code's calls; not the real host.
package com.fentanix.api.sweep;

import com.fentanix.api.core.IndependentlyPersistableObject;

/**
 * A sweep (a background job over a set of objects).
 */
public interface CmSweep extends IndependentlyPersistableObject {
}
