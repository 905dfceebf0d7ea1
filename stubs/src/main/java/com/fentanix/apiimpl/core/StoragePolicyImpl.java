// Stand-in for the repository host's StoragePolicyImpl: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.StoragePolicy;
import com.fentanix.api.core.Connection;

/**
 * A storage policy.
 */
public class StoragePolicyImpl extends IndependentObjectImpl implements StoragePolicy {

    public StoragePolicyImpl(ObjectReferenceBase reference, String className, String[] superClasses, Connection connection) {
        super(reference, className, superClasses, connection);
    }

    public String get_DisplayName() {
        return getProperties().getStringValue("DisplayName");
    }
}
