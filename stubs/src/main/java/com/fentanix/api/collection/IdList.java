// Stand-in for the repository host's IdList: written from the imex code's calls; not the real host.
package com.fentanix.api.collection;

import java.util.List;

/**
 * A list of Id values (raw List).
 */
public interface IdList extends List {
}
