// Stand-in for the repository host's DocumentLifecycleAction: written from the imex code's calls; not the real host.
package com.fentanix.api.events;

import com.fentanix.api.core.IndependentlyPersistableObject;

/**
 * An action run on document lifecycle changes.
 */
public interface DocumentLifecycleAction extends IndependentlyPersistableObject {
}
