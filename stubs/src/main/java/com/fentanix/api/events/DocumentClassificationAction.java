// Stand-in for the repository host's DocumentClassificationAction: written from the imex code's calls; not the real host.
package com.fentanix.api.events;

import com.fentanix.api.core.IndependentlyPersistableObject;

/**
 * An action that classifies documents.
 */
public interface DocumentClassificationAction extends IndependentlyPersistableObject {
}
