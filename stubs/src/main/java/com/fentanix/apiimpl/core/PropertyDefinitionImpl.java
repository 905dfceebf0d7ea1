// Stand-in for the repository host's PropertyDefinitionImpl: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.PropertyDefinition;
import com.fentanix.api.admin.PropertyTemplate;
import com.fentanix.api.constants.Cardinality;
import com.fentanix.api.constants.PropertyPersistence;
import com.fentanix.api.constants.PropertySettability;
import com.fentanix.api.core.Connection;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.memory.Repository;

import java.util.function.ToIntFunction;

/**
 * A property definition (dependent object of a class definition, class
 * PropertyDefinition&lt;Type&gt;). The getters read the property of the same name from the
 * property cache (e.g. get_SymbolicName reads "SymbolicName"). Cardinality, PersistenceType and
 * Settability are kept as the int values of the constants and returned as the constants; a
 * missing one gives null, a missing Boolean gives FALSE.
 */
public class PropertyDefinitionImpl extends EngineObjectImpl implements PropertyDefinition {

    public PropertyDefinitionImpl(ObjectReferenceBase reference, String className, String[] superClasses,
            Connection connection) {
        super(reference, className, superClasses, connection);
    }

    /**
     * @return the object store of the class definition holding this definition, or null if it
     *         has none
     */
    public ObjectStore getObjectStore() {
        ObjectReferenceBase ref = (ObjectReferenceBase) getObjectReference();
        if (ref == null || ref.getObjectStoreReference() == null) {
            return null;
        }
        return Repository.store(ref, getConnection()).objectStore();
    }

    public Cardinality get_Cardinality() {
        return cardinality(value("Cardinality"));
    }

    public Boolean get_IsSystemOwned() {
        return Boolean.valueOf(Boolean.TRUE.equals(value("IsSystemOwned")));
    }

    public Boolean get_IsValueRequired() {
        return Boolean.valueOf(Boolean.TRUE.equals(value("IsValueRequired")));
    }

    public PropertyPersistence get_PersistenceType() {
        return persistence(value("PersistenceType"));
    }

    public Id get_PrimaryId() {
        return (Id) value("PrimaryId");
    }

    public PropertyTemplate get_PropertyTemplate() {
        if (!getProperties().isPropertyPresent("PropertyTemplate")) {
            return null;
        }
        return (PropertyTemplate) getProperties().get("PropertyTemplate").getEngineObjectValue();
    }

    public PropertySettability get_Settability() {
        return settability(value("Settability"));
    }

    public String get_SymbolicName() {
        return (String) value("SymbolicName");
    }

    /**
     * @return whether the definition is inherited from the superclass ("IsInherited")
     */
    public boolean getInheritedBool() {
        return Boolean.TRUE.equals(value("IsInherited"));
    }

    private Object value(String propertyName) {
        if (!getProperties().isPropertyPresent(propertyName)) {
            return null;
        }
        return getProperties().getObjectValue(propertyName);
    }

    /**
     * @return the constant for a Cardinality value (the constant itself or its int value), else null
     */
    public static Cardinality cardinality(Object value) {
        return constant(value, Cardinality.class, Cardinality::getValue,
                Cardinality.SINGLE, Cardinality.ENUM, Cardinality.LIST);
    }

    /**
     * @return the constant for a Settability value (the constant itself or its int value), else null
     */
    public static PropertySettability settability(Object value) {
        return constant(value, PropertySettability.class, PropertySettability::getValue,
                PropertySettability.READ_WRITE, PropertySettability.SETTABLE_ONLY_BEFORE_CHECKIN,
                PropertySettability.SETTABLE_ONLY_ON_CREATE, PropertySettability.READ_ONLY);
    }

    /**
     * @return the constant for a PersistenceType value (the constant itself or its int value), else null
     */
    public static PropertyPersistence persistence(Object value) {
        return constant(value, PropertyPersistence.class, PropertyPersistence::getValue,
                PropertyPersistence.NOT_PERSISTENT, PropertyPersistence.OWN_COLUMN);
    }

    /**
     * @return the value itself if it is of the constant type, else the one of the constants whose
     *         int value it is, else null
     */
    @SafeVarargs
    private static <T> T constant(Object value, Class<T> type, ToIntFunction<T> intValue, T... constants) {
        if (type.isInstance(value)) {
            return type.cast(value);
        }
        for (T c : constants) {
            if (value instanceof Integer && ((Integer) value).intValue() == intValue.applyAsInt(c)) {
                return c;
            }
        }
        return null;
    }
}
