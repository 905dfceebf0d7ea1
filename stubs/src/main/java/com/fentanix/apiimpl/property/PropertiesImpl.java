// Stand-in for the repository host's PropertiesImpl: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.property;

import com.fentanix.api.core.Connection;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Properties;
import com.fentanix.api.property.Property;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.ObjectReferenceBase;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * The property cache of an object: PropertyImpl objects by name (names ignore case), in the
 * order they were first put.
 * <p>
 * get and the typed getXValue(name) throw an EngineRuntimeException API_PROPERTY_NOT_IN_CACHE
 * for a name that is not present. The putValue forms put a new, dirty property with full access
 * in place of any property of that name; removeFromCache ignores names that are not present.
 */
public class PropertiesImpl implements Properties, Cloneable {

    private LinkedHashMap<String, PropertyImpl> properties = new LinkedHashMap<String, PropertyImpl>();

    public PropertiesImpl() {
    }

    public PropertyImpl get(String name) {
        PropertyImpl p = properties.get(key(name));
        if (p == null) {
            throw new EngineRuntimeException(ExceptionCode.API_PROPERTY_NOT_IN_CACHE, new Object[] { name });
        }
        return p;
    }

    public boolean isPropertyPresent(String name) {
        return properties.containsKey(key(name));
    }

    public int size() {
        return properties.size();
    }

    /**
     * @return an iterator over the PropertyImpl objects
     */
    public Iterator iterator() {
        return properties.values().iterator();
    }

    /**
     * Puts the property (a PropertyImpl) in place of any property of the same name.
     */
    public void put(Property property) {
        properties.put(key(property.getPropertyName()), (PropertyImpl) property);
    }

    public void removeFromCache(String name) {
        properties.remove(key(name));
    }

    public void removeFromCache(String[] names) {
        for (String name : names) {
            removeFromCache(name);
        }
    }

    public Boolean getBooleanValue(String name) {
        return (Boolean) get(name).getObjectValue();
    }

    public Date getDateTimeValue(String name) {
        return get(name).getDateTimeValue();
    }

    public List getDependentObjectListValue(String name) {
        return get(name).getDependentObjectListValue();
    }

    public Id getIdValue(String name) {
        return get(name).getIdValue();
    }

    public Integer getInteger32Value(String name) {
        return (Integer) get(name).getObjectValue();
    }

    public Object getObjectValue(String name) {
        return get(name).getObjectValue();
    }

    public String getStringValue(String name) {
        return get(name).getStringValue();
    }

    /**
     * Puts a property of the subclass that fits the value (see {@link PropertyImpl#create}).
     */
    public void putObjectValue(String name, Object value) {
        putNew(PropertyImpl.create(name, value, PropertyImpl.FULL_ACCESS));
    }

    public void putValue(String name, String value) {
        putNew(new PropertyStringImpl(name, value, PropertyImpl.FULL_ACCESS));
    }

    public void putValue(String name, Date value) {
        putNew(new PropertyImpl(name, value, PropertyImpl.FULL_ACCESS));
    }

    public void putValue(String name, Id value) {
        putNew(new PropertyImpl(name, value, PropertyImpl.FULL_ACCESS));
    }

    public void putValue(String name, EngineObject value) {
        putNew(new PropertyEngineObjectImpl(name, value, PropertyImpl.FULL_ACCESS));
    }

    /**
     * Puts an object-valued property holding the reference (REFERENCE state) and the connection.
     */
    public void putValue(String name, ObjectReferenceBase reference, Connection connection) {
        PropertyEngineObjectImpl p = new PropertyEngineObjectImpl(name, reference, PropertyImpl.FULL_ACCESS);
        p.connection = connection;
        putNew(p);
    }

    /**
     * A copy holding a clone of each property (the values are shared).
     */
    public Object clone() {
        try {
            PropertiesImpl copy = (PropertiesImpl) super.clone();
            copy.properties = new LinkedHashMap<String, PropertyImpl>();
            for (PropertyImpl p : properties.values()) {
                copy.properties.put(key(p.getPropertyName()), (PropertyImpl) p.clone());
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    private void putNew(PropertyImpl property) {
        property.setDirty(true);
        put(property);
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }
}
