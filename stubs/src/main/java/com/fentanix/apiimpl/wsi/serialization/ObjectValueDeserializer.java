// Stand-in for the repository host's ObjectValue deserializer: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.wsi.serialization;

import com.fentanix.api.core.Connection;
import com.fentanix.api.core.ContentElement;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.DependentIdentity;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.ObjectByPath;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.core.RepositoryIdentity;
import com.fentanix.apiimpl.core.SubListImpl;
import com.fentanix.apiimpl.property.PropertyDependentObjectListImpl;
import com.fentanix.apiimpl.property.PropertyEngineObjectImpl;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.property.PropertyStringImpl;
import com.fentanix.apiimpl.wsi.serialization.property.PropertyDeserializerCall;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

/**
 * Reads back an ObjectValue element as ObjectValueSerializer writes it. It starts on the start
 * token of ObjectValue and reads through its end token. The object comes from
 * ObjectFactory.newObject with the context's connection; each property is put in its cache,
 * not dirty, with full access. Whitespace, comments and unknown child elements are skipped.
 */
final class ObjectValueDeserializer implements Deserializer {

    static final ObjectValueDeserializer INSTANCE = new ObjectValueDeserializer();

    private ObjectValueDeserializer() {
    }

    public Object deserialize(PropertyDeserializerCall call, DeserializerContext context) {
        TokenReader reader = context.getTokenReader();
        if (reader.currentState() != TokenReader.State.START_TOKEN || !"ObjectValue".equals(reader.getLocalName())) {
            throw error(null, "ObjectValue expected");
        }
        return readObject(context, call == null ? null : call.getParentReference(), null, 0);
    }

    /**
     * Reads the ObjectValue element whose start token is current.
     *
     * @param parent the reference of the enclosing object (for a dependent object)
     * @param propertyName the property of the enclosing object holding this one
     * @param index the position in the enclosing list
     */
    private EngineObjectImpl readObject(DeserializerContext context, ObjectReferenceBase parent,
            String propertyName, int index) {
        TokenReader reader = context.getTokenReader();
        String classId = reader.getAttributeValue("classId");
        String superClasses = reader.getAttributeValue("superClasses");
        ObjectReferenceBase ref = readReference(context, parent, propertyName, index);
        String[] supers = superClasses == null || superClasses.length() == 0 ? new String[0]
                : superClasses.split(",");
        if (classId == null) {
            throw error(propertyName, "ObjectValue without classId");
        }
        EngineObjectImpl obj = ObjectFactory.newObject(classId, supers, ref, context.getConnection());
        while (nextElementToken(reader) == TokenReader.State.START_TOKEN) {
            if ("Property".equals(reader.getLocalName())) {
                readProperty(context, obj, ref);
            } else {
                context.readElement();
            }
        }
        return obj;
    }

    /**
     * Makes the reference from the attributes of the current start element (ObjectValue or
     * Ref): refType "dependent" gives a DependentIdentity, "global" a GlobalIdentity, "path" an
     * ObjectByPath; without refType, or with "repository", a RepositoryIdentity when there is
     * an object store, a GlobalIdentity when there is only an object id, else null.
     */
    private ObjectReferenceBase readReference(DeserializerContext context, ObjectReferenceBase parent,
            String propertyName, int index) {
        TokenReader reader = context.getTokenReader();
        Connection connection = context.getConnection();
        String classId = reader.getAttributeValue("classId");
        String objectId = reader.getAttributeValue("objectId");
        String objectStore = reader.getAttributeValue("objectStore");
        String refType = reader.getAttributeValue("refType");
        GlobalIdentity storeRef = objectStore == null ? null : context.objectStoreReference(objectStore);
        if ("dependent".equals(refType)) {
            int i = index;
            if (objectId != null) {
                try {
                    i = Integer.parseInt(objectId.trim());
                } catch (NumberFormatException e) {
                    throw error(propertyName, "bad dependent index " + objectId);
                }
            }
            return new DependentIdentity(classId, parent, propertyName, i);
        } else if ("global".equals(refType)) {
            return new GlobalIdentity(classId, objectId == null ? null : new Id(objectId), connection);
        } else if ("path".equals(refType)) {
            return new ObjectByPath(classId, storeRef, objectId);
        } else if (refType != null && !"repository".equals(refType)) {
            throw error(propertyName, "unknown refType " + refType);
        }
        if (storeRef != null) {
            return new RepositoryIdentity(classId, storeRef, objectId == null ? null : new Id(objectId));
        } else if (objectId != null) {
            return new GlobalIdentity(classId, new Id(objectId), connection);
        }
        return null;
    }

