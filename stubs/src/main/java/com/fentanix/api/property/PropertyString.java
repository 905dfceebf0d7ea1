// Stand-in for the repository host's PropertyString: written from the imex code's calls; not the real host.
package com.fentanix.api.property;

/**
 * A string-valued property.
 */
public interface PropertyString extends Property {
}
