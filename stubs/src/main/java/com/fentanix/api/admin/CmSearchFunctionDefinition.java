// Stand-in for the repository host's CmSearchFunctionDefinition: written from the imex code's calls; not the real host.
package com.fentanix.api.admin;

import com.fentanix.api.core.IndependentlyPersistableObject;

/**
 * The definition of a function usable in searches.
 */
public interface CmSearchFunctionDefinition extends IndependentlyPersistableObject {
}
