// Stand-in for the repository host's PropertyFilter: written from the imex code's calls; not the real host.
package com.fentanix.api.property;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Which properties a fetch brings back: named properties and property types to include (each
 * with its limits, kept as FilterElements) and property names to exclude. The stand-in only
 * records what is added.
 */
public class PropertyFilter {

    private final List<FilterElement> includeProperties = new ArrayList<FilterElement>();
    private final List<FilterElement> includeTypes = new ArrayList<FilterElement>();
    private final List<String> excludeProperties = new ArrayList<String>();

    public PropertyFilter() {
    }

    /**
     * Includes the named properties (space-separated) with the given limits; see FilterElement.
     */
    public void addIncludeProperty(Integer maxRecursion, Long maxSize, Boolean levelDependents,
            String propertyNames, Integer pageSize) {
        addIncludeProperty(new FilterElement(maxRecursion, maxSize, levelDependents, propertyNames, pageSize));
    }

    public void addIncludeProperty(FilterElement element) {
        includeProperties.add(element);
    }

    public void addIncludeType(FilterElement element) {
        includeTypes.add(element);
    }

    /**
     * Excludes the named properties (space-separated).
     */
    public void addExcludeProperty(String propertyNames) {
        String[] names = splitNames(propertyNames);
        for (int i = 0; i < names.length; i++) {
            excludeProperties.add(names[i]);
        }
    }

    /**
     * Whether dependent objects count as a recursion level; not kept.
     */
    public void setLevelDependents(Boolean levelDependents) {
    }

    /**
     * @return the include elements for named properties, in the order added
     */
    public List<FilterElement> getIncludeProperties() {
        return Collections.unmodifiableList(includeProperties);
    }

    /**
     * @return the include elements for property types, in the order added
     */
    public List<FilterElement> getIncludeTypes() {
        return Collections.unmodifiableList(includeTypes);
    }

    /**
     * @return all property names included by name, one by one, in the order added
     */
    public List<String> getIncludePropertyNames() {
        List<String> result = new ArrayList<String>();
        for (FilterElement element : includeProperties) {
            String[] names = element.getPropertyNames();
            for (int i = 0; i < names.length; i++) {
                result.add(names[i]);
            }
        }
        return result;
    }

    /**
     * @return the excluded property names, one by one, in the order added
     */
    public List<String> getExcludeProperties() {
        return Collections.unmodifiableList(excludeProperties);
    }

    /**
     * Splits space-separated names; null or blank gives an empty array.
     */
    static String[] splitNames(String names) {
        if (names == null || names.trim().length() == 0) {
            return new String[0];
        }
        return names.trim().split("\\s+");
    }
}
