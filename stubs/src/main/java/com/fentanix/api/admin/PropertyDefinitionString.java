// Stand-in for the repository host's PropertyDefinitionString: written from the imex code's calls; not the real host.
package com.fentanix.api.admin;

/**
 * The definition of a string-valued property.
 */
public interface PropertyDefinitionString extends PropertyDefinition {
}
