// Stand-in for the repository host's FilterElement: written from the imex code's calls; not the real host.
package com.fentanix.api.property;

import com.fentanix.api.constants.FilteredPropertyType;

/**
 * One include entry of a PropertyFilter: either space-separated property names or a property
 * type, with the recursion limit that applies to them (null when not given). The other fetch
 * limits are not kept.
 */
public class FilterElement {

    private final Integer maxRecursion;
    private final String propertyNames;
    private final FilteredPropertyType propertyType;

    /**
     * @param maxRecursion how many levels of object-valued properties are fetched
     * @param maxSize the largest value fetched
     * @param levelDependents whether dependent objects count as a recursion level
     * @param propertyNames property names separated by spaces
     * @param pageSize elements fetched per round trip for set-valued properties
     */
    public FilterElement(Integer maxRecursion, Long maxSize, Boolean levelDependents, String propertyNames,
            Integer pageSize) {
        this.maxRecursion = maxRecursion;
        this.propertyNames = propertyNames;
        this.propertyType = null;
    }

    /**
     * As above, for every property of a type instead of named properties.
     */
    public FilterElement(Integer maxRecursion, Long maxSize, Boolean levelDependents,
            FilteredPropertyType propertyType, Integer pageSize) {
        this.maxRecursion = maxRecursion;
        this.propertyNames = null;
        this.propertyType = propertyType;
    }

    public Integer getMaxRecursion() {
        return maxRecursion;
    }

    /**
     * @return the property names one by one (empty for a type element)
     */
    public String[] getPropertyNames() {
        return PropertyFilter.splitNames(propertyNames);
    }

    /**
     * @return the property type, or null for a names element
     */
    public FilteredPropertyType getFilteredPropertyType() {
        return propertyType;
    }
}
