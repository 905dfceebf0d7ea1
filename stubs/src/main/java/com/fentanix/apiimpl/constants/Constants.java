// Stand-in for the repository host's Constants: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.constants;

import com.fentanix.api.util.Id;

/**
 * Fixed Ids of the host (the values are the stand-in's own).
 */
public class Constants {

    /** Primary id of the "This" property template. */
    public static final Id Prop_This = new Id("{5A3C0E71-0B2D-4C1E-9F10-000000000001}");

    /** Primary id of the "SearchResults" property template. */
    public static final Id Prop_SearchResults = new Id("{5A3C0E71-0B2D-4C1E-9F10-000000000002}");

    private Constants() {
    }
}
