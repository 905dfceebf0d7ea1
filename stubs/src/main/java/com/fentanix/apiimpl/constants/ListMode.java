// Stand-in for the repository host's ListMode: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.constants;

/**
 * How a dependent-object list value is applied on save.
 */
public final class ListMode {

    /** The list replaces the whole stored list. */
    public static final ListMode REPLACE = new ListMode("REPLACE");

    private final String name;

    private ListMode(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
