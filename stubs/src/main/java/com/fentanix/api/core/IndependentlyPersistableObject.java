// Stand-in for the repository host's IndependentlyPersistableObject: written from the imex code's calls; not the real host.
package com.fentanix.api.core;

import com.fentanix.api.action.PendingAction;
import com.fentanix.api.constants.RefreshMode;

/**
 * An independent object that can be saved on its own.
 */
public interface IndependentlyPersistableObject extends IndependentObject {

    void addPendingAction(PendingAction action);

    void clearPendingActions();

    PendingAction[] getPendingActions();

    void save(RefreshMode refreshMode);

    /**
     * @param usn the update sequence number; null means no optimistic-lock check on save
     */
    void setUpdateSequenceNumber(Integer usn);
}
