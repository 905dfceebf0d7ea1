// Stand-in for the repository host's DocumentImpl: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.core;

import com.fentanix.api.action.Checkin;
import com.fentanix.api.action.Checkout;
import com.fentanix.api.collection.ContentElementList;
import com.fentanix.api.constants.AutoClassify;
import com.fentanix.api.constants.CheckinType;
import com.fentanix.api.constants.CompoundDocumentState;
import com.fentanix.api.constants.ReservationType;
import com.fentanix.api.constants.VersionStatus;
import com.fentanix.api.core.Connection;
import com.fentanix.api.core.Containable;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.Subscribable;
import com.fentanix.api.property.Properties;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.memory.Repository;

import java.io.InputStream;

/**
 * A document version. Version numbers and VersionStatus are kept as Integer properties;
 * checkin and checkout add the pending actions that a save carries out.
 */
public class DocumentImpl extends IndependentObjectImpl implements Document, Containable, Subscribable {

    public DocumentImpl(ObjectReferenceBase reference, String className, String[] superClasses, Connection connection) {
        super(reference, className, superClasses, connection);
    }

    /**
     * @return the stored bytes of content element elementIndex
     */
    public InputStream accessContentStream(int elementIndex) {
        return Repository.store(this).contentStream(getObjectReference().getObjectIdentity(), elementIndex);
    }

    public void checkin(AutoClassify autoClassify, CheckinType checkinType) {
        addPendingAction(new Checkin(Boolean.FALSE, Boolean.valueOf(checkinType == CheckinType.MINOR_VERSION)));
    }

    public void checkout(ReservationType type, Id reservationId, String reservationClass, Properties reservationProperties) {
        addPendingAction(new Checkout(type, reservationId, reservationClass, reservationProperties));
    }

    public CompoundDocumentState get_CompoundDocumentState() {
        Integer state = getProperties().getInteger32Value("CompoundDocumentState");
        return state.intValue() == CompoundDocumentState.COMPOUND_DOCUMENT.getValue()
                ? CompoundDocumentState.COMPOUND_DOCUMENT : CompoundDocumentState.STANDARD_DOCUMENT;
    }

    public Integer get_MajorVersionNumber() {
        return getProperties().getInteger32Value("MajorVersionNumber");
    }

    public Integer get_MinorVersionNumber() {
        return getProperties().getInteger32Value("MinorVersionNumber");
    }

    public VersionStatus get_VersionStatus() {
        return VersionStatus.getInstanceFromInt(getProperties().getInteger32Value("VersionStatus").intValue());
    }

    public void set_ContentElements(ContentElementList contentElements) {
        getPropertiesImpl().putObjectValue("ContentElements", contentElements);
    }
}
