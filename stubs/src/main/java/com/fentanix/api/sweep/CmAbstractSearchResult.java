// Stand-in for the repository host's CmAbstractSearchResult: written from the imex code's calls; not the real host.
package com.fentanix.api.sweep;

import com.fentanix.api.core.IndependentlyPersistableObject;

/**
 * A stored search result.
 */
public interface CmAbstractSearchResult extends IndependentlyPersistableObject {
}
