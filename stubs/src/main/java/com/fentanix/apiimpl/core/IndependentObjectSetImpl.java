// Stand-in for the repository host's IndependentObjectSet implementation: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.core;

import com.fentanix.api.collection.IndependentObjectSet;

import java.util.Iterator;
import java.util.List;

/**
 * The fetched members of an ENUM property or of a query, all in one page.
 */
public class IndependentObjectSetImpl implements IndependentObjectSet {

    private final List members;

    public IndependentObjectSetImpl(List members) {
        this.members = members;
    }

    public Iterator iterator() {
        return members.iterator();
    }
}
