// Stand-in for the repository host's CmChangePreprocessorAction: written from the imex code's calls; not the real host.
package com.fentanix.api.events;

import com.fentanix.api.core.IndependentlyPersistableObject;

/**
 * An action run before changes to objects of a class are saved.
 */
public interface CmChangePreprocessorAction extends IndependentlyPersistableObject {
}
