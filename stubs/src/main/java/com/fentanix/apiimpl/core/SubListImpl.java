// Stand-in for the repository host's SubListImpl: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.core;

import com.fentanix.api.collection.AccessPermissionList;
import com.fentanix.api.collection.CmChangePreprocessorDefinitionList;
import com.fentanix.api.collection.ContentElementList;
import com.fentanix.api.collection.PropertyDefinitionList;
import com.fentanix.apiimpl.constants.ListMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The value of a dependent-object list property: a list of EngineObjectImpl elements that is
 * also every typed dependent list of the API. It records the element type; the list mode and
 * the read-only flag are not kept.
 */
public class SubListImpl extends ArrayList implements ContentElementList, PropertyDefinitionList,
        AccessPermissionList, CmChangePreprocessorDefinitionList {

    private final Class containedType;

    /**
     * The new list holds the elements of baseList (if not null) without those in removed,
     * followed by the elements of added. Null lists count as empty.
     */
    public SubListImpl(Class containedType, List added, SubListImpl baseList, List removed) {
        this.containedType = containedType;
        if (baseList != null) {
            addAll(baseList);
        }
        if (removed != null) {
            removeAll(removed);
        }
        if (added != null) {
            addAll(added);
        }
    }

    public Class getContainedType() {
        return containedType;
    }

    public void setListMode(ListMode listMode) {
    }

    public void setReadOnly(boolean readOnly) {
    }
}
