// Stand-in for the repository host's SecurityPrincipal: written from the imex code's calls; not the real host.
package com.fentanix.api.security;

import com.fentanix.api.core.IndependentlyPersistableObject;

/**
 * A user or group of the directory.
 */
public interface SecurityPrincipal extends IndependentlyPersistableObject {
}
