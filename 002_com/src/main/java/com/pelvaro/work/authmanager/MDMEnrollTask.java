/*
 * Runs one device-management enrollment attempt off the UI thread and turns its outcome into an
 * EnrollmentTaskResult. doInBackground authenticates, checks terms and conditions, and may find
 * and verify a multi-mode enrollment profile, recording the outcome in a string map under keys
 * such as "state", "errorCode", "EP_ERROR_CODE" and "ENFORCE_WS_APP". onPostExecute reads that
 * result on the main thread and takes one branch: enforce the workspace app, show a deprecation
 * dialog, run multi-mode provisioning, or run legacy provisioning. The activity is held weakly and
 * may be replaced by the authentication controller activity after authentication, so later UI
 * calls go to whichever one is current.
 */
package com.pelvaro.work.authmanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvaro.work.UICallbackActivity;
import com.pelvaro.work.activities.AuthControllerUIActivity;
import com.pelvaro.work.authcontroller.MixedModeAuthRequirementsFulfiller;
import com.pelvaro.work.authcontroller.UiAuthRequirementsFulfiller;
import com.pelvaro.work.authmanager.terms.RequiredTermsAndConditions;
import com.pelvaro.work.authmanager.terms.TermsAndConditions;
import com.pelvaro.work.authmanager.terms.TermsAndConditionsClient;
import com.pelvaro.work.certificatehandling.exceptions.CertificateMismatchException;
import com.pelvaro.work.common.activities.LauncherActivity;
import com.pelvaro.work.common.discover.multimode.EnrollmentProfileVerification;
import com.pelvaro.work.common.discover.multimode.MultiModeClient;
import com.pelvaro.work.common.discover.multimode.MultiModeProvider;
import com.pelvaro.work.common.discover.multimode.authentication.enrollment.AuthenticateResult;
import com.pelvaro.work.common.discover.multimode.profile.EnrollmentProfileResult;
import com.pelvaro.work.common.discover.multimode.utils.MultiModeUtils;
import com.pelvaro.work.common.discover.multimode.utils.ProvisionInfo;
import com.pelvaro.work.common.discover.multimode.utils.Result;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.UserInputData;
import com.tellelin.communication.ServletDef;
import com.tellelin.communication.httpmdm.HttpMdmAvailability;
import com.tellelin.enroll.activities.EnforceCwaDialog;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

/**
 * Takes TaskParams, reports no progress, and hands an EnrollmentTaskResult to onPostExecute; all
 * collaborators come from the MultiModeProvider once, in the constructor.
 */
public class MDMEnrollTask extends AsyncTask<MDMEnrollTask.TaskParams, Void, EnrollmentTaskResult> {

    /**
     * Token type codes. INVALID is forced by TaskParams whenever the token is empty; the others
     * are passed unchanged to findMultiModeEnrollmentProfile.
     */
    public static final int ENROLL_TOKEN_TYPE_INVALID = -1;
    public static final int ENROLL_TOKEN_TYPE_IDP = 1;
    public static final int ENROLL_TOKEN_TYPE_ATHENA = 2;
    public static final int ENROLL_TOKEN_TYPE_SSO = 3;

    private static final Logger logger = Logger.getLogger(MDMEnrollTask.class);
    private final ServletDef sd;
    private final Map<String, String> silentEnrollmentMap;
    private final MDMEnrollmentCallback mCallback;
    private final UserInputData userInputData;
    private final Bundle configBundle;
    /**
     * Not final because updateWeakReference may point it at the authentication controller
     * activity; get() returns null once the referenced activity has been collected.
     */
    private WeakReference<UICallbackActivity> weakReference;
    private final DeviceAdminDeprecationClient deviceAdminDeprecationClientImpl;
    private final AuthenticationClient authenticationClientImpl;
    private final TermsAndConditionsClient termsAndConditionsClientImpl;
    private final MultiModeClient multiModeClient;
    private final MultiModeUtils multiModeUtils;
    private final ProvisionClient provisionClient;
    private final EnrollmentProfileVerification enrollmentProfileVerifier;

