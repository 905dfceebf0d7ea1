// Stand-in for the repository host's PropertyTemplateImpl: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.core;

import com.fentanix.api.action.Create;
import com.fentanix.api.action.PendingAction;
import com.fentanix.api.admin.PropertyDefinition;
import com.fentanix.api.admin.PropertyTemplate;
import com.fentanix.api.constants.Cardinality;
import com.fentanix.api.constants.PropertyPersistence;
import com.fentanix.api.constants.PropertySettability;
import com.fentanix.api.core.Connection;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.apiimpl.memory.Repository;
import com.fentanix.apiimpl.property.PropertiesImpl;

/**
 * A property template (class PropertyTemplate&lt;Type&gt;): the store-wide definition of a
 * property that property definitions of classes are made from.
 */
public class PropertyTemplateImpl extends IndependentObjectImpl implements PropertyTemplate {

    public PropertyTemplateImpl(ObjectReferenceBase reference, String className, String[] superClasses, Connection connection) {
        super(reference, className, superClasses, connection);
    }

    /**
     * A new property definition made from the template: class PropertyDefinition&lt;Type&gt;
     * for a template of class PropertyTemplate&lt;Type&gt;, with the template's SymbolicName,
     * DisplayName, Cardinality, Settability, IsValueRequired, ChoiceList and RequiredClassId,
     * PrimaryId = the template's Id, PropertyTemplate = a reference to it, IsSystemOwned FALSE;
     * all dirty. A saved template whose properties are not present is fetched first; an unsaved
     * one is used as it is.
     */
    public PropertyDefinition createClassProperty() {
        if (!getPropertiesImpl().isPropertyPresent("SymbolicName") && !isNew()) {
            Repository.fetch(this, null);
        }
        String type = getClassName().startsWith("PropertyTemplate") && getClassName().length() > "PropertyTemplate".length()
                ? getClassName().substring("PropertyTemplate".length()) : "String";
        String className = "PropertyDefinition" + type;
        EngineObjectImpl pd = ObjectFactory.newObject(className, new String[] { "PropertyDefinition" },
                new DependentIdentity(className, null, "PropertyDefinitions", 0), getConnection());
        PropertiesImpl p = pd.getPropertiesImpl();
        p.putObjectValue("SymbolicName", get_SymbolicName());
        copy(p, "DisplayName");
        p.putObjectValue("Cardinality", present("Cardinality") ? getProperties().getObjectValue("Cardinality")
                : Integer.valueOf(Cardinality.SINGLE.getValue()));
        p.putObjectValue("Settability", present("Settability") ? getProperties().getObjectValue("Settability")
                : Integer.valueOf(PropertySettability.READ_WRITE.getValue()));
        p.putObjectValue("IsValueRequired", Boolean.valueOf(present("IsValueRequired")
                && Boolean.TRUE.equals(getProperties().getObjectValue("IsValueRequired"))));
        p.putObjectValue("PersistenceType", Integer.valueOf(PropertyPersistence.OWN_COLUMN.getValue()));
        p.putObjectValue("IsSystemOwned", Boolean.FALSE);
        p.putObjectValue("IsHidden", Boolean.FALSE);
        p.putObjectValue("PrimaryId", present("Id") ? getProperties().getIdValue("Id") : getObjectId());
        p.putObjectValue("PropertyTemplate", ((ObjectReferenceBase) getObjectReference()).clone());
        if (present("ChoiceList")) {
            ObjectReference choices = getPropertiesImpl().get("ChoiceList").getObjectReference();
            p.putObjectValue("ChoiceList", choices == null ? null : ((ObjectReferenceBase) choices).clone());
        }
        copy(p, "RequiredClassId");
        return (PropertyDefinition) pd;
    }

    public String get_SymbolicName() {
        return getProperties().getStringValue("SymbolicName");
    }

    private boolean isNew() {
        for (PendingAction action : getPendingActions()) {
            if (action instanceof Create) {
                return true;
            }
        }
        return false;
    }

    private boolean present(String name) {
        return getProperties().isPropertyPresent(name);
    }

    private void copy(PropertiesImpl to, String name) {
        if (present(name)) {
            to.putObjectValue(name, getProperties().getObjectValue(name));
        }
    }
}
