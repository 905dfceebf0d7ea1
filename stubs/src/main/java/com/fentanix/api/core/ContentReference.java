// Stand-in for the repository host's ContentReference: written from the imex code's calls; not the real host.
package com.fentanix.api.core;

/**
 * Marker type: a content element that refers to external content.
 */
public interface ContentReference extends ContentElement {
}
