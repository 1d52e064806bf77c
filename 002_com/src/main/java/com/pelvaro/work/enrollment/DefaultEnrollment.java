/*
 * Routes a device through setup after server discovery and performs the steps that follow.
 * Depending on the detected server type, it opens the device-management enrollment screen, runs an
 * account-creation task in place, or hands off to the add-account screen. The device-management
 * path can first ask whether to enroll at all. authenticateUser starts an MDMEnrollTask, using
 * either a stored invitation or the connection settings in the "FileConn" preferences. postEnroll
 * and installZdmCert pass credentials to KernelService as queued work. Server mode, stored through
 * WorkUtils, is written at several points and read back to choose paths, so the order of these
 * writes matters.
 */
package com.pelvaro.work.enrollment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;

import com.pelvaro.work.Constants;
import com.pelvaro.work.ServerType;
import com.pelvaro.work.UICallbackActivity;
import com.pelvaro.work.activities.OfflinePasswordCreationActivity;
import com.pelvaro.work.analytics.AnalyticsHelper;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventHandlerWithoutProgressDialog;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.authcontroller.AuthManagerSingleton;
import com.pelvaro.work.authmanager.AuthResultMessage;
import com.pelvaro.work.authmanager.MDMEnrollActivity;
import com.pelvaro.work.authmanager.MDMEnrollTask;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.common.activities.FTUActivity;
import com.pelvaro.work.common.activities.FTUAddAccountActivity;
import com.pelvaro.work.common.activities.LauncherActivity;
import com.pelvaro.work.common.discover.AutoDiscoveryResult;
import com.pelvaro.work.common.discover.multimode.EnrollmentProfileVerification;
import com.pelvaro.work.common.discover.multimode.MultiModeClient;
import com.pelvaro.work.common.discover.multimode.MultiModeProvider;
import com.pelvaro.work.customviews.CustomDialog;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.UserInputData;
import com.pelvaro.work.profile.management.AccountInputData;
import com.pelvaro.work.profile.management.PreAccountCreationData;
import com.pelvaro.work.profile.management.asynctasks.AddAccountTask;
import com.pelvaro.work.profile.management.asynctasks.params.AddAccountTaskParams;
import com.pelvaro.work.security.GenericSecretVault;
import com.pelvaro.workspace.ssolibaccessor.SSOData;
import com.tellelin.R;
import com.tellelin.Util;
import com.tellelin.android.util.Utils;
import com.tellelin.autodiscovery.ServerInfo;
import com.tellelin.communication.KernelService;
import com.tellelin.communication.ServletDef;
import com.tellelin.enroll.EnrollClient;
import com.tellelin.enroll.EnrollUtil;
import com.tellelin.enroll.activities.EnforceCwaDialog;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.openid.appauth.AuthorizationService;

/**
 * Enrollment strategy over AbstractEnrollment. The inner listener classes keep references to the
 * activity and interaction objects so that dialog clicks and task callbacks, which arrive later,
 * can still drive the UI.
 */
public class DefaultEnrollment extends AbstractEnrollment {
    private static final Logger m_logger = Logger.getLogger(DefaultEnrollment.class
            .getSimpleName());

    /**
     * The client is handed to the superclass and read back as multiModeClient inside
     * MDMEnrollmentChoice.onClick.
     */
    public DefaultEnrollment(MultiModeClient multiModeClient) {
        super(multiModeClient);
    }

