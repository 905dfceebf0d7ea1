// Stand-in for the repository host's Connection: written from the imex code's calls; not the real host.
package com.fentanix.api.core;

/**
 * Opaque connection handle; imex only passes it around.
 */
public interface Connection {
}
