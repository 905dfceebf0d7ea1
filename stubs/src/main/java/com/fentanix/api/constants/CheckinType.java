// Stand-in for the repository host's CheckinType: written from the imex code's calls; not the real host.
package com.fentanix.api.constants;

/**
 * The kind of version a checkin creates.
 */
public final class CheckinType extends Constant {

    /** A major (released) version. */
    public static final CheckinType MAJOR_VERSION = new CheckinType(0, "MAJOR_VERSION");
    /** A minor version (in progress). */
    public static final CheckinType MINOR_VERSION = new CheckinType(1, "MINOR_VERSION");

    private CheckinType(int value, String name) {
        super(value, name);
    }
}