    /**
     * This method contains the steps to enroll following discovery
     */
    @Override
    public boolean enroll(ActivityInteraction interaction, UICallbackActivity context,
                          AutoDiscoveryResult autoDiscoveryResult, UserInputData userInputData,
                          AsyncTaskEventSinks.UIEventSink uiCallback, boolean m_isMDMAuthFailed) {
        // No branch assigns this flag, so every path returns false. Progress is reported instead
        // through the activities, dialogs and add-account callbacks each branch starts.
        boolean enrolled = false;
        if (TellelinHelper.isZDMServerType(autoDiscoveryResult.getServerType())) {
            m_logger.i("We detected a XMS server.");
            String appCURL = WorkUtils.getAppCURL(context);
            // Without an app controller URL there is no address to give MDMEnrollmentChoice for a
            // MAM fallback. In that case, as when device management is obligatory, the user goes
            // straight to the enrollment screen with no prompt.
            if (WorkUtils.isDeviceManagementObligatory(context) || TextUtils.isEmpty(appCURL)) {
                // Device management is mandatory or there is no app controller URL
                startMDMEnrollmentAndFinishFTU(context, autoDiscoveryResult,
                        userInputData);
            } else {
                //Check if MDM optional is configured and user is pressing 'next' from ftu
                if (userInputData.isEnrollOptional() && !m_isMDMAuthFailed) {
                    // Reached only when enrollment is optional and the previous device-management
                    // authentication did not fail. A failed attempt skips the prompt and goes
                    // straight to enrollment at the else branch below.
                    String serverMode = WorkUtils.getServerMode(context);
                    // When the stored mode is exactly "MAM", the question is skipped and
                    // enrollment starts directly.
                    if (!"MAM".equals(serverMode)) {
                          // The server field is shown while the choice dialog is up.
                          // MDMEnrollmentChoice.onClick hides it again as soon as any button is
                          // pressed.
                          interaction.toggleServerField(true);
                          WorkUtils
                                  .printInstrumentationPerfData("X1PerfInstruFTU02");
                          // The listener carries everything the answer needs, including appCURL as
                          // the MAM server address used if the user declines enrollment.
                          MDMEnrollmentChoice enrollmentChoice = new MDMEnrollmentChoice(
                                  interaction, context, autoDiscoveryResult,
                                  userInputData, appCURL);
                          // The alert is the last step on this path. Nothing else happens until
                          // MDMEnrollmentChoice.onClick runs.
                          Utils.showCustomAlert(context, context.getResources()
                                  .getString(R.string.mdmEnrollementTitle), context.getResources()
                                          .getString(R.string.mdmEnrollementOptional),
                                  R.string.yesEnroll, -1, R.string.no, -1,
                                  enrollmentChoice, true);
                      } else {
                          startMDMEnrollmentAndFinishFTU(context, autoDiscoveryResult,
                                  userInputData);
                      }
                }
                else {
                    // Covers two cases: enrollment is not optional, or MDM authentication has
                    // already failed. Both go to the enrollment screen with no question asked.
                    startMDMEnrollmentAndFinishFTU(context, autoDiscoveryResult,
                            userInputData);
                }
            }
        }
        else if (autoDiscoveryResult.getServerType() == Constants.ServerType.X1_STOREFRONT
                || autoDiscoveryResult.getServerType() == Constants.ServerType.X1_AG) {
            // Store-front and gateway servers skip device management and create the account in
            // place through AddAccountTask.
            m_logger.i("We detected either an AG server or a SF server.");

            // in case of error in authentication show error msg
            if(m_isMDMAuthFailed) {
                // After a failed MDM authentication, only the network error is shown. No account
                // task is started and the server mode is left as it is.
                interaction.displayError(context.getString(R.string.network_access_error));
                m_logger.e("No access to company network msg displayed due to StatusCode : 500 while MDM authentication");
            } else {
                //check if server address contains UPN type LDAP
                //send upn name to account creation if that is the case
                String upn = "";
                // The input is sent as a UPN only when the server reports a UPN domain type and
                // the input itself matches the e-mail pattern. A URL-shaped input leaves upn as
                // the empty string.
                if(autoDiscoveryResult.getServerInfo() != null &&
                        autoDiscoveryResult.getServerInfo().getDomainType() == ServerInfo.DomainType.UPN
                        && Patterns.EMAIL_ADDRESS
                        .matcher(userInputData.getServerUrlOrEmailAddress()).matches()) {
                    upn = userInputData.getServerUrlOrEmailAddress();
                }
                // Built from the discovered URL, server type and key manager, plus the raw user
                // input and the optional UPN.
                AccountInputData accountInputData = new AccountInputData(autoDiscoveryResult
                        .getUrl(), userInputData.getServerUrlOrEmailAddress(),
                        autoDiscoveryResult.getServerType(), upn, null, "",
                        autoDiscoveryResult.getKeyManager());
                // The task runs asynchronously. Success, failure, cancellation and the
                // offline-password case all come back through AddAccountTaskManager, which
                // dismisses the progress UI.
                new AddAccountTask(context, context, uiCallback,
                        new AddAccountTaskManager(uiCallback, context, interaction)).execute(new AddAccountTaskParams(context, accountInputData));
                // The mode is written as soon as the task is started, before the task has any
                // outcome.
                WorkUtils.setServerMode(context, "LEGACY_MAM");

            }
        }
        else {
            // The key manager is handed to the next screen through a static field, not through the
            // intent, so it must be set before the activity starts.
            FTUAddAccountActivity.m_keyManager = autoDiscoveryResult.getKeyManager();
            Intent addAccountIntent = new Intent(context, FTUAddAccountActivity.class);
            // The same UPN rule as the branch above decides whether to prefill the username. A
            // non-email input still travels in the address extra below.
            if (autoDiscoveryResult.getServerInfo() != null
                    && autoDiscoveryResult.getServerInfo().getDomainType() == ServerInfo.DomainType.UPN
                    && Patterns.EMAIL_ADDRESS
                    .matcher(userInputData.getServerUrlOrEmailAddress()).matches()) {
                addAccountIntent.putExtra("userInputUsernameIntentKey",
                        userInputData.getServerUrlOrEmailAddress());
            }
            addAccountIntent.putExtra("userInputEmailOrServerAddressIntentKey",
                    userInputData.getServerUrlOrEmailAddress());
            addAccountIntent.putExtra("serverAddressIntentKey",
                    autoDiscoveryResult.getUrl());
            addAccountIntent.putExtra("serverTypeIntentKey",
                    autoDiscoveryResult.getServerType());
            addAccountIntent.putExtra("agAuthResultKey", autoDiscoveryResult.getAgAuthResult());
            // The add-account screen replaces the current activity, and the legacy MAM mode is
            // recorded afterward.
            context.startActivity(addAccountIntent);
            context.finish();
            WorkUtils.setServerMode(context, "LEGACY_MAM");
        }
        return enrolled;
    }

