// Stand-in for the repository host's DocumentLifecyclePolicy: written from the imex code's calls; not the real host.
package com.fentanix.api.events;

import com.fentanix.api.core.IndependentlyPersistableObject;

/**
 * A document lifecycle policy.
 */
public interface DocumentLifecyclePolicy extends IndependentlyPersistableObject {
}
