// Stand-in for the repository host's Choice: written from the imex code's calls; not the real host.
package com.fentanix.api.admin;

import com.fentanix.api.core.EngineObject;

/**
 * An item of a choice list (a dependent object).
 */
public interface Choice extends EngineObject {
}
