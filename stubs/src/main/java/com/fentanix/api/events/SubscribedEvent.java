// Stand-in for the repository host's SubscribedEvent: written from the imex code's calls; not the real host.
package com.fentanix.api.events;

import com.fentanix.api.admin.EventClassDefinition;
import com.fentanix.api.core.EngineObject;

/**
 * An event class a subscription listens to (a dependent object of the subscription).
 */
public interface SubscribedEvent extends EngineObject {

    EventClassDefinition get_EventClass();
}
