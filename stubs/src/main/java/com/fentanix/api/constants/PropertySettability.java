// Stand-in for the repository host's PropertySettability: written from the imex code's calls; not the real host.
package com.fentanix.api.constants;

/**
 * When a property may be set. Compared with ==.
 */
public final class PropertySettability extends Constant {

    /** Settable at any time (not named by imex). */
    public static final PropertySettability READ_WRITE = new PropertySettability(0, "READ_WRITE");
    /** Settable only until the version is checked in. */
    public static final PropertySettability SETTABLE_ONLY_BEFORE_CHECKIN = new PropertySettability(1, "SETTABLE_ONLY_BEFORE_CHECKIN");
    /** Settable only when the object is created. */
    public static final PropertySettability SETTABLE_ONLY_ON_CREATE = new PropertySettability(2, "SETTABLE_ONLY_ON_CREATE");
    /** Never settable by a caller. */
    public static final PropertySettability READ_ONLY = new PropertySettability(3, "READ_ONLY");

    private PropertySettability(int value, String name) {
        super(value, name);
    }
}
