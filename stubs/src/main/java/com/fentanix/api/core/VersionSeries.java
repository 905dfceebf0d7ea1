// Stand-in for the repository host's VersionSeries: written from the imex code's calls; not the real host.
package com.fentanix.api.core;

/**
 * The series of versions of a document.
 */
public interface VersionSeries extends IndependentlyPersistableObject {

    IndependentlyPersistableObject get_CurrentVersion();
}
