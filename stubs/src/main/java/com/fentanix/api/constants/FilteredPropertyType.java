// Stand-in for the repository host's FilteredPropertyType: written from the imex code's calls; not the real host.
package com.fentanix.api.constants;

/**
 * Kinds of property a PropertyFilter can include by type.
 */
public final class FilteredPropertyType extends Constant {

    /** Every single-valued property. */
    public static final FilteredPropertyType ANY_SINGLETON = new FilteredPropertyType(1, "ANY_SINGLETON");
    /** Every list-valued property. */
    public static final FilteredPropertyType ANY_LIST = new FilteredPropertyType(2, "ANY_LIST");

    private FilteredPropertyType(int value, String name) {
        super(value, name);
    }
}
