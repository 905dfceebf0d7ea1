// Stand-in for the repository host's CmSweepPolicy: written from the imex code's calls; not the real host.
package com.fentanix.api.sweep;

import com.fentanix.api.core.IndependentlyPersistableObject;

/**
 * A sweep policy.
 */
public interface CmSweepPolicy extends IndependentlyPersistableObject {
}
