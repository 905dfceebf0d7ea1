// Stand-in for the repository host's ContentElementList: written from the imex code's calls; not the real host.
package com.fentanix.api.collection;

import java.util.List;

/**
 * A list of ContentElement objects (raw List).
 */
public interface ContentElementList extends List {
}