    /**
     * This method performs the MDM Enrollment steps
     */
    @Override
    public boolean authenticateUser(UICallbackActivity context,
                                 Map<String, String> silentEnrollmentMap, IDPConfiguration idpConfig,
                                 AuthorizationService authService,
                                 UserInputData userInputData, MultiModeProvider multiModeProvider) {
        // Collects the outcomes of the asynchronous enrollment task, all of which arrive after
        // this method has returned.
        MDMEnrollTask.MDMEnrollmentCallback enrollmentCallback = new MDMEnrollTask.MDMEnrollmentCallback() {
            @Override
            public void onEnrollmentFailed(AsyncTaskStatus status) {
                // Perform unenroll only for SSL Certificate Mismatch error
                if (status == AsyncTaskStatus.StatusSSLCertificateMismatchError) {
                    // A Result carrying only the status is built because unenrollWhenException
                    // takes a Result. Any other failure status triggers no unenroll here.
                    com.pelvaro.work.Result result = new com.pelvaro.work.Result();
                    result.setStatus(status);
                    EnrollClient.unenrollWhenException(context, result,
                            WorkUtils.getServerType(context));
                }
            }

            @Override
            public void onEnrollmentProfileVerificationFailed(EnrollmentProfileVerification.Status status) {
                // Restarts first-time setup in a cleared task, with the verification status as an
                // extra for that screen to read.
                Intent ftuIntent = new Intent(context, FTUActivity.class);
                ftuIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                ftuIntent.putExtra("EP_ERROR_CODE", status);
                context.startActivity(ftuIntent);
                context.finish();
            }

            //Called whenever Citrix Ws is enforced on the device.
            @Override
            public void onEnforceWsApp(){
                // The enforcement dialog is shown over the same activity the task was started
                // from.
                EnforceCwaDialog.showEnforcementDialog(context);
            }
        };

        // Both the invitation and the connection settings come from this private preference file.
        SharedPreferences fileConfig = context
                .getSharedPreferences("FileConn",
                        Context.MODE_PRIVATE);
        // A stored invitation decides the path: with one, the task gets no server definition and
        // no silent-enrollment map.
        String invitation = fileConfig.getString("invitation", null);
        m_logger.i("Starting to do MDM auth");
        MDMEnrollTask task;
        Bundle miscData = new Bundle();
        // The cast requires the caller's map to be a Serializable implementation. Any other map
        // type fails here with a ClassCastException before any task is created.
        miscData.putSerializable("silentEnrollmentMap", (Serializable) silentEnrollmentMap);
        miscData.putParcelable("idpConfiguration", idpConfig);

        // Invitation path: the invitation is the only credential sent, with null token and -1 as
        // the third parameter.
        if (invitation != null) {
            m_logger.i("Calling MDM Enroll task with invitation data");

            task = new MDMEnrollTask(null, null, miscData, context,
                    enrollmentCallback, userInputData, multiModeProvider);
            task.execute(new MDMEnrollTask.TaskParams(invitation, null, -1));
        } else {
            // Defaults apply when a key is missing: an empty host, path "zdm", port 443 and SSL
            // on.
            ServletDef servletDef = new ServletDef();
            String serverAddress = fileConfig.getString("ip", "");
            servletDef.hostname = serverAddress;
            servletDef.instance = fileConfig.getString("path", "zdm");
            servletDef.port = fileConfig.getInt("port", 443);
            servletDef.useSSL = fileConfig.getBoolean("usePortSSL", true);

            task = new MDMEnrollTask(servletDef, silentEnrollmentMap, miscData, context,
                    enrollmentCallback, userInputData, multiModeProvider);
            // if Workspace is enabled and an SSO token is available, enroll with that token
            if (WorkUtils.isWorkspaceEnabled(context) &&
                    SSOData.getInstance().getAthenaPrimaryToken(context) != null) {
                // The SSO token is looked up twice, once for the check and once for the
                // parameters, so both calls must give the same value.
                m_logger.i("Calling MDM Enroll task with SSO data");
                task.execute(new MDMEnrollTask.TaskParams(null,
                        SSOData.getInstance().getAthenaPrimaryToken(context), 3));
            } else {
                m_logger.i("Calling MDM Enroll task without token");
                // The invitation is always null on this branch, so the task starts with no
                // invitation and no token.
                task.execute(new MDMEnrollTask.TaskParams(invitation, null, -1));
            }
        }

        // If the task launched, then clean up the intent
        if (task != null)
            context.getIntent().putExtra("enroll",
                    false);

        // Returns true once a task has been started. The enrollment outcome reaches the caller
        // only through enrollmentCallback.
        return true;
    }

