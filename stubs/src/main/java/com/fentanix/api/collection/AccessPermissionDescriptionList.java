// Stand-in for the repository host's AccessPermissionDescriptionList: written from the imex code's calls; not the real host.
package com.fentanix.api.collection;

import java.util.List;

/**
 * A list of access permission descriptions (raw List).
 */
public interface AccessPermissionDescriptionList extends List {
}
