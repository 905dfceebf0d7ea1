// Stand-in for the repository host's ClassDescriptionImpl: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.meta;

import com.fentanix.api.collection.PropertyDescriptionList;
import com.fentanix.api.core.Connection;
import com.fentanix.api.core.Scope;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.core.RepositoryIdentity;
import com.fentanix.apiimpl.property.PropertyEngineObjectImpl;
import com.fentanix.apiimpl.property.PropertyImpl;

import java.util.List;

/**
 * The read-only description of a class, made from copies of its class definition and of its
 * superclasses' definitions. Its reference is that of the class definition; getSuperClasses()
 * gives the described class's superclasses (nearest first). Its properties: Id, SymbolicName,
 * DisplayName and SuperclassDescription (a reference to the superclass's description; no value
 * at a root).
 */
public class ClassDescriptionImpl extends EngineObjectImpl implements ClassDescription {

    private final Id id;
    private final String symbolicName;
    /** The described class and its superclasses, nearest first: names and Ids. */
    private final String[] names;
    private final Id[] ids;
    private final PropertyDescriptionListImpl descriptions = new PropertyDescriptionListImpl();

    /**
     * @param definitions the class definition followed by its superclasses' definitions,
     *        nearest first (copies the description may keep)
     */
    public ClassDescriptionImpl(List<EngineObjectImpl> definitions, Scope scope, Connection connection) {
        super((ObjectReferenceBase) ((ObjectReferenceBase) definitions.get(0).getObjectReference()).clone(),
                "ClassDescription", superClassNames(definitions), connection);
        setScope(scope);
        names = new String[definitions.size()];
        ids = new Id[definitions.size()];
        for (int i = 0; i < definitions.size(); i++) {
            names[i] = stringValue(definitions.get(i), "SymbolicName");
            ids[i] = new Id(definitions.get(i).getObjectReference().getObjectIdentity());
        }
        EngineObjectImpl def = definitions.get(0);
        ObjectReferenceBase ref = (ObjectReferenceBase) getObjectReference();
        id = ids[0];
        symbolicName = names[0];
        put("Id", id);
        put("SymbolicName", symbolicName);
        put("DisplayName", stringValue(def, "DisplayName"));
        ObjectReferenceBase superRef = null;
        if (definitions.size() > 1) {
            GlobalIdentity os = ref.getObjectStoreReference();
            superRef = os != null ? new RepositoryIdentity("ClassDescription", (GlobalIdentity) os.clone(), ids[1])
                    : new GlobalIdentity("ClassDescription", ids[1], connection);
        }
        getPropertiesImpl().put(new PropertyEngineObjectImpl("SuperclassDescription", superRef, PropertyImpl.FULL_ACCESS));
        List pds = def.getPropertiesImpl().isPropertyPresent("PropertyDefinitions")
                ? def.getProperties().getDependentObjectListValue("PropertyDefinitions") : null;
        for (int i = 0; pds != null && i < pds.size(); i++) {
            descriptions.add(PropertyDescriptionImpl.create((EngineObjectImpl) pds.get(i), ref, i, connection));
        }
    }

    /**
     * @return whether the described class is the class (name or Id) or one of its subclasses
     */
    public Boolean describedIsOfClass(String className) {
        for (int i = 0; i < names.length; i++) {
            if (className.equalsIgnoreCase(names[i]) || Id.isId(className) && ids[i].equals(new Id(className))) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    public Id get_Id() {
        return id;
    }

    /**
     * @return the property descriptions, in the order of the class's property definitions
     *         (inherited ones first); shared, not to be changed
     */
    public PropertyDescriptionList get_PropertyDescriptions() {
        return descriptions;
    }

    public String get_SymbolicName() {
        return symbolicName;
    }

    public String toString() {
        return "ClassDescription " + symbolicName + " " + id;
    }

    private void put(String name, Object value) {
        getPropertiesImpl().put(PropertyImpl.create(name, value, PropertyImpl.FULL_ACCESS));
    }

    private static String[] superClassNames(List<EngineObjectImpl> definitions) {
        String[] superClasses = new String[definitions.size() - 1];
        for (int i = 1; i < definitions.size(); i++) {
            superClasses[i - 1] = stringValue(definitions.get(i), "SymbolicName");
        }
        return superClasses;
    }

    private static String stringValue(EngineObjectImpl o, String name) {
        return o.getPropertiesImpl().isPropertyPresent(name) ? o.getProperties().getStringValue(name) : null;
    }
}
