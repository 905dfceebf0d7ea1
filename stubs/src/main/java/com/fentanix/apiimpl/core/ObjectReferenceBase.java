// Stand-in for the repository host's ObjectReferenceBase: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.core;

import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.util.Id;

/**
 * Base of all object references the host hands out: a class identity, an object identity and
 * the reference of the object store (null for domain-level objects).
 * <p>
 * Two references are equal when their object identities (ignoring case) and their object store
 * identities (ignoring case) are equal; the class identity does not count.
 */
public class ObjectReferenceBase implements ObjectReference, Cloneable {

    private String classIdentity;
    private String objectIdentity;
    private GlobalIdentity objectStoreReference;

    public ObjectReferenceBase(String classIdentity, String objectIdentity, GlobalIdentity objectStoreReference) {
        this.classIdentity = classIdentity;
        this.objectIdentity = objectIdentity;
        this.objectStoreReference = objectStoreReference;
    }

    public String getClassIdentity() {
        return classIdentity;
    }

    public void setClassIdentity(String classIdentity) {
        this.classIdentity = classIdentity;
    }

    public String getObjectIdentity() {
        return objectIdentity;
    }

    /**
     * Sets the object identity to the string form of the id (null for a null id).
     */
    public void setObjectId(Id objectId) {
        this.objectIdentity = objectId == null ? null : objectId.toString();
    }

    public GlobalIdentity getObjectStoreReference() {
        return objectStoreReference;
    }

    /**
     * @return the object identity of the object store reference, or null when there is none
     */
    public String getObjectStoreIdentity() {
        GlobalIdentity os = getObjectStoreReference();
        return os == null ? null : os.getObjectIdentity();
    }

    /**
     * A copy that can be changed without changing this reference; the object store reference is
     * copied too.
     */
    public Object clone() {
        try {
            ObjectReferenceBase copy = (ObjectReferenceBase) super.clone();
            if (objectStoreReference != null) {
                copy.objectStoreReference = (GlobalIdentity) objectStoreReference.clone();
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ObjectReferenceBase)) {
            return false;
        }
        ObjectReferenceBase other = (ObjectReferenceBase) o;
        return equalsIgnoreCase(getObjectIdentity(), other.getObjectIdentity())
                && equalsIgnoreCase(getObjectStoreIdentity(), other.getObjectStoreIdentity());
    }

    public int hashCode() {
        return 31 * lowerHash(getObjectIdentity()) + lowerHash(getObjectStoreIdentity());
    }

    /**
     * "{class} {id}", followed by " in {store id}" when there is an object store.
     */
    public String toString() {
        String s = getClassIdentity() + " " + getObjectIdentity();
        String os = getObjectStoreIdentity();
        return os == null ? s : s + " in " + os;
    }

    static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    static int lowerHash(String s) {
        return s == null ? 0 : s.toLowerCase().hashCode();
    }
}
