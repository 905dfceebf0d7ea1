// Stand-in for the repository host's PropertyDescriptionObject: written from the imex code's calls; not the real host.
package com.fentanix.api.meta;

/**
 * The description of an object-valued property.
 */
public interface PropertyDescriptionObject extends PropertyDescription {
}