    /**
     * Reads the Property element whose start token is current and puts the property into the
     * object's cache.
     */
    private void readProperty(DeserializerContext context, EngineObjectImpl obj, ObjectReferenceBase objRef) {
        TokenReader reader = context.getTokenReader();
        String name = reader.getAttributeValue("name");
        String type = reader.getAttributeValue("type");
        boolean list = "true".equals(reader.getAttributeValue("list"));
        if (name == null) {
            throw error(null, "Property without name");
        }
        try {
            Object value = null;
            if ("DependentList".equals(type)) {
                List<Object> elements = new ArrayList<Object>();
                boolean hasValue = list;
                while (nextElementToken(reader) == TokenReader.State.START_TOKEN) {
                    if ("ObjectValue".equals(reader.getLocalName())) {
                        elements.add(readObject(context, objRef, name, elements.size()));
                        hasValue = true;
                    } else {
                        context.readElement();
                    }
                }
                if (hasValue) {
                    Class containedType = "ContentElements".equalsIgnoreCase(name) ? ContentElement.class
                            : EngineObject.class;
                    value = new SubListImpl(containedType, elements, null, null);
                }
            } else if (list) {
                List<Object> values = new ArrayList<Object>();
                while (nextElementToken(reader) == TokenReader.State.START_TOKEN) {
                    if ("Value".equals(reader.getLocalName())) {
                        values.add(readValue(context, name, type));
                    } else {
                        context.readElement();
                    }
                }
                value = values;
            } else if ("Object".equals(type)) {
                while (nextElementToken(reader) == TokenReader.State.START_TOKEN) {
                    String element = reader.getLocalName();
                    if ("Ref".equals(element)) {
                        value = readReference(context, null, name, 0);
                        context.readElement();
                    } else if ("Path".equals(element)) {
                        String classId = reader.getAttributeValue("classId");
                        String objectStore = reader.getAttributeValue("objectStore");
                        GlobalIdentity storeRef = objectStore == null ? null : context.objectStoreReference(objectStore);
                        value = new ObjectByPath(classId, storeRef, context.readElement());
                    } else if ("ObjectValue".equals(element)) {
                        value = readObject(context, objRef, name, 0);
                    } else {
                        context.readElement();
                    }
                }
            } else {
                while (nextElementToken(reader) == TokenReader.State.START_TOKEN) {
                    if ("Value".equals(reader.getLocalName())) {
                        value = readValue(context, name, type);
                    } else {
                        context.readElement();
                    }
                }
            }
            PropertyImpl property;
            if (value != null || type == null) {
                property = PropertyImpl.create(name, value, PropertyImpl.FULL_ACCESS);
            } else if (type.equals("String")) {
                property = new PropertyStringImpl(name, null, PropertyImpl.FULL_ACCESS);
            } else if (type.equals("Object")) {
                property = new PropertyEngineObjectImpl(name, null, PropertyImpl.FULL_ACCESS);
            } else if (type.equals("DependentList")) {
                property = new PropertyDependentObjectListImpl(name, null, PropertyImpl.FULL_ACCESS);
            } else {
                property = PropertyImpl.create(name, null, PropertyImpl.FULL_ACCESS);
            }
            obj.getPropertiesImpl().put(property);
        } catch (EngineRuntimeException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new EngineRuntimeException(e, ExceptionCode.TRANSPORT_WSI_DESERIALIZATION_ERROR,
                    new Object[] { "ObjectValue", "Property " + name });
        }
    }

    /**
     * Reads the Value element whose start token is current.
     *
     * @return the value of the type, or null for nil="true"
     */
    private Object readValue(DeserializerContext context, String name, String type) {
        if ("true".equals(context.getAttribute("nil"))) {
            context.readElement();
            return null;
        }
        String text = context.readElement();
        if (type == null || type.equals("String")) {
            return text;
        } else if (type.equals("Integer")) {
            return Integer.valueOf(text.trim());
        } else if (type.equals("Double")) {
            return Double.valueOf(text.trim());
        } else if (type.equals("Boolean")) {
            return Boolean.valueOf(text.trim());
        } else if (type.equals("Date")) {
            return Date.from(Instant.parse(text.trim()));
        } else if (type.equals("Id")) {
            return new Id(text.trim());
        } else if (type.equals("Binary")) {
            return Base64.getDecoder().decode(text.trim());
        }
        throw error(name, "unknown type " + type);
    }

    /**
     * Moves to the next start or end token, skipping content (whitespace) and other tokens.
     */
    private static TokenReader.State nextElementToken(TokenReader reader) {
        TokenReader.State state = reader.next();
        while (state != TokenReader.State.START_TOKEN && state != TokenReader.State.END_TOKEN) {
            state = reader.next();
        }
        return state;
    }

    private static EngineRuntimeException error(String propertyName, String what) {
        return new EngineRuntimeException(ExceptionCode.TRANSPORT_WSI_DESERIALIZATION_ERROR,
                new Object[] { "ObjectValue", propertyName == null ? what : "Property " + propertyName + ": " + what });
    }
}
