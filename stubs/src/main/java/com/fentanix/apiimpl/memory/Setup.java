// Stand-in for the repository host: setting up in-memory object stores and classes; not the real host.
package com.fentanix.apiimpl.memory;

import com.fentanix.api.admin.Choice;
import com.fentanix.api.admin.ClassDefinition;
import com.fentanix.api.constants.Cardinality;
import com.fentanix.api.core.Connection;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.DependentIdentity;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.core.PropertyTemplateImpl;
import com.fentanix.apiimpl.core.RepositoryIdentity;
import com.fentanix.apiimpl.core.SubListImpl;
import com.fentanix.apiimpl.property.PropertyImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Setting up a repository for examples and tests: object stores and user classes.
 */
public class Setup {

    private Setup() {
    }

    /**
     * @return a new object store of the connection's domain, holding the system classes and the
     *         root folder
     */
    public static ObjectStore createObjectStore(Connection connection, String name, Id id) {
        return Repository.domain(connection).createStore(name, id).objectStore();
    }

    /**
     * Creates a user class (IsSystemOwned FALSE) in the store: its property definitions are those
     * of the superclass followed by one per property, each made from a property template of the
     * store (an existing template of that name and type, else a new one with Cardinality SINGLE);
     * a property the superclass already has is refused.
     *
     * @param properties "SymbolicName:Type", Type one of String, Integer32, Float64, Boolean,
     *        DateTime, Id, Binary; a String property may add ":choice|choice|..." to give a new
     *        template a new choice list (DisplayName the property's name) of those string choices
     * @return the new class's definition, fetched
     */
    public static ClassDefinition createClass(ObjectStore os, String className, String superclassName,
            String... properties) {
        StoreData store = Repository.domain(os.getConnection()).store(os.getObjectReference().getObjectIdentity());
        if (store == null) {
            throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, new Object[] { os.getObjectReference() });
        }
        Id id = Id.createId();
        Date now = new Date();
        synchronized (store) {
            if (Metadata.classDefinition(store, className) != null) {
                throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER, new Object[] { "className", className });
            }
            EngineObjectImpl superDef = Metadata.classDefinition(store, superclassName);
            if (superDef == null) {
                throw new EngineRuntimeException(ExceptionCode.E_BAD_CLASSID, new Object[] { superclassName });
            }
            List<EngineObjectImpl> added = new ArrayList<EngineObjectImpl>();
            for (String property : properties) {
                for (EngineObjectImpl inherited : Metadata.propertyDefinitions(superDef)) {
                    if (property.split(":")[0].equalsIgnoreCase(Metadata.symbolicName(inherited))) {
                        throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER, new Object[] { "property", property });
                    }
                }
                EngineObjectImpl pd = (EngineObjectImpl) template(store, property, now).createClassProperty();
                Iterator it = pd.getPropertiesImpl().iterator();
                while (it.hasNext()) {
                    ((PropertyImpl) it.next()).setDirty(false);
                }
                added.add(pd);
            }
            EngineObjectImpl def = store.newObject("ClassDefinition", new RepositoryIdentity("ClassDefinition",
                    store.reference(), id));
            Metadata.fill(def, id, className, superDef, false, true, now, added);
            store.objects.put(id.toString(), def);
        }
        EngineObjectImpl def = store.newObject("ClassDefinition", new RepositoryIdentity("ClassDefinition",
                store.reference(), id));
        store.fetch(def, null);
        return (ClassDefinition) def;
    }

    /**
     * @return the store's template for "SymbolicName:Type[:choices]": the stored one of that
     *         name, else a new one put into the store (with a new choice list for choices)
     */
    private static PropertyTemplateImpl template(StoreData store, String property, Date now) {
        String[] f = property.split(":");
        if (f.length < 2 || f.length > 3 || !Arrays.asList(Metadata.TYPES).contains(f[1]) || f[1].equals("Object")
                || f.length == 3 && !f[1].equals("String")) {
            throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER, new Object[] { "property", property });
        }
        String className = "PropertyTemplate" + f[1];
        for (EngineObjectImpl o : store.objects.values()) {
            if (o instanceof PropertyTemplateImpl && f[0].equalsIgnoreCase(Metadata.symbolicName(o))) {
                if (!o.getClassName().equals(className)) {
                    throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER, new Object[] { "property", property });
                }
                return (PropertyTemplateImpl) o;
            }
        }
        Id id = Id.createId();
        EngineObjectImpl t = store.newObject(className, new RepositoryIdentity(className, store.reference(), id));
        StoreSave.put(t, "Id", id);
        StoreSave.put(t, "SymbolicName", f[0]);
        StoreSave.put(t, "DisplayName", f[0]);
        StoreSave.put(t, "Cardinality", Integer.valueOf(Cardinality.SINGLE.getValue()));
        StoreSave.put(t, "IsValueRequired", Boolean.FALSE);
        if (f.length == 3) {
            StoreSave.put(t, "ChoiceList", choiceList(store, f[0], f[2].split("\\|"), now));
        }
        Metadata.putCreated(t, now);
        store.objects.put(id.toString(), t);
        return (PropertyTemplateImpl) t;
    }

    /**
     * @return a reference to a new choice list of the store with the string choices
     */
    private static ObjectReferenceBase choiceList(StoreData store, String name, String[] values, Date now) {
        Id id = Id.createId();
        RepositoryIdentity ref = new RepositoryIdentity("ChoiceList", store.reference(), id);
        EngineObjectImpl list = store.newObject("ChoiceList", ref);
        List choices = new ArrayList();
        for (String value : values) {
            EngineObjectImpl choice = ObjectFactory.newObject("Choice", new String[0],
                    new DependentIdentity("Choice", ref, "ChoiceValues", choices.size()), store.domain.connection);
            StoreSave.put(choice, "DisplayName", value);
            StoreSave.put(choice, "ChoiceStringValue", value);
            choices.add(choice);
        }
        StoreSave.put(list, "Id", id);
        StoreSave.put(list, "DisplayName", name);
        StoreSave.put(list, "ChoiceValues", new SubListImpl(Choice.class, choices, null, null));
        Metadata.putCreated(list, now);
        store.objects.put(id.toString(), list);
        return (ObjectReferenceBase) ref.clone();
    }
}
