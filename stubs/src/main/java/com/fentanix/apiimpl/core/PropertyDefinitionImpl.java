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

/**
 * A property definition (dependent object of a class definition). The getters read the
 * property of the same name from the property cache (e.g. get_SymbolicName reads
 * "SymbolicName"); Cardinality, PersistenceType and Settability hold the constant objects
 * themselves. A missing property gives null (false for getInheritedBool).
 */
public class PropertyDefinitionImpl extends EngineObjectImpl implements PropertyDefinition {

    public PropertyDefinitionImpl(ObjectReferenceBase reference, String className, String[] superClasses,
            Connection connection) {
        super(reference, className, superClasses, connection);
    }

    public ObjectStore getObjectStore() {
        throw new UnsupportedOperationException("stand-in: not implemented yet");
    }

    public Cardinality get_Cardinality() {
        return (Cardinality) value("Cardinality");
    }

    public Boolean get_IsSystemOwned() {
        return (Boolean) value("IsSystemOwned");
    }

    public Boolean get_IsValueRequired() {
        return (Boolean) value("IsValueRequired");
    }

    public PropertyPersistence get_PersistenceType() {
        return (PropertyPersistence) value("PersistenceType");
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
        return (PropertySettability) value("Settability");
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
}
