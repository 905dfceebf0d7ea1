// Stand-in for the repository host's Folder: written from the imex code's calls; not the real host.
package com.fentanix.api.core;

/**
 * A folder.
 */
public interface Folder extends IndependentlyPersistableObject {

    String get_PathName();
}
