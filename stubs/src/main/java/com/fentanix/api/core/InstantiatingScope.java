// Stand-in for the repository host's InstantiatingScope: written from the imex code's calls; not the real host.
package com.fentanix.api.core;

import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;

/**
 * A scope that creates object instances: getObject gives an unfetched object, fetchObject a
 * fetched one.
 */
public interface InstantiatingScope {

    IndependentObject fetchObject(String classIdentity, Id objectId, PropertyFilter filter);

    IndependentObject fetchObject(String classIdentity, String objectIdentity, PropertyFilter filter);

    IndependentObject getObject(String classIdentity, Id objectId);

    IndependentObject getObject(String classIdentity, String objectIdentity);
}
