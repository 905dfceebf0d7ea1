// Stand-in for the repository host's DependentIdentity: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.core;

/**
 * Reference of a dependent object: the reference of its parent, the name of the list property
 * holding it and its index in that list. Its object store is the parent's.
 * <p>
 * Equal when the parents are equal and the property name (ignoring case), the index and the
 * object identity (ignoring case) are equal.
 */
public class DependentIdentity extends ObjectReferenceBase {

    private ObjectReferenceBase parentReference;
    private String propertyName;
    private int index;

    public DependentIdentity(String classIdentity, ObjectReferenceBase parentReference, String propertyName,
            int index) {
        super(classIdentity, null, null);
        this.parentReference = parentReference;
        this.propertyName = propertyName;
        this.index = index;
    }

    public void setParentReference(ObjectReferenceBase parentReference) {
        this.parentReference = parentReference;
    }

    /**
     * @return the own object store reference if set, else the parent's
     */
    public GlobalIdentity getObjectStoreReference() {
        GlobalIdentity os = super.getObjectStoreReference();
        if (os == null && parentReference != null) {
            os = parentReference.getObjectStoreReference();
        }
        return os;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DependentIdentity)) {
            return false;
        }
        DependentIdentity other = (DependentIdentity) o;
        return (parentReference == null ? other.parentReference == null : parentReference.equals(other.parentReference))
                && equalsIgnoreCase(propertyName, other.propertyName)
                && index == other.index
                && equalsIgnoreCase(getObjectIdentity(), other.getObjectIdentity());
    }

    public int hashCode() {
        int h = parentReference == null ? 0 : parentReference.hashCode();
        h = 31 * h + lowerHash(propertyName);
        return 31 * h + index;
    }

    /**
     * "{class} {parent}.{property}[{index}]".
     */
    public String toString() {
        return getClassIdentity() + " " + parentReference + "." + propertyName + "[" + index + "]";
    }
}
