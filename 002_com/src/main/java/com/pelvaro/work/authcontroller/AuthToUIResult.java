/*
 * Carries the outcome of an authentication step to the UI as a DeliveryServicesResult: error and
 * link text, a status code, the minimum offline password length and a display string resource id.
 * All values are fixed by the constructor and exposed only through getters.
 */
package com.pelvaro.work.authcontroller;

import com.pelvaro.work.deliveryservices.DeliveryServicesResult;
import com.pelvaro.work.enums.AsyncTaskStatus;

public class AuthToUIResult extends DeliveryServicesResult {
    private String errorText;
    private boolean showDialog;
    private String linkText;
    private AsyncTaskStatus errorCode;
    private int offlinePasswordMinLength;
    private int displayStringResId;

    /**
     * The constructor does no checks, so null strings or a null status pass through unchanged.
     */
    public AuthToUIResult(String errorText,
            boolean showDialog,
            String linkText,
            AsyncTaskStatus errorCode,
            int offlinePasswordMinLength,
            int displayStringResId){
        this.errorText = errorText;
        this.showDialog = showDialog;
        this.linkText = linkText;
        this.errorCode = errorCode;
        this.offlinePasswordMinLength = offlinePasswordMinLength;
        this.displayStringResId = displayStringResId;
    }

    public String getErrorText() {
        return errorText;
    }

    public String getLinkText() {
        return linkText;
    }

    public AsyncTaskStatus getErrorCode() {
        return errorCode;
    }

    public int getOfflinePasswordMinLength() {
        return offlinePasswordMinLength;
    }

    public int getDisplayStringResId() {
        return displayStringResId;
    }

}
