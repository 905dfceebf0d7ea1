// Stand-in for the repository host's FolderImpl: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.core;

import com.fentanix.api.core.Connection;
import com.fentanix.api.core.Containable;
import com.fentanix.api.core.Folder;

/**
 * A folder; its PathName follows from its Parent and FolderName.
 */
public class FolderImpl extends IndependentObjectImpl implements Folder, Containable {

    public FolderImpl(ObjectReferenceBase reference, String className, String[] superClasses, Connection connection) {
        super(reference, className, superClasses, connection);
    }

    public String get_PathName() {
        return getProperties().getStringValue("PathName");
    }
}
