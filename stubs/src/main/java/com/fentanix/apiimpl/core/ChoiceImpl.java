// Stand-in for the repository host's ChoiceImpl: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.Choice;
import com.fentanix.api.core.Connection;

/**
 * A choice of a choice list (dependent object).
 */
public class ChoiceImpl extends EngineObjectImpl implements Choice {

    public ChoiceImpl(ObjectReferenceBase reference, String className, String[] superClasses, Connection connection) {
        super(reference, className, superClasses, connection);
    }
}
