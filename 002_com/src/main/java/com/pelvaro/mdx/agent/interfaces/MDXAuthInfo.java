/*
 * Carries the outcome and data of an authentication: the result, the refresh result, response and
 * key bundles, a challenge, a ticket, profile details, device and app state.
 * setAuthResult(AsyncTaskStatus) turns a logon status into an AuthResult, stores it through the
 * logging setter, and reports whether the logon succeeded.
 */
package com.pelvaro.mdx.agent.interfaces;

import android.os.Bundle;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;
import com.pelvaro.mdx.agent.Logger;
import com.pelvaro.mdx.agent.subsystem.enums.AsyncTaskStatus;

public class MDXAuthInfo {

    private static final Logger m_logger = Logger.getLogger(MDXAuthInfo.class);

    /**
     * Starts as NOT_AUTHENTICATED and NOT_PERFORMED, so a fresh object never holds a null result.
     */
    public MAMAppInfo.AuthResult wAuthResult = MAMAppInfo.AuthResult.NOT_AUTHENTICATED;
    public MAMAppInfo.RefreshResult wRefreshResult = MAMAppInfo.RefreshResult.NOT_PERFORMED;
    public Bundle wResponseBundle;
    public boolean bUserChallenged;
    public boolean bCertAuthOnly;
    public Bundle wKeyBundle;
    public Exception wSFChallenge;
    public String wSTATicket;
    public String wProfileName;
    public String wSAMLTokenXML;
    public Bundle wShareFileConnector; // sharefile connector bundle
    public int wProfileType;
    public String wResourcesAddress;
    protected int wDataAccountId;
    public MAMAppInfo.DeviceState deviceState = MAMAppInfo.DeviceState.UNKNOWN;
    public MAMAppInfo.AppState appState = MAMAppInfo.AppState.Unknown;
    /**
     * -1 until a management id is assigned.
     */
    public int deviceManagementId = -1;

    public Object authCustomArgs;
    public Object wProfileData;
    
    public MDXAuthInfo() {
    }

    /**
     * Logs each new result before storing it, so every change made through either overload leaves
     * a log line.
     */
    public void setAuthResult(MAMAppInfo.AuthResult authResult) {
        m_logger.i("AuthResult = " + authResult);
        wAuthResult = authResult;
    }

    /**
     * @param result the Logon result
     * @return true if the logon was successful.
     */
    public boolean setAuthResult(AsyncTaskStatus result)
    {
        m_logger.i("Logon result = " + result);
        // Stays false unless one of the two success branches runs, so every failure branch returns
        // false.
        boolean logonSuccess = false;

        if (result == AsyncTaskStatus.StatusSuccess) {
            setAuthResult(MAMAppInfo.AuthResult.SUCCESSFUL);
            logonSuccess = true;
        } else if (result == AsyncTaskStatus.StatusUserPromptedAuthenticationSuccess) {
            // Counts as success but also marks that the user was prompted. The flag is only ever
            // set to true here and is not cleared on later calls.
            setAuthResult(MAMAppInfo.AuthResult.SUCCESSFUL);
            logonSuccess = true;
            bUserChallenged = true;
        } else if (result == AsyncTaskStatus.StatusSSLCertificateRejected) {
            // A rejected certificate is treated as a cancellation rather than an error, and it
            // returns at once with the same false the other failures give.
            setAuthResult(MAMAppInfo.AuthResult.CANCELLED);
            return false;
        } else if (result == AsyncTaskStatus.StatusAGAuthenticationFailed
                || result == AsyncTaskStatus.StatusSFFormsReceived
                || result == AsyncTaskStatus.StatusSFUpdateCredentials) {
            setAuthResult(MAMAppInfo.AuthResult.CREDENTIAL_ERROR);
        } else if (result == AsyncTaskStatus.StatusOfflinePasswordInvalid
                || result == AsyncTaskStatus.StatusBadCredentials
                || result == AsyncTaskStatus.StatusOfflinePasswordMaxRetriesReached) {
            // Offline password failures and bad credentials map to the same CREDENTIAL_ERROR as
            // gateway authentication failures and credential form requests.
            setAuthResult(MAMAppInfo.AuthResult.CREDENTIAL_ERROR);
        } else if (result == AsyncTaskStatus.StatusUserCancelled
                || result == AsyncTaskStatus.StatusErrorSilentAuthFailed) {
            setAuthResult(MAMAppInfo.AuthResult.CANCELLED);
        } else if (result == AsyncTaskStatus.StatusUnknownHostException) {
            setAuthResult(MAMAppInfo.AuthResult.NETWORK_UNREACHABLE);
        } else {
            // Any other status, including null since every comparison above is false, becomes
            // GATEWAY_ERROR.
            setAuthResult(MAMAppInfo.AuthResult.GATEWAY_ERROR);
        }

        return logonSuccess;
    }

    public MAMAppInfo.AuthResult getAuthResult() {
        return wAuthResult;
    }

}
