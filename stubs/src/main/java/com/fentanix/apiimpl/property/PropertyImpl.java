// Stand-in for the repository host's PropertyImpl: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.property;

import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.core.Connection;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.property.Property;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.core.SubListImpl;

import java.io.InputStream;
import java.util.Date;
import java.util.List;

/**
 * Base class of all properties: a name, a value, a dirty flag and an access byte (bit value 2
 * means settable; 7 is full access). The state follows from the value: null is NO_VALUE, an
 * ObjectReference (an object known only by reference, e.g. an ObjectByPath) is REFERENCE, and
 * anything else is VALUE.
 * <p>
 * The typed getters cast the value (a ClassCastException for a value of another type); the
 * subclasses only add the typed marker interfaces (see {@link #create}).
 */
public class PropertyImpl implements Property, Cloneable {

    /** The access byte of a property that may be read and set (every bit). */
    public static final byte FULL_ACCESS = 7;
    private static final byte SETTABLE = 2;

    private final String name;
    private Object value;
    private byte access;
    private boolean dirty;
    /** Connection of an object-valued property whose value is only a reference; may be null. */
    Connection connection;

    public PropertyImpl(String name, Object value, byte access) {
        this.name = name;
        this.value = value;
        this.access = access;
    }

    /**
     * A property of the subclass that fits the value: PropertyStringImpl for a String,
     * PropertyDependentObjectListImpl for a SubListImpl (a scalar list, any other List, is held
     * in a plain PropertyImpl), PropertyIndependentObjectSetImpl for an
     * IndependentObjectSet, PropertyEngineObjectImpl for an EngineObject or ObjectReference,
     * PropertyContentImpl for an InputStream or byte[], else (null included) a plain
     * PropertyImpl.
     */
    public static PropertyImpl create(String name, Object value, byte access) {
        if (value instanceof String) {
            return new PropertyStringImpl(name, value, access);
        } else if (value instanceof SubListImpl) {
            return new PropertyDependentObjectListImpl(name, value, access);
        } else if (value instanceof IndependentObjectSet) {
            return new PropertyIndependentObjectSetImpl(name, value, access);
        } else if (value instanceof EngineObject || value instanceof ObjectReference) {
            return new PropertyEngineObjectImpl(name, value, access);
        } else if (value instanceof InputStream || value instanceof byte[]) {
            return new PropertyContentImpl(name, value, access);
        }
        return new PropertyImpl(name, value, access);
    }

    public String getPropertyName() {
        return name;
    }

    public PropertyState getState() {
        if (value == null) {
            return PropertyState.NO_VALUE;
        }
        return value instanceof ObjectReference ? PropertyState.REFERENCE : PropertyState.VALUE;
    }

    public Object getObjectValue() {
        return value;
    }

    public String getStringValue() {
        return (String) value;
    }

    public Date getDateTimeValue() {
        return (Date) value;
    }

    public List getDependentObjectListValue() {
        return (List) value;
    }

    public IndependentObjectSet getIndependentObjectSetValue() {
        return (IndependentObjectSet) value;
    }

    /**
     * @return an Id value itself; for an object value or reference, the Id of the object (null
     *         when its identity is not an Id, e.g. a path); else null
     */
    public Id getIdValue() {
        if (value instanceof Id) {
            return (Id) value;
        }
        ObjectReference ref = getObjectReference();
        String identity = ref == null ? null : ref.getObjectIdentity();
        return identity != null && Id.isId(identity) ? new Id(identity) : null;
    }

    /**
     * @return the object value; for a reference, the unfetched instance from ObjectFactory
     */
    public EngineObject getEngineObjectValue() {
        if (value instanceof ObjectReference) {
            return ObjectFactory.getInstance((ObjectReference) value, null, getConnection());
        }
        return (EngineObject) value;
    }

    /**
     * @return the reference of the object value (or the reference value itself), else null
     */
    public ObjectReference getObjectReference() {
        if (value instanceof ObjectReference) {
            return (ObjectReference) value;
        } else if (value instanceof IndependentObject) {
            return ((IndependentObject) value).getObjectReference();
        } else if (value instanceof EngineObjectImpl) {
            return ((EngineObjectImpl) value).getObjectReference();
        }
        return null;
    }

    /**
     * @return the connection given with a reference value, else the object value's connection
     */
    public Connection getConnection() {
        if (connection != null) {
            return connection;
        }
        return value instanceof EngineObject ? ((EngineObject) value).getConnection() : null;
    }

    /**
     * Sets the value as the user would: the property becomes dirty.
     */
    public void setObjectValue(Object value) {
        this.value = value;
        this.dirty = true;
    }

    /**
     * Sets the value without changing the dirty flag.
     */
    public void setInstanceValue(Object value) {
        this.value = value;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isSettable() {
        return (access & SETTABLE) != 0;
    }

    public void resetPropertyAccess(byte access) {
        this.access = access;
    }

    /**
     * A shallow copy: the copy shares the value object.
     */
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
