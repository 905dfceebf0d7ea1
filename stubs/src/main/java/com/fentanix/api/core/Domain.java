// Stand-in for the repository host's Domain: written from the imex code's calls; not the real host.
package com.fentanix.api.core;

/**
 * The domain: the scope of domain-level objects and the instantiating scope for them.
 */
public interface Domain extends IndependentlyPersistableObject, InstantiatingScope, Scope {
}
