// Stand-in for the repository host's ClassDefinitionImpl: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.core;

import com.fentanix.api.action.Create;
import com.fentanix.api.admin.ClassDefinition;
import com.fentanix.api.admin.PropertyDefinition;
import com.fentanix.api.collection.PropertyDefinitionList;
import com.fentanix.api.core.Connection;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.memory.Repository;
import com.fentanix.apiimpl.memory.Values;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.property.PropertyImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * A class definition: the store's metadata of one class (see apiimpl.memory.Metadata). Its
 * PropertyDefinitions hold the definitions of all the class's properties, inherited ones first.
 */
public class ClassDefinitionImpl extends IndependentObjectImpl implements ClassDefinition {

    public ClassDefinitionImpl(ObjectReferenceBase reference, String className, String[] superClasses, Connection connection) {
        super(reference, className, superClasses, connection);
    }

    public ClassDefinition createSubclass() {
        return createSubclass(Id.createId());
    }

    /**
     * An unsaved subclass definition with the id: it carries its Create action, a reference to
     * this class as SuperclassDefinition, copies of this class's property definitions,
     * IsSystemOwned FALSE, AllowsPropertyAdditions TRUE and ProtectedPropertyCount (the inherited
     * entries), all dirty; it has no SymbolicName yet and getSuperClasses() is null.
     */
    public ClassDefinition createSubclass(Id id) {
        if (!getPropertiesImpl().isPropertyPresent("PropertyDefinitions")) {
            Repository.fetch(this, null);
        }
        GlobalIdentity os = getObjectStoreReference();
        RepositoryIdentity ref = new RepositoryIdentity("ClassDefinition", os == null ? null : (GlobalIdentity) os.clone(), id);
        ClassDefinitionImpl sub = new ClassDefinitionImpl(ref, "ClassDefinition", null, getConnection());
        sub.setScope(getScope());
        sub.addPendingAction(new Create("ClassDefinition", id.toString(), null, null, null, null));
        List inherited = getProperties().getDependentObjectListValue("PropertyDefinitions");
        List copies = new ArrayList();
        for (int i = 0; inherited != null && i < inherited.size(); i++) {
            copies.add(Values.copyDependent((EngineObjectImpl) inherited.get(i), ref, "PropertyDefinitions", i));
        }
        PropertiesImpl p = sub.getPropertiesImpl();
        p.putValue("Id", id);
        p.putValue("SuperclassDefinition", new RepositoryIdentity("ClassDefinition",
                os == null ? null : (GlobalIdentity) os.clone(), get_Id()), getConnection());
        p.putObjectValue("PropertyDefinitions", new SubListImpl(PropertyDefinition.class, copies, null, null));
        p.putObjectValue("IsSystemOwned", Boolean.FALSE);
        p.putObjectValue("AllowsPropertyAdditions", Boolean.TRUE);
        p.putObjectValue("ProtectedPropertyCount", Integer.valueOf(copies.size()));
        return sub;
    }

    public Id get_Id() {
        if (getProperties().isPropertyPresent("Id")) {
            return getProperties().getIdValue("Id");
        }
        return getObjectId();
    }

    public Boolean get_IsSystemOwned() {
        return getProperties().getBooleanValue("IsSystemOwned");
    }

    /**
     * @return the PropertyDefinitions list itself; callers change it in place, so the property is
     *         marked dirty
     */
    public PropertyDefinitionList get_PropertyDefinitions() {
        PropertyImpl p = getPropertiesImpl().get("PropertyDefinitions");
        p.setDirty(true);
        return (PropertyDefinitionList) p.getObjectValue();
    }

    /**
     * @return the superclass's definition, fetched from the store; null at a root
     */
    public ClassDefinition get_SuperclassDefinition() {
        PropertyImpl p = getPropertiesImpl().get("SuperclassDefinition");
        if (p.getObjectValue() == null) {
            return null;
        }
        if (p.getObjectValue() instanceof ClassDefinition) {
            return (ClassDefinition) p.getObjectValue();
        }
        ObjectReferenceBase ref = (ObjectReferenceBase) ((ObjectReferenceBase) p.getObjectReference()).clone();
        ref.setClassIdentity("ClassDefinition");
        EngineObjectImpl superDef = ObjectFactory.getInstance(ref, null, getConnection());
        Repository.fetch(superDef, null);
        return (ClassDefinition) superDef;
    }

    public String get_SymbolicName() {
        return getProperties().getStringValue("SymbolicName");
    }

    /**
     * @return null: the imex code (AuditClassDescription) reads a class definition's superclass
     *         list as the described class's, and follows SuperclassDefinition when it is null
     */
    public String[] getSuperClasses() {
        return null;
    }
}
