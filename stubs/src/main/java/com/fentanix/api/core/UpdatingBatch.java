// Stand-in for the repository host's UpdatingBatch: written from the imex code's calls; not the real host.
package com.fentanix.api.core;

import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.property.PropertyFilter;

import java.util.List;

/**
 * Saves several objects in one transaction.
 */
public class UpdatingBatch {

    protected UpdatingBatch() {
    }

    public static UpdatingBatch createUpdatingBatchInstance(Domain domain, RefreshMode refreshMode) {
        throw new UnsupportedOperationException("stand-in: not implemented yet");
    }

    public BatchItemHandle add(IndependentlyPersistableObject object, PropertyFilter filter) {
        throw new UnsupportedOperationException("stand-in: not implemented yet");
    }

    /**
     * @return the BatchItemHandle items, in the order they were added
     */
    public List getBatchItemHandles(Object filter) {
        throw new UnsupportedOperationException("stand-in: not implemented yet");
    }

    public boolean hasPendingExecute() {
        throw new UnsupportedOperationException("stand-in: not implemented yet");
    }

    public void updateBatch() {
        throw new UnsupportedOperationException("stand-in: not implemented yet");
    }
}
