// Stand-in for the repository host's Scope: written from the imex code's calls; not the real host.
package com.fentanix.api.core;

/**
 * The scope an object lives in (its ObjectStore, or the Domain for domain-level objects).
 */
public interface Scope {
}
