// Stand-in for the repository host's DomainImpl: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.core;

import com.fentanix.api.core.Connection;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.memory.Repository;

/**
 * A domain: the scope of its object stores and other domain-level objects.
 */
public class DomainImpl extends IndependentObjectImpl implements Domain {

    public DomainImpl(ObjectReferenceBase reference, String className, String[] superClasses, Connection connection) {
        super(reference, className, superClasses, connection);
    }

    public IndependentObject fetchObject(String classIdentity, Id objectId, PropertyFilter filter) {
        return fetchObject(classIdentity, objectId.toString(), filter);
    }

    public IndependentObject fetchObject(String classIdentity, String objectIdentity, PropertyFilter filter) {
        EngineObjectImpl o = (EngineObjectImpl) getObject(classIdentity, objectIdentity);
        Repository.fetch(o, filter);
        return (IndependentObject) o;
    }

    public IndependentObject getObject(String classIdentity, Id objectId) {
        return getObject(classIdentity, objectId.toString());
    }

    public IndependentObject getObject(String classIdentity, String objectIdentity) {
        return (IndependentObject) Repository.newObject(new GlobalIdentity(classIdentity, new Id(objectIdentity), getConnection()),
                null, getConnection());
    }
}
