// Stand-in for the repository host's ObjectValue serializer: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.wsi.serialization;

import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.DependentIdentity;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.ObjectByPath;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.core.SubListImpl;
import com.fentanix.apiimpl.property.PropertyDependentObjectListImpl;
import com.fentanix.apiimpl.property.PropertyEngineObjectImpl;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.property.PropertyIndependentObjectSetImpl;
import com.fentanix.apiimpl.property.PropertyStringImpl;

import java.io.InputStream;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Writes an object (an EngineObjectImpl) as the ObjectValue element whose start tag the caller
 * has just entered: the identity attributes, one Property child per property in the cache, and
 * the end tag.
 * <pre>
 * &lt;ObjectValue classId="MyDoc" objectId="{GUID}" objectStore="{GUID}" superClasses="Document"&gt;
 *   &lt;Property name="DocumentTitle" type="String"&gt;&lt;Value&gt;Hello&lt;/Value&gt;&lt;/Property&gt;
 *   ...
 * &lt;/ObjectValue&gt;
 * </pre>
 * superClasses is a comma-separated list (nearest first), left out when empty. On ObjectValue,
 * refType is written when the reference is not a repository one: "global", "dependent"
 * (objectId is then the index in the list) or "path" (objectId is then the path). Value types:
 * String, Integer, Double, Boolean, Date (ISO-8601 UTC with milliseconds), Id, Binary (base64),
 * Object (a Ref with classId, objectId, objectStore and refType "repository" or "global"; a
 * Path with classId, objectStore and the path as text; or a nested ObjectValue) and
 * DependentList (nested ObjectValues). Scalar lists have list="true" (a null element is a Value
 * with nil="true"); a dependent list that has a value has list="true" too. A property without
 * a value has no child, and a type only when its property class tells it. Content streams and
 * independent object sets are not written.
 */
final class ObjectValueSerializer implements Serializer {

    static final ObjectValueSerializer INSTANCE = new ObjectValueSerializer();

    private static final DateTimeFormatter DATE_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private ObjectValueSerializer() {
    }

    public void serialize(Object value, SerializerContext context) {
        if (!(value instanceof EngineObjectImpl)) {
            throw new EngineRuntimeException(ExceptionCode.TRANSPORT_WSI_SERIALIZATION_ERROR,
                    new Object[] { value == null ? "null" : value.getClass().getName() });
        }
        context.startObject();
        EngineObjectImpl obj = (EngineObjectImpl) value;
        writeObject(obj, (ObjectReferenceBase) obj.getObjectReference(), 0, context);
    }

    /**
     * Writes the attributes and the properties of an object whose ObjectValue start tag is
     * open, and ends the element.
     *
     * @param ref the reference to write (for a list element, a DependentIdentity)
     * @param dependentIndex the index written for a dependent reference
     */
    private void writeObject(EngineObjectImpl obj, ObjectReferenceBase ref, int dependentIndex,
            SerializerContext context) {
        TokenWriterNst w = context.getTokenWriter();
        String classId = obj.getClassName();
        if (classId == null && ref != null) {
            classId = ref.getClassIdentity();
        }
        if (classId != null) {
            w.writeAttribute(null, "classId", classId);
        }
        writeReferenceAttributes(ref, dependentIndex, w, false);
        String[] superClasses = obj.getSuperClasses();
        if (superClasses != null && superClasses.length > 0) {
            w.writeAttribute(null, "superClasses", String.join(",", superClasses));
        }
        List<PropertyImpl> properties = new ArrayList<PropertyImpl>();
        for (Iterator it = obj.getPropertiesImpl().iterator(); it.hasNext();) {
            properties.add((PropertyImpl) it.next());
        }
        if (context.getShouldSortProperties()) {
            properties.sort((a, b) -> String.CASE_INSENSITIVE_ORDER.compare(a.getPropertyName(), b.getPropertyName()));
        }
        for (PropertyImpl property : properties) {
            writeProperty(obj, property, context);
        }
        context.leaveElement();
    }

    /**
     * Writes objectId, objectStore and refType for the reference (nothing for null). For a
     * dependent reference objectId is the index given; refType "repository" is written only
     * when alwaysRefType is set.
     */
    private void writeReferenceAttributes(ObjectReferenceBase ref, int dependentIndex, TokenWriterNst w,
            boolean alwaysRefType) {
        if (ref == null) {
            return;
        }
        String refType;
        String objectId = ref.getObjectIdentity();
        if (ref instanceof DependentIdentity) {
            refType = "dependent";
            objectId = Integer.toString(dependentIndex);
        } else if (ref instanceof ObjectByPath) {
            refType = "path";
        } else if (ref instanceof GlobalIdentity || ref.getObjectStoreReference() == null) {
            refType = "global";
        } else {
            refType = "repository";
        }
        if (objectId != null) {
            w.writeAttribute(null, "objectId", objectId);
        }
        String objectStore = ref instanceof DependentIdentity ? null : ref.getObjectStoreIdentity();
        if (objectStore != null) {
            w.writeAttribute(null, "objectStore", objectStore);
        }
        if (alwaysRefType || !refType.equals("repository")) {
            w.writeAttribute(null, "refType", refType);
        }
    }

