// Stand-in for the repository host's ChoiceListImpl: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.ChoiceList;
import com.fentanix.api.core.Connection;

/**
 * A choice list; its Choices are dependent objects.
 */
public class ChoiceListImpl extends IndependentObjectImpl implements ChoiceList {

    public ChoiceListImpl(ObjectReferenceBase reference, String className, String[] superClasses, Connection connection) {
        super(reference, className, superClasses, connection);
    }
}
