// Stand-in for the repository host's ChoiceList: written from the imex code's calls; not the real host.
package com.fentanix.api.admin;

import com.fentanix.api.core.IndependentlyPersistableObject;

/**
 * A list of choices that property values can be restricted to.
 */
public interface ChoiceList extends IndependentlyPersistableObject {
}
