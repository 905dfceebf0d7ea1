// Stand-in for the repository host's PropertyPersistence: written from the imex code's calls; not the real host.
package com.fentanix.api.constants;

/**
 * How a property is stored. Compared with ==.
 */
public final class PropertyPersistence extends Constant {

    /** Not stored (computed). */
    public static final PropertyPersistence NOT_PERSISTENT = new PropertyPersistence(0, "NOT_PERSISTENT");
    /** Stored with the object (not named by imex). */
    public static final PropertyPersistence OWN_COLUMN = new PropertyPersistence(1, "OWN_COLUMN");

    private PropertyPersistence(int value, String name) {
        super(value, name);
    }
}
