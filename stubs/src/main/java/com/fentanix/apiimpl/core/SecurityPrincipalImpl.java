// Stand-in for the repository host's SecurityPrincipalImpl: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.core;

import com.fentanix.api.core.Connection;
import com.fentanix.api.security.SecurityPrincipal;

/**
 * A user or group.
 */
public class SecurityPrincipalImpl extends IndependentObjectImpl implements SecurityPrincipal {

    public SecurityPrincipalImpl(ObjectReferenceBase reference, String className, String[] superClasses, Connection connection) {
        super(reference, className, superClasses, connection);
    }
}
