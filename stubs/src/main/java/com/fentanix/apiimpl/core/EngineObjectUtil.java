// Stand-in for the repository host's EngineObjectUtil: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.core;

/**
 * Finds the root class of a class hierarchy. Root classes are the base classes imex works with;
 * they are known here by symbolic name only (compared ignoring case), not by class Id.
 */
public class EngineObjectUtil {

    private static final String[] ROOT_CLASSES = {
        "Annotation",
        "ChoiceList",
        "ClassDefinition",
        "CmAbstractPersistable",
        "CmAbstractQueueEntry",
        "CmAbstractSearchResult",
        "CmAbstractSequential",
        "CmChangePreprocessorAction",
        "CmSearchFunctionDefinition",
        "CmSweep",
        "CmSweepAction",
        "CmSweepPolicy",
        "ComponentRelationship",
        "CustomObject",
        "Document",
        "DocumentClassificationAction",
        "DocumentLifecycleAction",
        "DocumentLifecyclePolicy",
        "EventAction",
        "Folder",
        "MarkingSet",
        "PropertyTemplate",
        "ReferentialContainmentRelationship",
        "StoragePolicy",
        "Subscription",
        "VersionSeries",
    };

    private EngineObjectUtil() {
    }

    /**
     * @return the root class's name if classIdentity names a root class, else null
     */
    public static String findRoot(String classIdentity) {
        if (classIdentity == null) {
            return null;
        }
        for (String root : ROOT_CLASSES) {
            if (root.equalsIgnoreCase(classIdentity)) {
                return root;
            }
        }
        return null;
    }

    /**
     * Root of an instantiation path. superClasses lists the ancestors nearest first, root last.
     *
     * @return className itself if it is a root class, else the first root class among
     *         superClasses; if none is known, the top of the path: the last superclass, or
     *         className when there are no superclasses
     */
    public static String findRoot(String className, String[] superClasses) {
        String root = findRoot(className);
        if (root != null) {
            return root;
        }
        if (superClasses == null || superClasses.length == 0) {
            return className;
        }
        for (String superClass : superClasses) {
            root = findRoot(superClass);
            if (root != null) {
                return root;
            }
        }
        return superClasses[superClasses.length - 1];
    }
}
