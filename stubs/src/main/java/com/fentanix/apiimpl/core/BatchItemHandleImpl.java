// Stand-in for the repository host's BatchItemHandleImpl: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.core;

import com.fentanix.api.core.BatchItemHandle;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.exception.EngineRuntimeException;

/**
 * One batch item: the object and the exception it ended with (null if none).
 */
public class BatchItemHandleImpl implements BatchItemHandle {

    private final IndependentObject object;
    private EngineRuntimeException exception;

    public BatchItemHandleImpl(IndependentObject object) {
        this.object = object;
    }

    public IndependentObject getObject() {
        return object;
    }

    public EngineRuntimeException getException() {
        return exception;
    }

    public void setException(EngineRuntimeException exception) {
        this.exception = exception;
    }

    public boolean hasException() {
        return exception != null;
    }
}
