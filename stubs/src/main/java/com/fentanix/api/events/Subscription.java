// Stand-in for the repository host's Subscription: written from the imex code's calls; not the real host.
package com.fentanix.api.events;

import com.fentanix.api.core.IndependentlyPersistableObject;

/**
 * A subscription of an event action to events of a target.
 */
public interface Subscription extends IndependentlyPersistableObject {
}
