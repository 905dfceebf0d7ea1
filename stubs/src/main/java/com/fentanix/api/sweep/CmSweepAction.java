// Stand-in for the repository host's CmSweepAction: written from the imex code's calls; not the real host.
package com.fentanix.api.sweep;

import com.fentanix.api.core.IndependentlyPersistableObject;

/**
 * The action a sweep runs.
 */
public interface CmSweepAction extends IndependentlyPersistableObject {
}
