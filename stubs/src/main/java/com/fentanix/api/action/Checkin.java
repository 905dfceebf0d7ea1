// Stand-in for the repository host's Checkin: written from the imex code's calls; not the real host.
package com.fentanix.api.action;

/**
 * Pending action: check in a reservation as a new version.
 */
public class Checkin implements PendingAction {

    private final Boolean checkinMinorVersion;

    /**
     * @param autoClassify whether the content is classified automatically on checkin (not kept)
     * @param checkinMinorVersion true for a minor version, false for a major version
     */
    public Checkin(Boolean autoClassify, Boolean checkinMinorVersion) {
        this.checkinMinorVersion = checkinMinorVersion;
    }

    public Boolean getCheckinMinorVersion() {
        return checkinMinorVersion;
    }
}
