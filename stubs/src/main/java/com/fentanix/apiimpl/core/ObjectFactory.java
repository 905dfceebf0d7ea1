// Stand-in for the repository host's ObjectFactory: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.core;

import com.fentanix.api.core.Connection;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.apiimpl.memory.Repository;

/**
 * Creates unfetched object instances of the Java type that fits their class.
 */
public class ObjectFactory {

    private static final String[] DEPENDENT_ROOTS = {
        "ContentTransfer", "ContentReference", "Choice", "AccessPermission", "LocalizedString",
    };

    private ObjectFactory() {
    }

    /**
     * An unfetched instance for the reference, typed by the reference's own class as the
     * object's store describes it; superClasses is used only when the store does not know the
     * class.
     *
     * @param connection may be null: the connection of the reference's domain is taken then
     */
    public static EngineObjectImpl getInstance(ObjectReference reference, String[] superClasses, Connection connection) {
        return Repository.newObject((ObjectReferenceBase) reference, superClasses, connection);
    }

    /**
     * A new instance of the Java type for the class: the type follows from the root class of
     * className and its superclasses (nearest first, root last).
     */
    public static EngineObjectImpl newObject(String className, String[] superClasses, ObjectReferenceBase reference,
            Connection connection) {
        String root = className.startsWith("PropertyDefinition") ? className
                : EngineObjectUtil.findRoot(className, superClasses);
        String[] sc = superClasses == null ? new String[0] : superClasses;
        if (root.equals("Document")) {
            return new DocumentImpl(reference, className, sc, connection);
        } else if (root.equals("Folder")) {
            return new FolderImpl(reference, className, sc, connection);
        } else if (root.equals("Annotation")) {
            return new AnnotationImpl(reference, className, sc, connection);
        } else if (root.equals("CustomObject")) {
            return new CustomObjectImpl(reference, className, sc, connection);
        } else if (root.endsWith("ReferentialContainmentRelationship")) {
            return new ReferentialContainmentRelationshipImpl(reference, className, sc, connection);
        } else if (root.equals("VersionSeries")) {
            return new VersionSeriesImpl(reference, className, sc, connection);
        } else if (root.endsWith("ClassDefinition")) {
            return new ClassDefinitionImpl(reference, className, sc, connection);
        } else if (root.startsWith("PropertyTemplate")) {
            return new PropertyTemplateImpl(reference, className, sc, connection);
        } else if (root.equals("ChoiceList")) {
            return new ChoiceListImpl(reference, className, sc, connection);
        } else if (root.equals("StoragePolicy")) {
            return new StoragePolicyImpl(reference, className, sc, connection);
        } else if (root.equals("ObjectStore")) {
            return new ObjectStoreImpl(reference, className, sc, connection);
        } else if (root.equals("Domain")) {
            return new DomainImpl(reference, className, sc, connection);
        } else if (root.equals("User") || root.equals("Group")) {
            return new SecurityPrincipalImpl(reference, className, sc, connection);
        } else if (root.equals("ContentTransfer")) {
            return new ContentTransferImpl(reference, className, sc, connection);
        } else if (root.equals("Choice")) {
            return new ChoiceImpl(reference, className, sc, connection);
        } else if (root.equals("AccessPermission")) {
            return new AccessPermissionImpl(reference, className, sc, connection);
        } else if (root.equals("PropertyDefinitionString")) {
            return new PropertyDefinitionStringImpl(reference, className, sc, connection);
        } else if (root.equals("PropertyDefinitionObject")) {
            return new PropertyDefinitionObjectImpl(reference, className, sc, connection);
        } else if (root.startsWith("PropertyDefinition")) {
            return new PropertyDefinitionImpl(reference, className, sc, connection);
        } else if (isDependentClass(root)) {
            return new EngineObjectImpl(reference, className, sc, connection);
        }
        return new IndependentObjectImpl(reference, className, sc, connection);
    }

    /**
     * @return whether objects of the root class are dependent objects (held in a list property
     *         of their parent)
     */
    public static boolean isDependentClass(String root) {
        for (String dependent : DEPENDENT_ROOTS) {
            if (dependent.equalsIgnoreCase(root)) {
                return true;
            }
        }
        return root.startsWith("PropertyDefinition");
    }
}
