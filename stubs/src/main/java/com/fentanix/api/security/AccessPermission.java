// Stand-in for the repository host's AccessPermission: written from the imex code's calls; not the real host.
package com.fentanix.api.security;

import com.fentanix.api.constants.PermissionSource;
import com.fentanix.api.core.EngineObject;

/**
 * One entry of an object's access control list (a dependent object).
 */
public interface AccessPermission extends EngineObject {

    /**
     * @return the name of the user or group the permission applies to
     */
    String get_GranteeName();

    PermissionSource get_PermissionSource();
}