    @Override
    public boolean postEnroll(UICallbackActivity context, String username, String pass, String token, String pin, String cemAuthToken) {
        // Stays true unless an exception escapes the steps below.
        boolean postEnroll = true;
        try {
            // Logging is reset first so that everything logged after account creation follows the
            // new state.
            Logger.resetLoggingAfterAccountCreation();
            // Leftover entries are removed before new work is queued, so an earlier result is not
            // read as the outcome of this enrollment.
            if (!KernelService.enrollPendingQueue.isEmpty()) {
                KernelService.enrollPendingQueue.clear();
                m_logger
                        .d("postEnroll: Cleared enrollmentPendingQueue before blocking for cert arrival.");
            }
            Intent kernelIntent = new Intent(context, KernelService.class);
            m_logger.d("postEnroll: Going to start kernel service!");

            String serverMode = WorkUtils.getServerMode(context);
            m_logger.i("postEnroll: serverMode=" + serverMode);

            // Every mode except exactly "MAM", including a null mode, marks the device as MDM
            // enrolled.
            if(!"MAM".equals(serverMode)) {
	            WorkUtils.setMDMEnrolled(context, true);
            }

            // Store the rooted status we're reporting for external consumers
            WorkUtils.setRooted(context, Util.isRooted(context));

            // Store the device id
            WorkUtils.setDeviceId(context, Util.getUniqueId(context));

            // Store the terms and conditions acceptance status as true.
            EnrollUtil.setTANDCAcceptanceStatus(true, context);

            // Credentials travel to KernelService as extras. The "tag" value "postEnroll"
            // separates this request from the "deviceCertInstall" one in installZdmCert.
            kernelIntent.putExtra("pass", pass);
            kernelIntent.putExtra("token", token);
            kernelIntent.putExtra("pin", pin);
            kernelIntent.putExtra("cemAuthToken", cemAuthToken);
            kernelIntent.putExtra("up", true);
            kernelIntent.putExtra("tag", "postEnroll");
            // The work is queued, not run inline, and this method does not wait for it. MDM
            // completion and MAM account creation start right after.
            KernelService.enqueueWork(context, kernelIntent);

            onMDMComplete(context);

            m_logger.i("postEnroll: Adding MAM account...");
            doMAMAccountCreation(context, username, pass);
        } catch (IllegalStateException ise) {
            m_logger.e("postEnroll: Enrollment failed: ", ise);
            postEnroll = false;
        } catch (Exception t) {
            postEnroll = false;
        }

        return postEnroll;
    }

