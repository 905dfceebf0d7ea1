// Stand-in for the repository host's RefreshMode: written from the imex code's calls; not the real host.
package com.fentanix.api.constants;

/**
 * Whether a save fetches the saved object's properties back.
 */
public final class RefreshMode extends Constant {

    /** The object is not refreshed after the save. */
    public static final RefreshMode NO_REFRESH = new RefreshMode(0, "NO_REFRESH");
    /** The object's properties are fetched back after the save. */
    public static final RefreshMode REFRESH = new RefreshMode(1, "REFRESH");

    private RefreshMode(int value, String name) {
        super(value, name);
    }
}
