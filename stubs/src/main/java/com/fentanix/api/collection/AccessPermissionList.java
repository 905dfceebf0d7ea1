// Stand-in for the repository host's AccessPermissionList: written from the imex code's calls; not the real host.
package com.fentanix.api.collection;

import java.util.List;

/**
 * A list of AccessPermission objects (raw List).
 */
public interface AccessPermissionList extends List {
}
