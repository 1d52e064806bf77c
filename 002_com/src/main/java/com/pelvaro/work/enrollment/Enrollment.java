/*
 * Defines the steps that an enrollment implementation from EnrollmentFactory must provide. Callers
 * run enroll after discovery, authenticateUser to start MDM authentication, and postEnroll or
 * installZdmCert to hand credentials to the kernel service. reset, logout and
 * getUserLdapAttributes cover later stages.
 */
package com.pelvaro.work.enrollment;

import android.content.Context;

import com.pelvaro.work.UICallbackActivity;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.authmanager.AuthResultMessage;
import com.pelvaro.work.common.discover.AutoDiscoveryResult;
import com.pelvaro.work.common.discover.multimode.MultiModeProvider;
import com.pelvaro.work.profile.UserInputData;

import java.util.Map;

import net.openid.appauth.AuthorizationService;

public interface Enrollment {
    /**
     * m_isMDMAuthFailed tells the implementation that the previous MDM authentication failed, so
     * it can skip or change steps.
     */
    boolean enroll(ActivityInteraction interaction, UICallbackActivity context,
                   AutoDiscoveryResult autoDiscoveryResult, UserInputData userInputData,
                   AsyncTaskEventSinks.UIEventSink uiCallback, boolean m_isMDMAuthFailed);

    boolean authenticateUser(UICallbackActivity context,
                                    Map<String, String> silentEnrollmentMap,
                                    IDPConfiguration idpOAuthConfig, AuthorizationService authService,
                                    UserInputData userInputData, MultiModeProvider multiModeProvider);

    void onMDMComplete(Context context);

    boolean postEnroll(UICallbackActivity context, String username, String pass, String token, String pin, String authtoken);

    boolean reset(Context context) throws Exception;

    /**
     * May block the caller while it waits for a certificate result, so it declares
     * InterruptedException.
     */
    AuthResultMessage installZdmCert(Context context, ZdmParameters parms) throws InterruptedException;

    boolean logout(Context context);

    void getUserLdapAttributes(Context context);
}
