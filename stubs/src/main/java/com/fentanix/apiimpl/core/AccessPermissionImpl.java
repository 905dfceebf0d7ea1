// Stand-in for the repository host's AccessPermissionImpl: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.core;

import com.fentanix.api.constants.PermissionSource;
import com.fentanix.api.core.Connection;
import com.fentanix.api.security.AccessPermission;

/**
 * An access control entry (dependent object); PermissionSource is kept as its int value.
 */
public class AccessPermissionImpl extends EngineObjectImpl implements AccessPermission {

    public AccessPermissionImpl(ObjectReferenceBase reference, String className, String[] superClasses, Connection connection) {
        super(reference, className, superClasses, connection);
    }

    public String get_GranteeName() {
        return getProperties().getStringValue("GranteeName");
    }

    public PermissionSource get_PermissionSource() {
        Integer source = getProperties().getInteger32Value("PermissionSource");
        if (source.intValue() == PermissionSource.SOURCE_PARENT.getValue()) {
            return PermissionSource.SOURCE_PARENT;
        }
        return source.intValue() == PermissionSource.SOURCE_TEMPLATE.getValue() ? PermissionSource.SOURCE_TEMPLATE
                : PermissionSource.SOURCE_DIRECT;
    }
}
