// Stand-in for the repository host's PropertyDescriptionList: written from the imex code's calls; not the real host.
package com.fentanix.api.collection;

import java.util.List;

/**
 * A list of PropertyDescription objects (raw List).
 */
public interface PropertyDescriptionList extends List {
}