    @Override
    public AuthResultMessage installZdmCert(Context context, ZdmParameters parms) throws InterruptedException {
        m_logger.i("Requesting device certificate for regular enrollment");
        // When blocking, the caller's thread waits for the certificate result at the end of this
        // method.
        boolean blockQueue = parms.isBlocking();
        m_logger.d("device cert requested in blocking way ? " + blockQueue);
        Intent kernelIntent = new Intent(context, KernelService.class);
        WorkUtils.setRooted(context, Util.isRooted(context));
        WorkUtils.setDeviceId(context, Util.getUniqueId(context));
        // The status queue is emptied before queuing the request, so the poll below can only
        // return a result posted after this point.
        if (!KernelService.enrollPendingQueueWithStatus.isEmpty()) {
            KernelService.enrollPendingQueueWithStatus.clear();
        }
        kernelIntent.putExtra("pass", parms.getPass());
        kernelIntent.putExtra("token", parms.getToken());
        kernelIntent.putExtra("cemAuthToken", parms.getCemAuthToken());
        kernelIntent.putExtra("pin", parms.getPin());
        kernelIntent.putExtra("up", true);
        // "forAuth" is set here and not in postEnroll. It marks the request as part of
        // authentication.
        kernelIntent.putExtra("forAuth", true);
        kernelIntent.putExtra("tag", "deviceCertInstall");
        KernelService.enqueueWork(context, kernelIntent);

        // In blocking mode the call waits up to 120 seconds. It returns null on timeout, and also
        // returns null at once when not blocking. An interrupt while waiting propagates as
        // InterruptedException.
        return blockQueue ? KernelService.enrollPendingQueueWithStatus.poll(120, TimeUnit.SECONDS) : null;
    }

