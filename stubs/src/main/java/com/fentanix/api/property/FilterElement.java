// Stand-in for the repository host's FilterElement: written from the imex code's calls; not the real host.
package com.fentanix.api.property;

import com.fentanix.api.constants.FilteredPropertyType;

/**
 * One include entry of a PropertyFilter: either space-separated property names or a property
 * type, with the fetch limits that apply to them (each null when not given).
 */
public class FilterElement {

    private final Integer maxRecursion;
    private final Long maxSize;
    private final Boolean levelDependents;
    private final String propertyNames;
    private final FilteredPropertyType propertyType;
    private final Integer pageSize;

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
        this.maxSize = maxSize;
        this.levelDependents = levelDependents;
        this.propertyNames = propertyNames;
        this.propertyType = null;
        this.pageSize = pageSize;
    }

    /**
     * As above, for every property of a type instead of named properties.
     */
    public FilterElement(Integer maxRecursion, Long maxSize, Boolean levelDependents,
            FilteredPropertyType propertyType, Integer pageSize) {
        this.maxRecursion = maxRecursion;
        this.maxSize = maxSize;
        this.levelDependents = levelDependents;
        this.propertyNames = null;
        this.propertyType = propertyType;
        this.pageSize = pageSize;
    }

    public Integer getMaxRecursion() {
        return maxRecursion;
    }

    public Long getMaxSize() {
        return maxSize;
    }

    public Boolean getLevelDependents() {
        return levelDependents;
    }

    /**
     * @return the space-separated property names, or null for a type element
     */
    public String getValue() {
        return propertyNames;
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

    public Integer getPageSize() {
        return pageSize;
    }

    public String toString() {
        return ((propertyType != null) ? propertyType.toString() : propertyNames) + " (maxRecursion="
                + maxRecursion + ")";
    }
}
