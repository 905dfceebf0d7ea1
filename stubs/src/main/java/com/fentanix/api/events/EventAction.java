// Stand-in for the repository host's EventAction: written from the imex code's calls; not the real host.
package com.fentanix.api.events;

import com.fentanix.api.core.IndependentlyPersistableObject;

/**
 * An action run when a subscribed event occurs.
 */
public interface EventAction extends IndependentlyPersistableObject {
}
