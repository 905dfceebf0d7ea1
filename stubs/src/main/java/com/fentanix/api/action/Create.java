// Stand-in for the repository host's Create: written from the imex code's calls; not the real host.
package com.fentanix.api.action;

/**
 * Pending action: create the object on save.
 */
public class Create implements PendingAction {

    private final String classId;
    private final String objectId;
    private final String versionSeriesId;

    /**
     * @param classId the class (symbolic name or id) of the new object
     * @param objectId the id the new object gets
     * @param option3 further creation option; imex always passes null and the stand-in ignores it
     * @param option4 further creation option; imex always passes null and the stand-in ignores it
     * @param option5 further creation option; imex always passes null and the stand-in ignores it
     * @param versionSeriesId the id of the version series of a new document, or null
     */
    public Create(String classId, String objectId, Object option3, Object option4, Object option5,
            String versionSeriesId) {
        this.classId = classId;
        this.objectId = objectId;
        this.versionSeriesId = versionSeriesId;
    }

    public String getClassId() {
        return classId;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getVersionSeriesId() {
        return versionSeriesId;
    }
}
