// Stand-in for the repository host's CmChangePreprocessorDefinitionList: written from the imex code's calls; not the real host.
package com.fentanix.api.collection;

import java.util.List;

/**
 * A list of CmChangePreprocessorDefinition objects (raw List).
 */
public interface CmChangePreprocessorDefinitionList extends List {
}
