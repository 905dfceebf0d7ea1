// Stand-in for the repository host's Cardinality: written from the imex code's calls; not the real host.
package com.fentanix.api.constants;

/**
 * How many values a property holds. Compared with ==.
 */
public final class Cardinality extends Constant {

    /** One value. */
    public static final Cardinality SINGLE = new Cardinality(0, "SINGLE");
    /** A set of independent objects (an enumeration, not stored on the object). */
    public static final Cardinality ENUM = new Cardinality(1, "ENUM");
    /** A list of values. */
    public static final Cardinality LIST = new Cardinality(2, "LIST");

    private Cardinality(int value, String name) {
        super(value, name);
    }
}
