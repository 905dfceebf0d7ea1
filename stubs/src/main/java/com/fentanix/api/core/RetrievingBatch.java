// Stand-in for the repository host's RetrievingBatch: written from the imex code's calls; not the real host.
package com.fentanix.api.core;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.apiimpl.core.BatchItemHandleImpl;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.memory.Repository;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches several objects, each in place; a failure is recorded on the item's handle.
 */
public class RetrievingBatch {

    private final List<BatchItemHandleImpl> handles = new ArrayList<BatchItemHandleImpl>();
    private final List<PropertyFilter> filters = new ArrayList<PropertyFilter>();

    protected RetrievingBatch() {
    }

    public static RetrievingBatch createRetrievingBatchInstance(Domain domain) {
        return new RetrievingBatch();
    }

    public BatchItemHandle add(IndependentObject object, PropertyFilter filter) {
        BatchItemHandleImpl handle = new BatchItemHandleImpl(object);
        handles.add(handle);
        filters.add(filter);
        return handle;
    }

    /**
     * @return the BatchItemHandle items, in the order they were added
     */
    public List getBatchItemHandles(Object filter) {
        return new ArrayList(handles);
    }

    public void retrieveBatch() {
        for (int i = 0; i < handles.size(); i++) {
            try {
                Repository.fetch((EngineObjectImpl) handles.get(i).getObject(), filters.get(i));
            } catch (EngineRuntimeException e) {
                handles.get(i).setException(e);
            }
        }
    }
}
