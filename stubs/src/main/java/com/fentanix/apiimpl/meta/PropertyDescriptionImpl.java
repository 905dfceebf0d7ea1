// Stand-in for the repository host's PropertyDescriptionImpl: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.meta;

import com.fentanix.api.constants.Cardinality;
import com.fentanix.api.constants.PropertyPersistence;
import com.fentanix.api.constants.PropertySettability;
import com.fentanix.api.core.Connection;
import com.fentanix.api.meta.PropertyDescription;
import com.fentanix.api.property.Property;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.DependentIdentity;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.core.PropertyDefinitionImpl;
import com.fentanix.apiimpl.core.RepositoryIdentity;
import com.fentanix.apiimpl.memory.Values;
import com.fentanix.apiimpl.property.PropertyEngineObjectImpl;
import com.fentanix.apiimpl.property.PropertyImpl;

import java.util.Iterator;

/**
 * The description of a property of a class, made from the property definition of the class
 * definition: it holds copies of the definition's properties (Cardinality, Settability and
 * PersistenceType as int values) and "Id" (the PrimaryId). Missing values read as SINGLE,
 * READ_WRITE, OWN_COLUMN and FALSE.
 */
public class PropertyDescriptionImpl extends EngineObjectImpl implements PropertyDescription {

    public PropertyDescriptionImpl(ObjectReferenceBase reference, String className, String[] superClasses,
            Connection connection) {
        super(reference, className, superClasses, connection);
    }

    /**
     * The description of the index-th property definition of a class description: a
     * PropertyDescriptionObjectImpl for a PropertyDefinitionObject, whose "RequiredClass" is a
     * reference (class identity "ClassDefinition") to the class with the definition's
     * RequiredClassId.
     */
    static PropertyDescriptionImpl create(EngineObjectImpl definition, ObjectReferenceBase classRef, int index,
            Connection connection) {
        String type = definition.getClassName().startsWith("PropertyDefinition")
                ? definition.getClassName().substring("PropertyDefinition".length()) : "";
        String className = "PropertyDescription" + type;
        DependentIdentity ref = new DependentIdentity(className, classRef, "PropertyDescriptions", index);
        String[] superClasses = new String[] { "PropertyDescription" };
        PropertyDescriptionImpl d = type.equals("Object")
                ? new PropertyDescriptionObjectImpl(ref, className, superClasses, connection)
                : new PropertyDescriptionImpl(ref, className, superClasses, connection);
        Iterator it = definition.getPropertiesImpl().iterator();
        while (it.hasNext()) {
            d.getPropertiesImpl().put(Values.copy((Property) it.next(), ref));
        }
        d.getPropertiesImpl().put(PropertyImpl.create("Id", d.value("PrimaryId"), PropertyImpl.FULL_ACCESS));
        if (d instanceof PropertyDescriptionObjectImpl) {
            Object required = d.value("RequiredClassId");
            ObjectReferenceBase requiredRef = null;
            if (required instanceof Id) {
                GlobalIdentity os = classRef.getObjectStoreReference();
                requiredRef = os != null ? new RepositoryIdentity("ClassDefinition", (GlobalIdentity) os.clone(), (Id) required)
                        : new GlobalIdentity("ClassDefinition", (Id) required, connection);
            }
            d.getPropertiesImpl().put(new PropertyEngineObjectImpl("RequiredClass", requiredRef, PropertyImpl.FULL_ACCESS));
        }
        return d;
    }

    public Cardinality get_Cardinality() {
        Cardinality c = PropertyDefinitionImpl.cardinality(value("Cardinality"));
        return c == null ? Cardinality.SINGLE : c;
    }

    public Boolean get_IsReadOnly() {
        return Boolean.valueOf(get_Settability() == PropertySettability.READ_ONLY);
    }

    public Boolean get_IsSystemOwned() {
        return Boolean.valueOf(Boolean.TRUE.equals(value("IsSystemOwned")));
    }

    public Boolean get_IsValueRequired() {
        return Boolean.valueOf(Boolean.TRUE.equals(value("IsValueRequired")));
    }

    public PropertyPersistence get_PersistenceType() {
        PropertyPersistence p = PropertyDefinitionImpl.persistence(value("PersistenceType"));
        return p == null ? PropertyPersistence.OWN_COLUMN : p;
    }

    public PropertySettability get_Settability() {
        PropertySettability s = PropertyDefinitionImpl.settability(value("Settability"));
        return s == null ? PropertySettability.READ_WRITE : s;
    }

    public String get_SymbolicName() {
        return (String) value("SymbolicName");
    }

    private Object value(String name) {
        return getPropertiesImpl().isPropertyPresent(name) ? getPropertiesImpl().get(name).getObjectValue() : null;
    }

    public String toString() {
        return getClassName() + " " + get_SymbolicName();
    }
}
