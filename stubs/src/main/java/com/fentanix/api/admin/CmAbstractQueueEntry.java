// Stand-in for the repository host's CmAbstractQueueEntry: written from the imex code's calls; not the real host.
package com.fentanix.api.admin;

import com.fentanix.api.core.IndependentlyPersistableObject;

/**
 * An entry of a processing queue.
 */
public interface CmAbstractQueueEntry extends IndependentlyPersistableObject {
}
