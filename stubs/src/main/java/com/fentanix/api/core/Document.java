// Stand-in for the repository host's Document: written from the imex code's calls; not the real host.
package com.fentanix.api.core;

import com.fentanix.api.collection.ContentElementList;
import com.fentanix.api.constants.AutoClassify;
import com.fentanix.api.constants.CheckinType;
import com.fentanix.api.constants.CompoundDocumentState;
import com.fentanix.api.constants.ReservationType;
import com.fentanix.api.constants.VersionStatus;
import com.fentanix.api.property.Properties;
import com.fentanix.api.util.Id;

import java.io.InputStream;

/**
 * A document version.
 */
public interface Document extends IndependentlyPersistableObject {

    InputStream accessContentStream(int elementIndex);

    void checkin(AutoClassify autoClassify, CheckinType checkinType);

    void checkout(ReservationType type, Id reservationId, String reservationClass, Properties reservationProperties);

    CompoundDocumentState get_CompoundDocumentState();

    Integer get_MajorVersionNumber();

    Integer get_MinorVersionNumber();

    VersionStatus get_VersionStatus();

    void set_ContentElements(ContentElementList contentElements);
}
