/*
 * Reads stored enrollment settings and turns them into ProvisionInfo bit flags, and back into the
 * older legacy mode names. It also decides whether multi-mode enrollment applies and shows the
 * enrollment and error dialogs. The work utils provider backs most reads, while the MDM
 * shared-pref provider supplies the PIN and password enrollment settings. Dialog results reach
 * callers only through the OnDialogResultListener or the CustomDialogListener they pass in.
 */
package com.pelvaro.work.common.discover.multimode.utils;

import android.content.Context;
import android.content.DialogInterface;

import com.pelvaro.work.EMM.EMMProviderFactory;
import com.pelvaro.work.authcontroller.AuthManagerSingleton;
import com.pelvaro.work.common.discover.multimode.OnDialogResultListener;
import com.pelvaro.work.common.discover.multimode.data.local.MdmSharedPrefUtilsProvider;
import com.pelvaro.work.common.discover.multimode.data.local.WorkUtilsProvider;
import com.pelvaro.work.customviews.CustomDialog;
import com.pelvaro.work.log.Logger;
import com.tellelin.R;
import com.tellelin.android.util.Utils;
import com.tellelin.communication.KernelService;
import com.tellelin.monitor.Monitor;

import java.net.MalformedURLException;
import java.net.URL;

public class MultiModeUtils {

    static final String TYPE_LEGACY = "LEGACY";
    private static final String TYPE_NONE = "NONE";

    private final WorkUtilsProvider workUtilsProvider;
    private final MdmSharedPrefUtilsProvider mdmSharedPrefUtilsProvider;
    private final Logger logger;

    public MultiModeUtils(WorkUtilsProvider workUtilsProvider, MdmSharedPrefUtilsProvider mdmSharedPrefUtilsProvider, Logger logger) {
        this.workUtilsProvider = workUtilsProvider;
        this.mdmSharedPrefUtilsProvider = mdmSharedPrefUtilsProvider;
        this.logger = logger;
    }

    /**
     * Builds the mode from stored settings. A stored legacy flag replaces the stored enrollment
     * mode with "LEGACY" before decoding. The server mode can add DEVICE_MANAGEMENT afterwards.
     */
    public int getMode(Context context) {
        final String androidEnrollmentType = workUtilsProvider.getEnrollmentMode(context);
        final boolean isMdmEnroll = workUtilsProvider.isDeviceManagement(context);
        final boolean isDeviceManagementObligatory = workUtilsProvider.isDeviceManagementObligatory(context);
        final boolean isCitrixMAMRequired = workUtilsProvider.isCitrixMAMRequired(context);
        final String serverMode = workUtilsProvider.getServerMode(context);
        final boolean isEnterprise = "MDM".equals(serverMode) || "ENT".equals(serverMode);
        final boolean isLegacyMode = workUtilsProvider.isLegacyMode(context);

        logger.i(String.format("getMode: enrollmentMode=%s, deviceManagement=%b, deviceManagementObligatory=%b, isMamRequired=%b, isDeviceAdmin=%b",
                androidEnrollmentType, isMdmEnroll, isDeviceManagementObligatory, isCitrixMAMRequired, isLegacyMode));

        int mode = decipherEnrollmentMode(
                isLegacyMode ? new String[]{TYPE_LEGACY} : new String[]{androidEnrollmentType},
                isMdmEnroll, isDeviceManagementObligatory, isCitrixMAMRequired);

        // This OR runs after decoding, so a server mode of "MDM" or "ENT" sets DEVICE_MANAGEMENT
        // (32) even when decoding returned NONE. For example, enrollment mode "NONE" on an "ENT"
        // server gives 0 | 32 = 32.
        mode |= (isEnterprise ? ProvisionInfo.DEVICE_MANAGEMENT : 0);
        return mode;
    }

