// Stand-in for the repository host's RetrievingBatch: written from the imex code's calls; not the real host.
package com.fentanix.api.core;

import com.fentanix.api.property.PropertyFilter;

import java.util.List;

/**
 * Fetches several objects in one round trip.
 */
public class RetrievingBatch {

    protected RetrievingBatch() {
    }

    public static RetrievingBatch createRetrievingBatchInstance(Domain domain) {
        throw new UnsupportedOperationException("stand-in: not implemented yet");
    }

    public BatchItemHandle add(IndependentObject object, PropertyFilter filter) {
        throw new UnsupportedOperationException("stand-in: not implemented yet");
    }

    /**
     * @return the BatchItemHandle items, in the order they were added
     */
    public List getBatchItemHandles(Object filter) {
        throw new UnsupportedOperationException("stand-in: not implemented yet");
    }

    public void retrieveBatch() {
        throw new UnsupportedOperationException("stand-in: not implemented yet");
    }
}
