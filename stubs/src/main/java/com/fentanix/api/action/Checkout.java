// Stand-in for the repository host's Checkout: written from the imex code's calls; not the real host.
package com.fentanix.api.action;

import com.fentanix.api.constants.ReservationType;
import com.fentanix.api.property.Properties;
import com.fentanix.api.util.Id;

/**
 * Pending action: check out a version, creating a reservation (a new version in progress). The
 * arguments are those of Document.checkout.
 */
public class Checkout implements PendingAction {

    private final Id reservationId;
    private final String reservationClass;
    private final Properties reservationProperties;

    /**
     * @param reservationType the kind of reservation (not kept)
     * @param reservationId the id the reservation gets, or null for a new one
     * @param reservationClass the class identity of the reservation, or null for the class of the
     *     checked-out version
     * @param reservationProperties properties set on the reservation, or null
     */
    public Checkout(ReservationType reservationType, Id reservationId, String reservationClass,
            Properties reservationProperties) {
        this.reservationId = reservationId;
        this.reservationClass = reservationClass;
        this.reservationProperties = reservationProperties;
    }

    /**
     * @return the reservation id in its string form, or null if none was given
     */
    public String getReservationId() {
        return (reservationId == null) ? null : reservationId.toString();
    }

    public String getReservationClass() {
        return reservationClass;
    }

    public Properties getReservationProperties() {
        return reservationProperties;
    }
}
