// Stand-in for the repository host's PromoteVersion: written from the imex code's calls; not the real host.
package com.fentanix.api.action;

/**
 * Pending action: promote a version in progress to the released version.
 */
public class PromoteVersion implements PendingAction {

    public PromoteVersion() {
    }
}
