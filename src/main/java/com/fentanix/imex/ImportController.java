package com.fentanix.imex;

import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.exception.EngineRuntimeException;

/**
 * This <code>ImportController</code> callback interface allows an implementating class to control the operation of an {@link com.fentanix.imex.Importer}.
 *
 */
public interface ImportController {
    /**
     * This method is called before an object is imported and allows an implementating class to
     * veto importing of the object.
     * @param srcObject - The object instance about to be imported.
     * @return - <code>true</code>: process the object, <code>false</code>: do not process the object.
     */
    boolean preProcess(IndependentObject srcObject);
    
    /**
     * This method is called after an object is imported.
     * @param dstObject - The object instance that was just imported.
     * @return - <code>true</code>: continue import, <code>false</code>: keep processing same object.
     */
    boolean postProcess(IndependentObject dstObject);
    
    /**
     * @param processCount - The total number of objects processed so far.
     * @param createdCount - The number of objects created so far.
     * @param updatedCount - The number of objects updated so far.
     * @param skippedCount - The number of objects skipped so far.
     * @param failCount - The number of objects in failure so far.
     * @return - <code>true</code>: stop import, <code>false</code>: continue import.
     */
    boolean shouldStop(long processCount,
                            long createdCount,
                            long updatedCount,
                            long skippedCount,
                            long failCount);
    
    
    /**
     * @param dstObject - The object that failed to be imported.
     * @param e - The exception that was thrown.
     * @return - <code>true</code>: stop import, <code>false</code>: continue import.
     */
    boolean failure(IndependentObject dstObject, EngineRuntimeException e);
}
