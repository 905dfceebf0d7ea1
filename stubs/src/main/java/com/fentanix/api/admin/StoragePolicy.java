// Stand-in for the repository host's StoragePolicy: written from the imex code's calls; not the real host.
package com.fentanix.api.admin;

import com.fentanix.api.core.IndependentlyPersistableObject;

/**
 * A storage policy: where the content of objects is stored.
 */
public interface StoragePolicy extends IndependentlyPersistableObject {

    String get_DisplayName();
}
