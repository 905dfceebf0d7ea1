// Stand-in for the repository host's PropertyDependentObjectList: written from the imex code's calls; not the real host.
package com.fentanix.api.property;

/**
 * A property holding a list of dependent objects.
 */
public interface PropertyDependentObjectList extends Property {
}
