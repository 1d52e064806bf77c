/*
 * Holds a numeric code and a description read from an MDM XML error body, and maps that code to an
 * AsyncTaskStatus. getMDMErrorFromDocument pulls both values out with XPath and falls back to code
 * -1 when the code text is not a number. getStatus then looks the code up in a fixed table and
 * returns the caller's default for any code not listed. canIgnoreErrorAndContine tells whether a
 * status is one of the two that callers may treat as non-fatal.
 */
package com.pelvaro.work.deliveryservices.mdmservice;

import android.text.TextUtils;

import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

/**
 * Represents errors that are returned from the MDM service.
 */
public class MDMServiceError {

    /**
     * When this is evaluated as a string, it yields the text of the first matching element in
     * document order, or "" when there is none.
     */
    private static final String CODE_EXP = "//error/code";

    private static final String DESCRIPTION_EXP = "//error/description";

    private String m_errorString;

    private int m_errorCode;

    public MDMServiceError(int errorCode, String errorString) {
        setErrorCode(errorCode);
        setErrorString(errorString);
    }

    public int getErrorCode() {
        return m_errorCode;
    }

    public void setErrorCode(int errorCode) {
        m_errorCode = errorCode;
    }

    public String getErrorString() {
        return m_errorString;
    }

    public void setErrorString(String errorString) {
        m_errorString = errorString;
    }

    /**
     * The caller chooses the fallback, so the same code outside the table yields a different
     * status depending on which operation failed.
     */
    public AsyncTaskStatus getStatus(AsyncTaskStatus defaultTaskStatus) {
        return getAsyncTaskStatus(m_errorCode, defaultTaskStatus);
    }
    
    /**
     * Returns true only for the statuses that codes 914/212 and 915 map to.
     */
    public static boolean canIgnoreErrorAndContine(AsyncTaskStatus status) {
        if ((status == AsyncTaskStatus.StatusApplicationRemoved)
                || (status == AsyncTaskStatus.StatusErrorResourceDisabled)) {
            return true;
        }
        return false;
    }

    public static MDMServiceError getMDMErrorFromDocument(Document document) throws XPathExpressionException {
        XPath xPath = XPathFactory.newInstance().newXPath();

        String errorCode = (String) xPath.evaluate(CODE_EXP, document,
                                                   XPathConstants.STRING);

        String errorDescription = (String) xPath.evaluate(DESCRIPTION_EXP,
                                                   document, XPathConstants.STRING);
        // The code stays -1 when the code text is empty or not a number, for example "" or "9x".
        // Since -1 is not in the switch, getStatus then returns the default.
        int code = -1;
        try {
            code = Integer.parseInt(errorCode);
            Logger.e(MDMServiceError.class.getSimpleName(), "Error Code : " + errorCode);
        } catch (NumberFormatException nfe) {
              // NOP
        }
        
        // An empty description is not logged, but it is still stored as "".
        if (!TextUtils.isEmpty(errorDescription)) {
            Logger.e(MDMServiceError.class.getSimpleName(), "Description : " + errorDescription);
        }

        // Always returns an object, even for a document with no error element; in that case the
        // code is -1 and the description is "".
        return new MDMServiceError(code, errorDescription);
    }
    
    private static AsyncTaskStatus getAsyncTaskStatus(int errorCode, AsyncTaskStatus defaultTaskStatus) {
        AsyncTaskStatus status = defaultTaskStatus;

        // 914 and 212 share a branch, so both map to StatusApplicationRemoved.
        switch (errorCode) {
            case 905:
                status = AsyncTaskStatus.StatusMDMNotConfiguredError;
                break;
            case 907:
                status = AsyncTaskStatus.StatusErrorDeviceStatusLocked;
                break;
            case 908:
                status = AsyncTaskStatus.StatusErrorDeviceStatusWiped;
                break;
            case 909:
                status = AsyncTaskStatus.StatusMDMEnrollmentRequired;
                break;
            case 910:
                status = AsyncTaskStatus.StatusMDMErrorNoDeviceRegistrationAtAppC;
                break;
            case 914:
            case 212:
                status = AsyncTaskStatus.StatusApplicationRemoved;
                break;
            case 915:
                status = AsyncTaskStatus.StatusErrorResourceDisabled;
                break;
            default:
                break;
        }
        return status;
    }
}
