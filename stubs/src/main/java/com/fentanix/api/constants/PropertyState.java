// Stand-in for the repository host's PropertyState: written from the imex code's calls; not the real host.
package com.fentanix.api.constants;

/**
 * The state of a property value held in a Properties collection. Compared with ==.
 */
public final class PropertyState extends Constant {

    /** The value is present. */
    public static final PropertyState VALUE = new PropertyState(0, "VALUE");
    /** The property has no value (null). */
    public static final PropertyState NO_VALUE = new PropertyState(1, "NO_VALUE");
    /** The value is an object known only by its reference (not fetched). */
    public static final PropertyState REFERENCE = new PropertyState(2, "REFERENCE");

    private PropertyState(int value, String name) {
        super(value, name);
    }
}
