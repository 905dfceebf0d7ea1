// Stand-in for the repository host's EventClassDefinition: written from the imex code's calls; not the real host.
package com.fentanix.api.admin;

/**
 * The class definition of an event class.
 */
public interface EventClassDefinition extends ClassDefinition {
}