    public MDMEnrollTask(ServletDef sd,
                         Map<String, String> silentEnrollmentMap,
                         Bundle configBundle,
                         UICallbackActivity activity,
                         MDMEnrollmentCallback callback,
                         UserInputData userInputData,
                         MultiModeProvider multiModeProvider) {
        this.sd = sd;
        // Held weakly so the running task does not keep the launching activity alive.
        weakReference = new WeakReference<>(activity);
        this.silentEnrollmentMap = silentEnrollmentMap;
        this.mCallback = callback;
        this.userInputData = userInputData;
        this.configBundle = configBundle;
        this.deviceAdminDeprecationClientImpl = multiModeProvider.getDeviceAdminDeprecationClient();
        this.authenticationClientImpl = multiModeProvider.getAuthenticationClient();
        this.termsAndConditionsClientImpl = multiModeProvider.getTermsAndConditionsClient();
        this.multiModeClient = multiModeProvider.getClient();
        this.multiModeUtils = multiModeProvider.getUtils();
        this.provisionClient = multiModeProvider.getProvisionClient();
        this.enrollmentProfileVerifier = multiModeProvider.getEnrollmentProfileVerifier();
    }

    @Override
    protected EnrollmentTaskResult doInBackground(MDMEnrollTask.TaskParams... taskParams) {
        logger.d("MDMEnrollTask begin here!!!!!!");
        // Endpoint availability is refreshed before authentication so the calls below use the
        // current enrollment endpoints.
        new HttpMdmAvailability(getContext()).updateEndPointAvailabilityForEnrollment();

        // Only the first TaskParams is read; executing with no arguments throws
        // ArrayIndexOutOfBoundsException.
        TaskParams params = taskParams[0];
        // The deprecation flag is captured once, and every result returned below carries it so
        // onPostExecute can decide on the deprecation dialog.
        TaskContext context = new TaskContext(deviceAdminDeprecationClientImpl.isDaDeprecatedFlagOn());

        Result<AuthenticateResult> authenticateResult = authenticationClientImpl.authenticate(
                params, getContext(), sd, userInputData, silentEnrollmentMap);

        // The map holds only "errorCode", set to the ordinal of StatusMDMAuthGenericError;
        // proceedWithEnrollment later turns that ordinal back into the enum with values()[n].
        if (!authenticateResult.isSuccess()) {
            logger.d("MDMEnrollTask canceled!!!!!!", authenticateResult.getFailure());
            return new EnrollmentTaskResult.Builder()
                    .withDaDeprecated(context.isDaDeprecated())
                    .withResult(Collections.singletonMap("errorCode", String.valueOf(AsyncTaskStatus.StatusMDMAuthGenericError.ordinal())))
                    .build();
        }

        Map<String, String> result = authenticateResult.getSuccessData().getMap();

        // A response judged invalid is returned as is, so its own "state" or "errorCode" entries
        // drive onPostExecute.
        if (authenticationClientImpl.isInvalidResult(result, getContext())) {
            return new EnrollmentTaskResult
                    .Builder()
                    .withDaDeprecated(context.isDaDeprecated())
                    .withResult(result)
                    .build();
        }

        // This builder gathers the success path; multi-mode, terms and profile fields are added
        // only by the branches below.
        EnrollmentTaskResult.Builder builder = new EnrollmentTaskResult.Builder()
                .withDaDeprecated(context.isDaDeprecated())
                .withWorkspaceEnabled(multiModeUtils.isWorkspaceEnabled(getContext()));
        Result<TermsAndConditions> termsResult = termsAndConditionsClientImpl
                .termsAndConditions(result, getContext(), context, configBundle);
        if (termsResult.isSuccess()) {
            boolean isRevisionRequired = termsResult.getSuccessData().isRevisionRequired();
            if (isRevisionRequired) {
                RequiredTermsAndConditions requiredTermsAndConditions = (RequiredTermsAndConditions) termsResult.getSuccessData();
                // In legacy mode the traditional terms screen takes over and the activity is
                // finished; the result has no map, so proceedWithEnrollment later finds nothing to
                // act on.
                if (!multiModeClient.shouldEnrollMultiMode()) {
                    logger.i("doInBackground: Legacy T&C");
                    termsAndConditionsClientImpl.startTermsAndConditionsTraditional(
                            getContext(), requiredTermsAndConditions, result, configBundle);
                    getContext().finish();
                    return new EnrollmentTaskResult.Builder()
                            .withDaDeprecated(context.isDaDeprecated())
                            .build();
                } else {
                    logger.i("doInBackground: MultiMode T&C");
                    // In multi-mode the terms are kept and shown later in
                    // proceedWithMultiModeEnrollment, once the enrollment mode is known.
                    builder.withTermsAndConditions(requiredTermsAndConditions);
                }
            } else {
                logger.i("doInBackground: No terms revision required.");
            }

            if (multiModeUtils.shouldEnrollMultiMode()) {
                logger.i("doInBackground: finding EP.");
                Result<EnrollmentProfileResult> enrollmentProfileResult = multiModeClient
                        .findMultiModeEnrollmentProfile(getContext().getApplicationContext(),
                                params.invitationData,
                                result,
                                sd != null ? sd.getServer() : null,
                                params.tokenType);
                if (enrollmentProfileResult.isSuccess()) {
                    // The verification status ordinal is stored under "EP_ERROR_CODE" even on
                    // SUCCESS; a failure adds "state" = "MDMfail", so proceedWithEnrollment
                    // reports it through the EP_ERROR_CODE branch unless the map also holds an
                    // "errorCode".
                    EnrollmentProfileVerification.Status verifyStatus = enrollmentProfileVerifier.verify();
                    result.put("EP_ERROR_CODE", Integer.toString(verifyStatus.ordinal()));
                    if (verifyStatus != EnrollmentProfileVerification.Status.SUCCESS) {
                        result.put("state", "MDMfail");
                        return new EnrollmentTaskResult
                                .Builder()
                                .withDaDeprecated(context.isDaDeprecated())
                                .withResult(result)
                                .build();
                    }
                    EnrollmentProfileResult epResult = enrollmentProfileResult.getSuccessData();
                    // Consent is asked only when the profile requests it and no token was given;
                    // with token "abc" the consent step is skipped.
                    builder = builder.withMultiModeEnabled(true)
                            .withMode(Objects.requireNonNull(epResult, "This can't be null if isSuccess!").getMode())
                            .withAskUserForEnrollment(epResult.isAskForEnrollment() && TextUtils.isEmpty(params.token))
                            .withIsInvite(epResult.isInvitation());
                } else {
                    // The failure is kept on the result rather than in the map; onPostExecute
                    // reports it as COULD_NOT_OBTAIN_EP.
                    builder = builder.withMultiModeEnabled(true)
                            .withEnrolmentProfileFailure(enrollmentProfileResult.getFailure());
                    logger.w("doInBackground: ", enrollmentProfileResult.getFailure());
                }
                // Stored as the strings "true" or "false"; onPostExecute checks "true" before any
                // other branch, so enforcement overrides provisioning.
                if (EnforceCwaDialog.shouldEnforceWorkspaceAppUsage(getContext())) {
                    result.put("ENFORCE_WS_APP", "true");
                } else {
                    result.put("ENFORCE_WS_APP", "false");
                }
            } else {
                logger.i("doInBackground: Ignoring EP.");
            }

            // Done before returning so the UI work in onPostExecute targets the authentication
            // controller if it is still open.
            updateWeakReference(authenticateResult);
            builder = builder.withResult(result)
                    .withIsCemAuthTokenServer(multiModeUtils.isCemAuthServer(getContext()));
            return builder.build();
        }

        // The map gets both "state" = "MDMfail" and an "errorCode"; proceedWithEnrollment checks
        // "errorCode" before "EP_ERROR_CODE", so this surfaces as an SSL certificate mismatch.
        if (termsResult.getFailure() instanceof CertificateMismatchException) {
            logger.i("doInBackground: Terms resulted in Certificate mismatch." + termsResult.getFailure());
            result.put("state", "MDMfail");
            result.put("errorCode", Integer.toString(AsyncTaskStatus.StatusSSLCertificateMismatchError.ordinal()));
            return new EnrollmentTaskResult.Builder()
                    .withDaDeprecated(context.isDaDeprecated())
                    .withResult(result)
                    .build();
        }

        // Any other terms failure returns no map, so nothing is provisioned or reported afterwards
        // unless the deprecation dialog applies.
        logger.i("doInBackground: Terms failed " + termsResult.getFailure());
        return new EnrollmentTaskResult.Builder()
                .withDaDeprecated(context.isDaDeprecated())
                .build();

    }

