// Stand-in for the repository host's SpecialPrincipal: written from the imex code's calls; not the real host.
package com.fentanix.api.constants;

/**
 * Pseudo principals that stand for a group of users determined at access time; their names are
 * not looked up in the directory.
 */
public final class SpecialPrincipal {

    /** Every authenticated user. */
    public static final SpecialPrincipal AUTHENTICATED_USERS = new SpecialPrincipal("#AUTHENTICATED-USERS");
    /** The owner (creator) of the object. */
    public static final SpecialPrincipal CREATOR_OWNER = new SpecialPrincipal("#CREATOR-OWNER");

    private static final SpecialPrincipal[] ALL = { AUTHENTICATED_USERS, CREATOR_OWNER };

    private final String name;

    private SpecialPrincipal(String name) {
        this.name = name;
    }

    /**
     * @return the special principal with the name (case-insensitive), or null for an ordinary
     *     principal name (or null)
     */
    public static SpecialPrincipal getInstanceFromString(String name) {
        if (name == null) {
            return null;
        }
        for (int i = 0; i < ALL.length; i++) {
            if (ALL[i].name.equalsIgnoreCase(name)) {
                return ALL[i];
            }
        }
        return null;
    }

    public String toString() {
        return name;
    }
}
