/*
 * Helpers shared by ImportReader and ExportWriter for adjusting object references and looking up
 * class metadata.
 */
package com.fentanix.api.imex;

import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.InstantiatingScope;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.imex.impl.Util;

public class ReaderWriterBase
{
    /**
     * Changes the reference in place by updating its object store identity. The reference must be
     * an ObjectReferenceBase or the cast throws ClassCastException, and a reference without an
     * object store reference raises IMEX_OBJECTSTORE_REFERENCE_NOT_AVAILABLE.
     */
    public void setObjectStoreIdOnReference(ObjectReference or, Id newObjectStoreId)
    {
        ObjectReferenceBase orb = (ObjectReferenceBase) or;

        GlobalIdentity gi = orb.getObjectStoreReference();
        if (gi == null)
        {
            throw new EngineRuntimeException(ExceptionCode.IMEX_OBJECTSTORE_REFERENCE_NOT_AVAILABLE);
        }

        gi.setObjectId(newObjectStoreId);
    }
    
    public ClassDescription getClassDescription(InstantiatingScope is, EngineObject eo)
    {
        return Util.getClassDescription(is, eo);
    }

}
