// Stand-in for the repository host's EngineObject: written from the imex code's calls; not the real host.
package com.fentanix.api.core;

import com.fentanix.api.property.Properties;

/**
 * Root of the API object hierarchy.
 */
public interface EngineObject {

    String getClassName();

    Connection getConnection();

    Properties getProperties();

    /**
     * @return the names of the superclasses of the object's class, or null
     */
    String[] getSuperClasses();
}
