// Stand-in for the repository host's DemoteVersion: written from the imex code's calls; not the real host.
package com.fentanix.api.action;

/**
 * Pending action: demote a released version back to a version in progress.
 */
public class DemoteVersion implements PendingAction {

    public DemoteVersion() {
    }
}
