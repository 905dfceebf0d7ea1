// Stand-in for the repository host's PropertyNames: written from the imex code's calls; not the real host.
package com.fentanix.api.constants;

/**
 * Symbolic names of system properties.
 */
public final class PropertyNames {

    public static final String CONTENT_ELEMENTS = "ContentElements";
    public static final String ID = "Id";

    private PropertyNames() {
    }
}
