// Stand-in for the repository host's Properties: written from the imex code's calls; not the real host.
package com.fentanix.api.property;

import com.fentanix.api.core.EngineObject;
import com.fentanix.api.util.Id;

import java.util.Date;
import java.util.List;

/**
 * The property cache of an object: its properties by symbolic name.
 */
public interface Properties {

    /**
     * @return the property with the name; a property not in the cache is an
     *     API_PROPERTY_NOT_IN_CACHE error
     */
    Property get(String propertyName);

    Boolean getBooleanValue(String propertyName);

    Date getDateTimeValue(String propertyName);

    List getDependentObjectListValue(String propertyName);

    Id getIdValue(String propertyName);

    Integer getInteger32Value(String propertyName);

    Object getObjectValue(String propertyName);

    String getStringValue(String propertyName);

    boolean isPropertyPresent(String propertyName);

    void putObjectValue(String propertyName, Object value);

    void putValue(String propertyName, Date value);

    void putValue(String propertyName, EngineObject value);

    void putValue(String propertyName, Id value);

    void putValue(String propertyName, String value);

    /**
     * Removes the property from the cache (nothing happens if it is not there).
     */
    void removeFromCache(String propertyName);

    void removeFromCache(String[] propertyNames);

    int size();
}