    /**
     * Starts from the three management booleans and adds one bit per known type. For example,
     * ["cope"] with management and obligatory true and MAM false gives 32 | 128 | 2 = 162.
     */
    int decipherEnrollmentMode(String[] enrollmentTypes, boolean isDeviceManagement,
                               boolean isDeviceManagementObligatory, boolean isMAMRequired) {
        // An empty array is logged as an error and returns NONE (0) without throwing, and the
        // boolean flags are not applied.
        if (enrollmentTypes.length == 0) {
            IllegalArgumentException e = new IllegalArgumentException("AndroidEnrollmentType length can't be 0!");
            logger.e("decipherEnrollmentMode: ", e);
            return 0;
        }
        int mode = ProvisionInfo.NONE;
        mode |= (isDeviceManagement ? ProvisionInfo.DEVICE_MANAGEMENT : 0);
        mode |= (isMAMRequired ? ProvisionInfo.CITRIX_MAM : 0);
        mode |= (isDeviceManagementObligatory ? ProvisionInfo.DEVICE_MANAGEMENT_OBLIGATORY : 0);

        for (String enrollmentType : enrollmentTypes) {
            switch (enrollmentType) {
                case "cosu":
                    mode |= ProvisionInfo.CORPORATE_OWN_DEDICATED;
                    break;
                case "cope":
                    mode |= ProvisionInfo.CORPORATE_OWN_PROFILE;
                    break;
                case "profileOwner":
                    mode |= ProvisionInfo.WORK_PROFILE;
                    break;
                case TYPE_LEGACY:
                    mode |= ProvisionInfo.LEGACY;
                    break;
                case "deviceOwner":
                    mode |= ProvisionInfo.FULLY_MANAGED;
                    break;
                case TYPE_NONE:
                    // NONE replaces the whole value, including any management, MAM or obligatory
                    // bits set above. The check below then ends the loop.
                    mode = ProvisionInfo.NONE;
                    break;
                // Unknown types are logged, not thrown, and add no bit, so decoding continues with
                // the remaining types.
                default:
                    IllegalArgumentException e = new IllegalArgumentException("Unknown enrollment type: " + enrollmentType);
                    logger.e("toMode failed: ", e);
                    break;
            }

            // Stops at the first point where nothing is set, either after NONE or when an unknown
            // first type meets all-false booleans. Later types in the array are then ignored.
            if (mode == ProvisionInfo.NONE)
                break;
        }
        return mode;
    }

    /**
     * Only modes with the LEGACY bit map to a name. ENT needs both DEVICE_MANAGEMENT and
     * CITRIX_MAM. For example, 56 gives "ENT", 40 gives "MDM", and 8 or 24 give "MAM".
     */
    public String toOlderLegacyMode(int mode) {

        if (test(mode, ProvisionInfo.LEGACY)) {
            if (test(mode, ProvisionInfo.DEVICE_MANAGEMENT | ProvisionInfo.CITRIX_MAM)) {
                return "ENT";
            } else if (test(mode, ProvisionInfo.DEVICE_MANAGEMENT)) {
                return "MDM";
            } else {
                return "MAM";
            }
        } else {
            // Non-legacy modes are logged as an error and return a string that matches none of the
            // three names.
            logger.e("Invalid mode: " + mode);
            return ":(";
        }
    }

    /**
     * The positive button reports DEVICE_MANAGEMENT (32), and any other button reports NONE (0).
     */
    public void askUserForEnrollment(Context context, final OnDialogResultListener<Integer> listener) {
        Utils.showCustomAlert(
                context,
                context.getResources().getString(R.string.mdmEnrollementTitle),
                context.getResources().getString(R.string.mdmEnrollementOptional),
                R.string.yesEnroll,
                -1,
                R.string.no,
                -1,
                new CustomDialog.CustomDialogListener() {
                    @Override
                    public void onClick(DialogInterface aDialog, int aClickedButtonID) {
                        int modeToEnroll = (aClickedButtonID == DialogInterface.BUTTON_POSITIVE ? ProvisionInfo.DEVICE_MANAGEMENT : ProvisionInfo.NONE);

                        listener.accept(modeToEnroll);
                    }

                    // Cancelling does not call the listener, so the caller gets no result in that
                    // case.
                    @Override
                    public void onDialogCanceled() {
                    }
                },
                false);
    }

    /**
     * Any click reports true. The dialog shows only a retry button.
     */
    public void showErrorDialog(Context context, final OnDialogResultListener<Boolean> listener) {
        Utils.showCustomAlert(
                context,
                context.getResources().getString(R.string.invitation_not_supported_in_ae),
                context.getResources().getString(R.string.ask_your_admin),
                R.string.retry,
                -1,
                -1,
                -1,
                new CustomDialog.CustomDialogListener() {
                    @Override
                    public void onClick(DialogInterface aDialog, int aClickedButtonID) {
                        listener.accept(true);
                    }

                    @Override
                    public void onDialogCanceled() {
                    }
                },
                false);
    }

    public void showErrorDialogForDADeprecation(Context context, final OnDialogResultListener<Boolean> listener) {
        Utils.showCustomAlert(
                context,
                context.getResources().getString(R.string.ep_err_da_deprecation),
                context.getResources().getString(R.string.contact_admin),
                R.string.retry,
                -1,
                -1,
                -1,
                new CustomDialog.CustomDialogListener() {
                    @Override
                    public void onClick(DialogInterface aDialog, int aClickedButtonID) {
                        // Logs off before the selective wipe, and only then reports true to the
                        // listener.
                        AuthManagerSingleton.get().logOff();
                        EMMProviderFactory.getEmmProvider(false).selectiveWipe(KernelService.shtp, context, false);
                        listener.accept(true);
                    }

                    @Override
                    public void onDialogCanceled() {
                    }
                },
                false);
    }

    /**
     * Shows the same deprecation message as above but hands clicks straight to the caller's
     * listener, so no log-off or wipe happens here.
     */
    public void showErrorDialogForDADeprecationOnUpdate(Context context, CustomDialog.CustomDialogListener listener) {
        Utils.showCustomAlert(
                context,
                context.getResources().getString(R.string.ep_err_da_deprecation),
                context.getResources().getString(R.string.contact_admin),
                R.string.retry,
                -1,
                -1,
                -1,
                listener,
                false);
    }

