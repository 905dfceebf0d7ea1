// Stand-in for the repository host's Property: written from the imex code's calls; not the real host.
package com.fentanix.api.property;

import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.util.Id;

import java.util.Date;
import java.util.List;

/**
 * One property of an object: its name, state and value.
 */
public interface Property {

    Date getDateTimeValue();

    List getDependentObjectListValue();

    EngineObject getEngineObjectValue();

    Id getIdValue();

    String getPropertyName();

    PropertyState getState();

    String getStringValue();
}
