// Stand-in for the repository host's UpdatingBatch: written from the imex code's calls; not the real host.
package com.fentanix.api.core;

import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.apiimpl.core.BatchItemHandleImpl;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.memory.Repository;
import com.fentanix.apiimpl.memory.StoreData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Saves several objects in one transaction: updateBatch saves the objects added since the last
 * successful updateBatch, in the order they were added, all or nothing (per object store, the
 * stores in the order their first object was added). A failure is thrown and leaves the items'
 * handles without exceptions; the handles stay in the batch either way.
 */
public class UpdatingBatch {

    private final RefreshMode refreshMode;
    private final List<BatchItemHandleImpl> handles = new ArrayList<BatchItemHandleImpl>();
    /** How many of the handles were saved by a successful updateBatch. */
    private int executed;

    protected UpdatingBatch(RefreshMode refreshMode) {
        this.refreshMode = refreshMode;
    }

    /**
     * @param domain not used: each object is saved in its own object store
     */
    public static UpdatingBatch createUpdatingBatchInstance(Domain domain, RefreshMode refreshMode) {
        return new UpdatingBatch(refreshMode);
    }

    /**
     * @param filter not used: a refresh fetches every property
     */
    public BatchItemHandle add(IndependentlyPersistableObject object, PropertyFilter filter) {
        BatchItemHandleImpl handle = new BatchItemHandleImpl(object);
        handles.add(handle);
        return handle;
    }

    /**
     * @return the BatchItemHandle items, in the order they were added
     */
    public List getBatchItemHandles(Object filter) {
        return new ArrayList<BatchItemHandle>(handles);
    }

    /**
     * @return whether objects were added that no successful updateBatch has saved yet
     */
    public boolean hasPendingExecute() {
        return executed < handles.size();
    }

    public void updateBatch() {
        Map<StoreData, List<EngineObjectImpl>> byStore = new LinkedHashMap<StoreData, List<EngineObjectImpl>>();
        for (int i = executed; i < handles.size(); i++) {
            EngineObjectImpl o = (EngineObjectImpl) handles.get(i).getObject();
            StoreData store = Repository.store(o);
            List<EngineObjectImpl> objects = byStore.get(store);
            if (objects == null) {
                objects = new ArrayList<EngineObjectImpl>();
                byStore.put(store, objects);
            }
            objects.add(o);
        }
        for (Map.Entry<StoreData, List<EngineObjectImpl>> e : byStore.entrySet()) {
            e.getKey().save(e.getValue(), refreshMode);
        }
        executed = handles.size();
    }
}
