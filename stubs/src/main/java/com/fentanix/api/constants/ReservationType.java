// Stand-in for the repository host's ReservationType: written from the imex code's calls; not the real host.
package com.fentanix.api.constants;

/**
 * The kind of reservation a checkout creates.
 */
public final class ReservationType {

    /** A reservation any user with the rights may change. */
    public static final ReservationType COLLABORATIVE = new ReservationType(0, "COLLABORATIVE");

    private final int value;
    private final String name;

    private ReservationType(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public String toString() {
        return name;
    }
}
