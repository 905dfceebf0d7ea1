// Stand-in for the repository host's CmTimeslot: written from the imex code's calls; not the real host.
package com.fentanix.api.admin;

import com.fentanix.api.core.EngineObject;

/**
 * A time slot (a dependent object); it supplies its class description as the
 * ClassDescription property.
 */
public interface CmTimeslot extends EngineObject {
}
