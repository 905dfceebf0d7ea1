// Stand-in for the repository host's ReservationType: written from the imex code's calls; not the real host.
package com.fentanix.api.constants;

/**
 * The kind of reservation a checkout creates.
 */
public final class ReservationType extends Constant {

    /** A reservation any user with the rights may change. */
    public static final ReservationType COLLABORATIVE = new ReservationType(0, "COLLABORATIVE");

    private ReservationType(int value, String name) {
        super(value, name);
    }
}