    /**
     * Returns the launching activity or, after updateWeakReference, the authentication controller;
     * it may be null if that activity was collected.
     */
    private UICallbackActivity getContext() {
        return weakReference.get();
    }

    /**
     * The reference is replaced only for a UI-based fulfiller whose controller exists and is not
     * finishing; otherwise the original activity stays.
     */
    private void updateWeakReference(Result<AuthenticateResult> success) {
        MixedModeAuthRequirementsFulfiller fulfillEr = success.getSuccessData().getFulfillEr();
        if (fulfillEr instanceof UiAuthRequirementsFulfiller) {
            AuthControllerUIActivity authcontroller = ((UiAuthRequirementsFulfiller) fulfillEr).getAuthcontroller();
            if (authcontroller != null && !authcontroller.isFinishing()) {
                logger.d("doInBackground: Replacing weakReference.");
                weakReference = new WeakReference<>(authcontroller);
            }
        }
    }

    @Override
    protected void onPostExecute(EnrollmentTaskResult taskResult) {
        // The branches are checked in order: workspace-app enforcement, then device-admin
        // deprecation, then multi-mode, then legacy.
        logger.d("onPostExecute() called with: taskResult = [" + taskResult + "]");
        if ((taskResult.getResult() != null) && (taskResult.getResult().get("ENFORCE_WS_APP") != null) && (taskResult.getResult().get("ENFORCE_WS_APP").equals("true"))) {
            this.mCallback.onEnforceWsApp();
        } else if (deviceAdminDeprecationClientImpl
                .shouldShowDeviceAdminDeprecated(taskResult.isDaDeprecated(), taskResult.getMode(), taskResult.isWorkspaceEnabled())) {
            logger.d("DA enrollment is deprecated. User is led back to the FTU screen.");
            // Dismissing the dialog restarts LauncherActivity in a cleared task, returning the
            // user to the start screen.
            multiModeUtils.showErrorDialogForDADeprecation(getContext(), ignored -> {
                Intent intent = new Intent(getContext(), LauncherActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                getContext().startActivity(intent);
            });
        } else if (taskResult.isMultiModeEnabled()) {
            logger.d("onPostExecute: Multi-mode enabled.");
            if (taskResult.getEnrollmentProfileFailure() != null) {
                logger.e("onPostExecute", taskResult.getEnrollmentProfileFailure());
                mCallback.onEnrollmentProfileVerificationFailed(EnrollmentProfileVerification.Status.COULD_NOT_OBTAIN_EP);
            } else {
                if (taskResult.isAskUserForEnrollment()) {
                    logger.d("onPostExecute: Asking for user consent.");
                    // The enrollment type the user picks is passed on and combined with the
                    // profile mode.
                    multiModeUtils.askUserForEnrollment(getContext(),
                            enrollmentType -> proceedWithMultiModeEnrollment(getContext(), taskResult, enrollmentType));
                } else {
                    logger.d("onPostExecute: No user consent required.");
                    // Passing 0 leaves the profile mode unchanged in the bitwise OR.
                    proceedWithMultiModeEnrollment(getContext(), taskResult, 0);
                }
            }
        } else {
            logger.d("Legacy enrollment.");
            // Legacy provisioning gets the raw result map and runs only if the map reports
            // "MDMsuccess".
            proceedWithEnrollment(taskResult.getResult(), (params) -> provisionClient.provisionLegacy(getContext(), params, configBundle));
        }
    }

    private void proceedWithMultiModeEnrollment(Context activity, EnrollmentTaskResult taskResult, int enrollmentType) {
        logger.d("proceedWithMultiModeEnrollment() called.");
        proceedWithEnrollment(taskResult.getResult(), params -> {
            // The user's choice is merged bitwise into the profile mode; for instance 0b0100 |
            // 0b0001 gives 0b0101, and 0 keeps the profile mode.
            int mode = taskResult.getMode() | enrollmentType;
            ProvisionInfo provisionInfo = new ProvisionInfo.Builder()
                    .withEnrollmentMap(taskResult.getResult())
                    .withMode(mode)
                    .withConfigBundle(configBundle)
                    .build();
            // An invitation that resolves to Android Enterprise on a server without a CEM auth
            // token leads to an error dialog and then back to LauncherActivity.
            if (!taskResult.isCemAuthServer() && taskResult.isInvite() && provisionInfo.isAndroidEnterprise()) {
                multiModeUtils.showErrorDialog(
                        activity,
                        ignored -> {
                            Intent intent = new Intent(activity, LauncherActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            activity.startActivity(intent);
                        });
            } else if (!provisionInfo.isAndroidEnterprise()
                    && taskResult.getTermsAndConditions() != null) {
                logger.d("proceedWithMultiModeEnrollment: Terms & Conditions");
                termsAndConditionsClientImpl.startTermsAndConditionsMultiMode(
                        weakReference.get(), taskResult.getTermsAndConditions(), provisionInfo, configBundle);
                getContext().finish();
            } else {
                logger.d("proceedWithMultiModeEnrollment: provisionMultiMode");
                // The cast requires the activity passed in to be an Activity; getContext()
                // supplies a UICallbackActivity.
                provisionClient.provisionMultiMode((Activity) activity, provisionInfo);
            }
        });
    }

    /**
     * Runs the provisioning step only when "state" is exactly "MDMsuccess"; otherwise it reports
     * "errorCode" before "EP_ERROR_CODE", and a null map or one with neither key does nothing.
     */
    private void proceedWithEnrollment(
            Map<String, String> result,
            ProvisioningFunction<Map<String, String>> provisioningFunction) {
        logger.d("proceedWithEnrollment() called.");
        if (result != null && result.containsKey("state") && "MDMsuccess".equals(result.get("state"))) {
            logger.d("onPostExecute() success");
            logger.d1("Do we have IDP Config?" + configBundle.containsKey("idpConfiguration"));
            provisioningFunction.invoke(result);
        } else if (result != null && result.containsKey("errorCode")) {
            logger.d("onPostExecute() failure");
            int statusCode = Integer.parseInt(Objects.requireNonNull(result.get("errorCode")));
            // The stored value is an enum ordinal; a value that is not a number throws
            // NumberFormatException, and an out-of-range ordinal throws
            // ArrayIndexOutOfBoundsException.
            AsyncTaskStatus errorStatus = AsyncTaskStatus.values()[statusCode];
            mCallback.onEnrollmentFailed(errorStatus);
        } else if (result != null && result.containsKey("EP_ERROR_CODE")) {
            int statusCode = Integer.parseInt(Objects.requireNonNull(result.get("EP_ERROR_CODE")));
            // Decoded the same way as "errorCode", from the ordinal written in doInBackground.
            EnrollmentProfileVerification.Status errorStatus = EnrollmentProfileVerification.Status.values()[statusCode];
            mCallback.onEnrollmentProfileVerificationFailed(errorStatus);
        }
    }

    /**
     * Deferred provisioning step, invoked by proceedWithEnrollment only on success, with the
     * result map.
     */
    private interface ProvisioningFunction<T> {
        void invoke(T enrollmentMap);
    }

    /**
     * Receives the outcomes that onPostExecute does not handle itself: failures and workspace-app
     * enforcement.
     */
    public interface MDMEnrollmentCallback {
        void onEnrollmentFailed(AsyncTaskStatus errorStatus);

        void onEnforceWsApp();

        void onEnrollmentProfileVerificationFailed(EnrollmentProfileVerification.Status status);
    }

    public static class TaskParams {
        final String invitationData;
        final String token;
        final int tokenType;

        public TaskParams(String invitationData, String token, int tokenType) {
            this.invitationData = invitationData;
            this.token = token;
            // An empty or null token forces ENROLL_TOKEN_TYPE_INVALID whatever type was given;
            // ("inv", "", 3) stores -1.
            if (TextUtils.isEmpty(this.token)) {
                this.tokenType = ENROLL_TOKEN_TYPE_INVALID;
            } else {
                this.tokenType = tokenType;
            }
        }
    }
}
