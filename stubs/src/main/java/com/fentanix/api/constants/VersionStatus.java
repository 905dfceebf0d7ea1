// Stand-in for the repository host's VersionStatus: written from the imex code's calls; not the real host.
package com.fentanix.api.constants;

import com.fentanix.apiimpl.constants.ToInstance;

import java.util.HashMap;
import java.util.Map;

/**
 * The status of a document version; getValue() is the value of the persisted
 * VersionStatus property, and getInstanceFromInt gives the constant back. Compared with ==.
 */
public final class VersionStatus extends Constant {

    // Declared above the constants: their constructors register in it during class initialization.
    private static final Map instances = new HashMap();

    /** The released (major) version. */
    public static final VersionStatus RELEASED = new VersionStatus(1, "RELEASED");
    /** A minor version in progress. */
    public static final VersionStatus IN_PROCESS = new VersionStatus(2, "IN_PROCESS");
    /** A reservation (checked-out, not yet checked in). */
    public static final VersionStatus RESERVATION = new VersionStatus(3, "RESERVATION");
    /** An older version (not named by imex; needed for persisted values). */
    public static final VersionStatus SUPERSEDED = new VersionStatus(4, "SUPERSEDED");

    private VersionStatus(int value, String name) {
        super(value, name);
        instances.put(Integer.valueOf(value), this);
    }

    /**
     * @return the constant with the value; an unknown value is an E_BAD_PARAMETER error
     */
    public static VersionStatus getInstanceFromInt(int value) {
        return (VersionStatus) ToInstance.toInstance(instances, value);
    }
}