    /**
     * Reads every setting through the application context, not the given context.
     */
    public boolean isMultiMode(Context context) {
        Context workEnrollXtApplication = context.getApplicationContext();
        boolean multiModeEnabled = workUtilsProvider.isMultiModeEnabled(workEnrollXtApplication);

        boolean mobileWorkspaceExperienceEnabled = workUtilsProvider.isMobileWorkspaceExperienceV1Enabled(workEnrollXtApplication);
        boolean workspaceDisabled;
        if (mobileWorkspaceExperienceEnabled) {
            workspaceDisabled = !workUtilsProvider.isWorkspaceEnabled(workEnrollXtApplication);
        } else {
            // When the mobile workspace experience is off, this check also clears the stored auth
            // domain, so calling it has a side effect. Workspace then counts as disabled.
            workUtilsProvider.setAthenaAuthDomain(workEnrollXtApplication, null);
            workspaceDisabled = true;
        }

        boolean isFTUComplete = workUtilsProvider.isFtuComplete(workEnrollXtApplication);

        // Multi-mode needs the feature enabled, workspace disabled and first-time use not yet
        // complete. Any one failing gives false.
        boolean isMultiMode = multiModeEnabled && workspaceDisabled && !isFTUComplete;

        logger.i(String.format("isMultiMode: {multiModeEnabled=%b, mobileWorkspaceExperienceEnabled=%b, workspaceDisabled=%b, isFTUComplete=%b} == %b",
                multiModeEnabled, mobileWorkspaceExperienceEnabled, workspaceDisabled, isFTUComplete, isMultiMode));
        return isMultiMode;
    }

    public boolean isUsernamePin(Context context) {
        return mdmSharedPrefUtilsProvider.getSharedPrefWorkEnrollModePin(context);
    }

    public boolean isCemAuthServer(Context context) {
        return workUtilsProvider.isCemAuthServer(context);
    }

    /**
     * Two-factor means both the password and the PIN enrollment settings are set.
     */
    public boolean isTwoFactorAuth(Context context) {
        return mdmSharedPrefUtilsProvider.getSharedPrefWorkEnrollModePassword(context) && isUsernamePin(context);
    }

    public boolean isIdp(Context context) {
        return workUtilsProvider.isEnrollmentTypeIdp(context);
    }

    public URL buildUrl(String protocol, String host, int port, String file) throws MalformedURLException {
        return new URL(protocol, host, port, file);
    }

    public boolean isWorkspaceEnabled(Context context) {
        return workUtilsProvider.isWorkspaceEnabled(context);
    }

    /**
     * Uses the app-wide context from Monitor. The order of checks matters: a CEM auth server
     * returns true before the invitation and PIN checks can reject enrollment.
     */
    public boolean shouldEnrollMultiMode() {
        Context context = Monitor.getAppContext();
        if (!isMultiMode(context)) {
            logger.i("shouldEnrollMultiMode: False (Non MM Server)");
            return false;
        }

        if (isCemAuthServer(context)) {
            logger.i("shouldEnrollMultiMode: True (CemAuthToken)");
            return true;
        }

        if (isUnsupportedInvitationEnrollment(context)) {
            logger.i("shouldEnrollMultiMode: False (Unsupported Invitation)");
            return false;
        }

        if (isUnsupportedTwoFactorOrPin(context)) {
            logger.i("shouldEnrollMultiMode: False (Unsupported 2nFactor/PIN)");
            return false;
        }

        logger.i("shouldEnrollMultiMode: True");
        return true;
    }

    /**
     * Rejects only the combination of gateway client-certificate auth and non-empty invitation
     * data. Either one alone is accepted.
     */
    boolean isUnsupportedInvitationEnrollment(Context context) {
        boolean isClientCertAuth = workUtilsProvider.isAGClientCertEnabled(context);
        String invitationData = workUtilsProvider.getInvitationData(context);
        boolean isInvitationAuth = (null != invitationData) && !invitationData.isEmpty();
        return isClientCertAuth && isInvitationAuth;
    }

    boolean isUnsupportedTwoFactorOrPin(Context context) {
        return isUsernamePin(context);
    }

    /**
     * Only the exact value 2 is accepted.
     */
    public boolean isCemAuthTokenSupportedIdpTokenType(int type) {
        return (type == 2);
    }

    public boolean isEnrollmentProfileAvailable(Context context) {
        return workUtilsProvider.isEnrollmentProfileAvailable(context);
    }

    public boolean isNotMdmEnrolled(Context context) {
        return !workUtilsProvider.isMdmEnrolled(context);
    }

    /**
     * True only when every bit of flag is set in source, so a combined flag such as 48 needs both
     * 16 and 32.
     */
    private boolean test(int source, int flag) {
        return (source & flag) == flag;
    }
}