    private void writeProperty(EngineObjectImpl obj, PropertyImpl property, SerializerContext context) {
        TokenWriterNst w = context.getTokenWriter();
        String name = property.getPropertyName();
        Object value = property.getObjectValue();
        if (value instanceof InputStream || value instanceof IndependentObjectSet
                || property instanceof PropertyIndependentObjectSetImpl) {
            return;
        }
        if (value == null) {
            context.enterElement("Property");
            w.writeAttribute(null, "name", name);
            String type = null;
            if (property instanceof PropertyStringImpl) {
                type = "String";
            } else if (property instanceof PropertyEngineObjectImpl) {
                type = "Object";
            } else if (property instanceof PropertyDependentObjectListImpl) {
                type = "DependentList";
            }
            if (type != null) {
                w.writeAttribute(null, "type", type);
            }
            context.leaveElement();
        } else if (value instanceof SubListImpl) {
            context.enterElement("Property");
            w.writeAttribute(null, "name", name);
            w.writeAttribute(null, "type", "DependentList");
            w.writeAttribute(null, "list", "true");
            ObjectReferenceBase parent = (ObjectReferenceBase) obj.getObjectReference();
            int index = 0;
            for (Object element : (SubListImpl) value) {
                if (!(element instanceof EngineObjectImpl)) {
                    throw new EngineRuntimeException(ExceptionCode.TRANSPORT_WSI_SERIALIZATION_ERROR,
                            new Object[] { name });
                }
                EngineObjectImpl dependent = (EngineObjectImpl) element;
                context.enterElement("ObjectValue");
                writeObject(dependent, new DependentIdentity(dependent.getClassName(), parent, name, index), index,
                        context);
                index++;
            }
            context.leaveElement();
        } else if (value instanceof List) {
            List list = (List) value;
            String type = null;
            for (Object element : list) {
                if (element != null) {
                    type = scalarType(name, element);
                    break;
                }
            }
            context.enterElement("Property");
            w.writeAttribute(null, "name", name);
            if (type != null) {
                w.writeAttribute(null, "type", type);
            }
            w.writeAttribute(null, "list", "true");
            for (Object element : list) {
                context.enterElement("Value");
                if (element == null) {
                    w.writeAttribute(null, "nil", "true");
                } else {
                    if (!type.equals(scalarType(name, element))) {
                        throw new EngineRuntimeException(ExceptionCode.TRANSPORT_WSI_SERIALIZATION_ERROR,
                                new Object[] { name });
                    }
                    w.writeContent(scalarText(element));
                }
                context.leaveElement();
            }
            context.leaveElement();
        } else if (value instanceof EngineObjectImpl || value instanceof ObjectReference) {
            context.enterElement("Property");
            w.writeAttribute(null, "name", name);
            w.writeAttribute(null, "type", "Object");
            if (value instanceof EngineObjectImpl) {
                EngineObjectImpl nested = (EngineObjectImpl) value;
                context.enterElement("ObjectValue");
                writeObject(nested, (ObjectReferenceBase) nested.getObjectReference(), 0, context);
            } else {
                writeReference(name, (ObjectReference) value, context);
            }
            context.leaveElement();
        } else {
            String type = scalarType(name, value);
            context.enterElement("Property");
            w.writeAttribute(null, "name", name);
            w.writeAttribute(null, "type", type);
            context.enterElement("Value");
            w.writeContent(scalarText(value));
            context.leaveElement();
            context.leaveElement();
        }
    }

    /**
     * Writes a reference as a Path element (ObjectByPath) or a Ref element.
     *
     * @throws EngineRuntimeException TRANSPORT_WSI_SERIALIZATION_ERROR for a reference to a
     *         dependent object or a reference of another kind
     */
    private void writeReference(String name, ObjectReference value, SerializerContext context) {
        if (!(value instanceof ObjectReferenceBase) || value instanceof DependentIdentity) {
            throw new EngineRuntimeException(ExceptionCode.TRANSPORT_WSI_SERIALIZATION_ERROR, new Object[] { name });
        }
        TokenWriterNst w = context.getTokenWriter();
        ObjectReferenceBase ref = (ObjectReferenceBase) value;
        if (ref instanceof ObjectByPath) {
            context.enterElement("Path");
            if (ref.getClassIdentity() != null) {
                w.writeAttribute(null, "classId", ref.getClassIdentity());
            }
            if (ref.getObjectStoreIdentity() != null) {
                w.writeAttribute(null, "objectStore", ref.getObjectStoreIdentity());
            }
            w.writeContent(ref.getObjectIdentity() == null ? "" : ref.getObjectIdentity());
            context.leaveElement();
            return;
        }
        context.enterElement("Ref");
        if (ref.getClassIdentity() != null) {
            w.writeAttribute(null, "classId", ref.getClassIdentity());
        }
        writeReferenceAttributes(ref, 0, w, true);
        context.leaveElement();
    }

    /**
     * @return the type name of a scalar value
     * @throws EngineRuntimeException TRANSPORT_WSI_SERIALIZATION_ERROR for a value of another
     *         type
     */
    private static String scalarType(String name, Object value) {
        if (value instanceof String) {
            return "String";
        } else if (value instanceof Integer) {
            return "Integer";
        } else if (value instanceof Double) {
            return "Double";
        } else if (value instanceof Boolean) {
            return "Boolean";
        } else if (value instanceof Date) {
            return "Date";
        } else if (value instanceof Id) {
            return "Id";
        } else if (value instanceof byte[]) {
            return "Binary";
        }
        throw new EngineRuntimeException(ExceptionCode.TRANSPORT_WSI_SERIALIZATION_ERROR, new Object[] { name });
    }

    private static String scalarText(Object value) {
        if (value instanceof Date) {
            return DATE_FORMAT.format(((Date) value).toInstant());
        } else if (value instanceof byte[]) {
            return Base64.getEncoder().encodeToString((byte[]) value);
        }
        return value.toString();
    }
}
