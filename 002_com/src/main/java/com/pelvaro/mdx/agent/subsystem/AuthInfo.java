package com.pelvaro.mdx.agent.subsystem;

import android.os.Bundle;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;
import com.pelvaro.mdx.agent.Logger;

/**
 * Authentication information.
 *
 */
public class AuthInfo {

    private static final Logger m_logger = Logger.getLogger(AuthInfo.class);

    /**
     * Private, so it changes only through setAuthResult; unlike MDXAuthInfo, setting it does not
     * log.
     */
    private MAMAppInfo.AuthResult wAuthResult = MAMAppInfo.AuthResult.NOT_AUTHENTICATED;
    public MAMAppInfo.RefreshResult wRefreshResult = MAMAppInfo.RefreshResult.NOT_PERFORMED;

    private String wProfileName;

    public Bundle wResponseBundle;
    public boolean bUserChallenged;
    public Bundle wKeyBundle;

    public Exception wSFChallenge;

    protected String wResourcesAddress;
    protected int wDataAccountId;
    public int wProfileType;
    public String wSAMLTokenXML;

    public String wSTATicket;

    /**
     * <p>
     * Device and User state passed with the authInfo
     * </p>
     *
     * The following have defaults to avoid null pointers.
     */
    public MAMAppInfo.DeviceState deviceState = MAMAppInfo.DeviceState.UNKNOWN;
    public MAMAppInfo.AppState appState = MAMAppInfo.AppState.Unknown;
    /**
     * -1 means no management id has been set.
     */
    public int deviceManagementId = -1;

    public AuthInfo() {
    }

    /**
     * Accepts null, after which getAuthResult returns null instead of the default.
     */
    public void setAuthResult(MAMAppInfo.AuthResult authResult) {
        wAuthResult = authResult;
    }

    public MAMAppInfo.AuthResult getAuthResult() {
        return wAuthResult;
    }

    /**
     * Get the name of the profile that is being logged into.
     */
    public String getProfileName() {
        return wProfileName;
    }

    /**
     * Set the name of the profile that is being logged into.
     */
    public void setProfileName(String wProfileName) {
        this.wProfileName = wProfileName;
    }

}
