// Stand-in for the repository host's PropertyDefinitionList: written from the imex code's calls; not the real host.
package com.fentanix.api.collection;

import java.util.List;

/**
 * A list of PropertyDefinition objects (raw List).
 */
public interface PropertyDefinitionList extends List {
}
