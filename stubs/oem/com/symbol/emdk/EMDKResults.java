/*
 * Stand-in for com.symbol.emdk.EMDKResults (the Zebra EMDK, which no package registry serves): the outcome
 * of an EMDK call as the app reads it.
 */
package com.symbol.emdk;

import org.w3c.dom.Document;

public class EMDKResults {
    /**
     * Only three of the EMDK's status codes exist here, and two extended ones; the EMDK defines
     * many more.
     */
    public enum STATUS_CODE { SUCCESS, CHECK_XML, FAILURE }

    public enum EXTENDED_STATUS_CODE { NONE, PROFILE_NOT_FOUND_IN_XML }

    public STATUS_CODE statusCode;
    public EXTENDED_STATUS_CODE extendedStatusCode;
    private final String message;
    private final Document statusDocument;
    private final int success;
    private final int total;

    EMDKResults(STATUS_CODE statusCode, EXTENDED_STATUS_CODE extended, String message, Document statusDocument,
                int success, int total) {
        this.statusCode = statusCode;
        this.extendedStatusCode = extended;
        this.message = message;
        this.statusDocument = statusDocument;
        this.success = success;
        this.total = total;
    }

    public String getExtendedStatusMessage() {
        return message;
    }

    public Document getStatusDocument() {
        return statusDocument;
    }

    public String getStatusString() {
        return ProfileManager.xml(statusDocument);
    }

    public int getSuccessFeaturesCount() {
        return success;
    }

    public int getTotalFeaturesCount() {
        return total;
    }
}