    /**
     * The current activity is finished right after the enrollment screen starts, so back
     * navigation does not return to it.
     */
    public void startMDMEnrollmentAndFinishFTU(Activity activity,
            AutoDiscoveryResult autoDiscoveryResult, UserInputData userInputData) {
        Intent intent = getMDMEnrollActivityIntent(activity, autoDiscoveryResult,
                userInputData);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Besides building the intent, this stores a UPN username and updates file-location
     * preferences, so calling it has side effects even if the intent is never started. getUrl must
     * be non-null for toExternalForm.
     */
    public Intent getMDMEnrollActivityIntent(Context context,
                                             AutoDiscoveryResult autoDiscoveryResult, UserInputData userInputData) {
        // in case of ZDM server redirect to MdmEnroll activity
        String userName = userInputData.getServerUrlOrEmailAddress();
        Intent intent = new Intent(context, MDMEnrollActivity.class);
        // "enroll" is set to true here. authenticateUser later sets it to false on the activity's
        // intent once a task has been created.
        intent.putExtra("userInputAddress", autoDiscoveryResult.getUrl().toExternalForm());
        intent.putExtra("zero_touch_input_data", userInputData);
        intent.putExtra("enroll", true);
        // Store username in vault
        if (autoDiscoveryResult.getServerInfo() != null
                && autoDiscoveryResult.getServerInfo().getDomainType() == ServerInfo.DomainType.UPN
                && Patterns.EMAIL_ADDRESS.matcher(userName).matches()) {
            // Only an e-mail-shaped input from a UPN-domain server is saved. It is written both to
            // the secret vault and, with a true flag, to the direct-boot shared preferences.
            GenericSecretVault.setStringValue(context, "username", userName);
            com.pelvaro.work.common.androidkeystore.crypto.Utils.putString(
                    com.pelvaro.work.common.androidkeystore.crypto.Utils.getDirectbootSharedPref(),
                    "username", userName, true);
        }
        // Set the file locations preferences based on autodiscovery
        updateFileConfigPreferences(context, autoDiscoveryResult);
        return intent;
    }

    @Override
    public boolean logout(Context context) {
        // Logout does nothing here and reports false.
        return false;
    }

    /**
     * Turns AddAccountTask results into UI changes. Each outcome first dismisses the progress
     * sink, except the offline-password case when the activity is already finishing.
     */
    protected class AddAccountTaskManager implements AddAccountTask.AddAccountTaskCallback {

        private final AsyncTaskEventSinks.UIEventSink uiCallback;
        private final UICallbackActivity context;
        private final ActivityInteraction interaction;

        AddAccountTaskManager(AsyncTaskEventSinks.UIEventSink uiCallback, UICallbackActivity context,
                              ActivityInteraction interaction) {
            this.uiCallback = uiCallback;
            this.context = context;
            this.interaction = interaction;
        }

        @Override
        public void onAccountCreationSucceeded(Intent in) {
            m_logger.d("account creation succeeded");
            uiCallback.dismiss();
            // The clear-task flags make the started screen the only activity in its task, so back
            // does not return to setup.
            in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(in);
            context.finish();
        }

        @Override
        public void onAccountCreationFailed(com.pelvaro.work.Result result) {
            m_logger.d("account creation failed");
            // The shared activity lock is returned and the account removed before any error is
            // displayed.
            TellelinHelper.returnSharedActivityLock();
            uiCallback.dismiss();
            interaction.deleteAccount("Account creation Failed");
            // Errors are shown only while the activity is alive. StatusIOException maps to the
            // network message, and every other status maps to incorrect credentials.
            if(!context.isFinishing()) {
                if(result.asyncTaskResult == AsyncTaskStatus.StatusIOException) {
                    interaction.displayError(context
                            .getString(R.string.network_access_error));
                    m_logger.i("No access to company network msg displayed : account creation failed");
                }
                else {
                    interaction.displayError(context
                            .getString(R.string.incorrect_credentials));
                    m_logger.i("Incorrect credentials msg displayed  : account creation failed");
                }
            }
        }

        @Override
        public void onAccountCreationCancelled() {
            uiCallback.dismiss();
        }

        @Override
        public void onAccountCreationOfflinePasswordRequired(PreAccountCreationData preAccountCreationData) {

            // If the activity is already finishing, the request is dropped and even the progress
            // sink stays undismissed.
            if (!context.isFinishing()) {
                uiCallback.dismiss();
                OfflinePasswordCreationActivity.startActivity(context, preAccountCreationData);
                // Finish old activity
                context.finish();
            }

        }
    }

    /**
     * Handles the answer to the optional-enrollment dialog. Declining falls back to a MAM account
     * at mamServerAddress, and accepting opens the enrollment screen.
     */
    protected class MDMEnrollmentChoice implements CustomDialog.CustomDialogListener {

        private final ActivityInteraction interaction;
        private final UICallbackActivity context;
        private final AutoDiscoveryResult result;
        private final UserInputData userInputData;
        private final String mamServerAddress;

        public MDMEnrollmentChoice(ActivityInteraction interaction, UICallbackActivity context,
                                   AutoDiscoveryResult autoDiscoveryResult, UserInputData userInputData,
                                   String mamServerAddress) {
            this.interaction = interaction;
            this.context = context;
            this.result = autoDiscoveryResult;
            this.userInputData = userInputData;
            this.mamServerAddress = mamServerAddress;
        }

        @Override
        public void onClick(DialogInterface dialog, int button) {
            // hide the server field while the choice is handled
            interaction.toggleServerField(false);
            // The spinner is tied to the progress views and the next button, and it is started
            // before the button is examined.
            AsyncTaskEventHandlerWithoutProgressDialog handler = new AsyncTaskEventHandlerWithoutProgressDialog(
                    R.id.spinner_progress_text, context, R.id.spinner_progress_view, R.id.next);
            // The cancel callback does nothing, so a cancel only affects what the handler itself
            // does.
            handler.onAysncTaskPreExecute(this, new AsyncTaskEventSinks.AsyncTaskCancelCallback() {
                @Override
                public void onCancelled() {
                    // Handle cancel here
                }
            }, true /*isDiscovery*/);
            // Only the negative and positive buttons are handled. Any other button value leaves
            // the spinner running and does nothing more.
            switch (button) {
                case DialogInterface.BUTTON_NEGATIVE:
                    // don't enroll in mdm, but proceed to service
                    dialog.cancel();
                    // Declining in multi-mode when MAM is not required cannot continue, so an
                    // alert offers a retry instead of creating an account.
                    if(multiModeClient.isMultiMode(context) && !WorkUtils.isCitrixMAMRequired(context)) {
                        Utils.displayAlert(context,
                                context.getString(R.string.ep_mam_not_configured), R.string.retry,
                                new CustomDialog.CustomDialogListener() {
                                    @Override
                                    public void onDialogCanceled() {

                                    }
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Retry starts a background log-off. Any button then
                                        // restarts from the launcher in a cleared task, without
                                        // waiting for the log-off.
                                        if(which == DialogInterface.BUTTON_POSITIVE) {
                                            (new LogOffOnRetry()).execute();
                                        }
                                        // Restart from the launcher activity.
                                        Intent intent = new Intent(context, LauncherActivity.class);
                                        intent.addFlags(
                                                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        context.startActivity(intent);
                                    }
                                });
                    } else {
                        // Credential choice: a UPN e-mail input supplies only the username.
                        // Otherwise, when the workspace is not enabled, the typed username and
                        // password are used. In all other cases both stay null.
                        String username = null;
                        String password = null;
                        if (result.getServerInfo() != null
                                && result.getServerInfo().getDomainType() == ServerInfo.DomainType.UPN
                                && Patterns.EMAIL_ADDRESS.matcher(userInputData.getServerUrlOrEmailAddress()).matches()) {
                            username = userInputData.getServerUrlOrEmailAddress();
                        } else if (!WorkUtils.isWorkspaceEnabled(context)) {
                            username = userInputData.getUsername();
                            password = userInputData.getPassword();
                        }
                        AnalyticsHelper.sendCustomEvent(
                                "Enrollment",
                                "MDMChoice", "No");
                        // The legacy mode is recorded before the task starts, and it stays set
                        // even when the start below throws.
                        WorkUtils.setServerMode(context, "LEGACY_MAM");
                        try{
                            // Any exception from starting the task is treated as an unusable
                            // server address and reported in an alert.
                            startFTUAddAccountTask(context, context, mamServerAddress, username, password, ServerType.MAM_TYPE);
                        }
                        catch(Exception e) {
                            // Invalid server url
                            Utils.displayAlertInAgent(context,
                                    context.getString(R.string.mamServerAddressNotFound));
                        }
                    }
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    dialog.cancel();
                    WorkUtils.printInstrumentationPerfData("X1PerfInstruFTU03");
                    AnalyticsHelper.sendCustomEvent("Enrollment", "MDMChoice", "Yes");
                    // In multi-mode the mode becomes "MDM", or "ENT" when MAM is required. Outside
                    // multi-mode the stored mode is left unchanged before enrollment starts.
                    if (multiModeClient.shouldEnrollMultiMode()) {
                        if(!WorkUtils.isCitrixMAMRequired(context)) {
                            WorkUtils.setServerMode(context, "MDM");
                        }
                        else {
                            WorkUtils.setServerMode(context, "ENT");
                        }
                    }
                    // start mdm enroll
                    startMDMEnrollmentAndFinishFTU(context, result, userInputData);
                    break;
            }
        }

        @Override
        public void onDialogCanceled() {
        }

        /*
         * Logs off in the background so that the user can try authentication again.
         */
        protected class LogOffOnRetry extends AsyncTask<Void, Void, Void> {

            @Override
            protected Void doInBackground(Void... params) {

                // The log-off runs on a background thread so the click handler can return and
                // restart the launcher at once.
                AuthManagerSingleton.get().logOff();
                return null;
            }
        }
    }
}
