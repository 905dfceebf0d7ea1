// Stand-in for the repository host's VersionSeriesImpl: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.core;

import com.fentanix.api.core.Connection;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.VersionSeries;

/**
 * The versions of one document; CurrentVersion is the latest version.
 */
public class VersionSeriesImpl extends IndependentObjectImpl implements VersionSeries {

    public VersionSeriesImpl(ObjectReferenceBase reference, String className, String[] superClasses, Connection connection) {
        super(reference, className, superClasses, connection);
    }

    public IndependentlyPersistableObject get_CurrentVersion() {
        return (IndependentlyPersistableObject) getProperties().get("CurrentVersion").getEngineObjectValue();
    }
}
