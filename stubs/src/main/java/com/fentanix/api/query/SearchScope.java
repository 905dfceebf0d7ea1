// Stand-in for the repository host's SearchScope: written from the imex code's calls; not the real host.
package com.fentanix.api.query;

import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.apiimpl.memory.Repository;

/**
 * The object store a search runs in.
 */
public class SearchScope {

    private final ObjectStore objectStore;

    public SearchScope(ObjectStore objectStore) {
        this.objectStore = objectStore;
    }

    /**
     * Runs the search and returns the matching objects.
     *
     * @param sql the search
     * @param pageSize results fetched per round trip, or null for the default
     * @param filter the properties fetched with each result, or null
     * @param continuable whether the results may be fetched in pages as the iterator advances
     */
    public IndependentObjectSet fetchObjects(SearchSQL sql, Integer pageSize, PropertyFilter filter,
            Boolean continuable) {
        return Repository.store(objectStore).query(sql.getQueryString(), filter);
    }
}
