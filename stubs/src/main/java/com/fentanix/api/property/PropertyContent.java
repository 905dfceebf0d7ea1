// Stand-in for the repository host's PropertyContent: written from the imex code's calls; not the real host.
package com.fentanix.api.property;

/**
 * A property holding content.
 */
public interface PropertyContent extends Property {
}
