// Stand-in for the repository host's PendingAction: written from the imex code's calls; not the real host.
package com.fentanix.api.action;

/**
 * An action queued on an object, carried out when the object is saved.
 */
public interface PendingAction {
}
