// Stand-in for the repository host: copying property values between objects and the store; not the real host.
package com.fentanix.apiimpl.memory;

import com.fentanix.api.property.Property;
import com.fentanix.apiimpl.core.DependentIdentity;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.core.SubListImpl;
import com.fentanix.apiimpl.property.PropertyImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Deep copies of property values, so that the store and the callers' objects never share a
 * mutable value.
 */
public class Values {

    private Values() {
    }

    /**
     * A copy of the value: dates, lists and references are copied, dependent lists element by
     * element (with their parent set to parentRef); other values are immutable and shared.
     */
    public static Object copy(Object value, ObjectReferenceBase parentRef, String propertyName) {
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        } else if (value instanceof SubListImpl) {
            SubListImpl list = (SubListImpl) value;
            List copies = new ArrayList();
            for (int i = 0; i < list.size(); i++) {
                copies.add(copyDependent((EngineObjectImpl) list.get(i), parentRef, propertyName, i));
            }
            return new SubListImpl(list.getContainedType(), copies, null, null);
        } else if (value instanceof List) {
            return new ArrayList((List) value);
        } else if (value instanceof ObjectReferenceBase) {
            return ((ObjectReferenceBase) value).clone();
        }
        return value;
    }

    /**
     * A copy of a dependent object with copies of all its properties.
     */
    public static EngineObjectImpl copyDependent(EngineObjectImpl dependent, ObjectReferenceBase parentRef,
            String propertyName, int index) {
        EngineObjectImpl copy = (EngineObjectImpl) dependent.clone(false, null);
        DependentIdentity ref = new DependentIdentity(dependent.getClassName(), parentRef, propertyName, index);
        copy.setReference(ref);
        copyProperties(dependent, copy, ref);
        copy.getInternalMembers().putAll(dependent.getInternalMembers());
        return copy;
    }

    /**
     * Puts a copy of every property of from into to, not dirty and with full access.
     */
    public static void copyProperties(EngineObjectImpl from, EngineObjectImpl to, ObjectReferenceBase ref) {
        Iterator it = from.getPropertiesImpl().iterator();
        while (it.hasNext()) {
            to.getPropertiesImpl().put(copy((PropertyImpl) it.next(), ref));
        }
    }

    /**
     * A copy of the property (its value copied), not dirty and with full access.
     */
    public static PropertyImpl copy(Property p, ObjectReferenceBase ref) {
        PropertyImpl pi = (PropertyImpl) p;
        return PropertyImpl.create(pi.getPropertyName(), copy(pi.getObjectValue(), ref, pi.getPropertyName()),
                PropertyImpl.FULL_ACCESS);
    }
}
