/*
 * Chooses one of three enrollment paths from the device-management settings. When management is
 * both enabled and mandatory, or the app is device owner, it sets the server mode to "ENT" or
 * "MDM" and starts MDM enrollment right away. When management is only enabled, it shows a yes/no
 * dialog whose listener handles the choice. Otherwise it sets "LEGACY_MAM" and starts the
 * add-account task with the stored credentials.
 */
package com.pelvaro.work.enrollment;

import com.pelvaro.work.EMM.EMMUtil;
import com.pelvaro.work.ServerType;
import com.pelvaro.work.UICallbackActivity;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.discover.AutoDiscoveryResult;
import com.pelvaro.work.common.discover.multimode.MultiModeClient;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.UserInputData;
import com.tellelin.R;
import com.tellelin.android.util.Utils;

/**
 * Class that defines the enrollment flow for MultiMode.
 */
public class MultiModeEnrollment extends DefaultEnrollment {
    private static final Logger mmeLogger = Logger.getLogger(MultiModeEnrollment.class.getSimpleName());

    public MultiModeEnrollment(MultiModeClient _mmclient) {
        super(_mmclient);
    }

    @Override
    public boolean enroll(final ActivityInteraction activityInteraction, final UICallbackActivity ftuActivity,
                   final AutoDiscoveryResult discoveryResult, final UserInputData lastUserInfo,
                   final AsyncTaskEventSinks.UIEventSink uiEventSink, final boolean autoAdd) {

        // Used by the optional-MDM dialog listener and by the MAM task, but not by the mandatory
        // branch.
        String currentPolicyId = WorkUtils.getAppCURL(ftuActivity);
        final boolean isMdmEnabled = WorkUtils.isDeviceManagement(ftuActivity);
        boolean isMdmMandatory = WorkUtils.isDeviceManagementObligatory(ftuActivity);
        // Device-owner status forces the MDM path even when management is not enabled.
        if((isMdmEnabled && isMdmMandatory) || EMMUtil.isDeviceOwner(ftuActivity)) {
            //consider this as MDM-enrollment
            mmeLogger.d("enroll() - MDM Enrollment is required");
            // Picks "ENT" over "MDM" only when WorkUtils also reports that MAM is required.
            if(WorkUtils.isCitrixMAMRequired(ftuActivity)) {
                WorkUtils.setServerMode(ftuActivity, "ENT");
            } else {
                WorkUtils.setServerMode(ftuActivity, "MDM");
            }
            startMDMEnrollmentAndFinishFTU(ftuActivity, discoveryResult, lastUserInfo);
        } else if(isMdmEnabled) {
            // mdm optional case
            mmeLogger.d("enroll() - MDM Enrollment is optional, will ask user");
            // Enables the server field before asking, so it is ready if the user picks an option
            // that needs it.
            activityInteraction.toggleServerField(true);
            WorkUtils.printInstrumentationPerfData("X1PerfInstruFTU02");
            DefaultEnrollment.MDMEnrollmentChoice onClickListener = new DefaultEnrollment.MDMEnrollmentChoice(activityInteraction,
                    ftuActivity, discoveryResult, lastUserInfo, currentPolicyId);
            Utils.showCustomAlert(ftuActivity, ftuActivity.getResources().getString(R.string.mdmEnrollementTitle),
                    ftuActivity.getResources().getString(R.string.mdmEnrollementOptional), R.string.yesEnroll, -1, R.string.no, -1, onClickListener, true);
        } else {
            mmeLogger.d("enroll() - MAM enrollment started...");
            WorkUtils.setServerMode(ftuActivity, "LEGACY_MAM");
            // lastUserInfo must be non-null on this path, since the username and password are read
            // from it.
            startFTUAddAccountTask(ftuActivity, ftuActivity, currentPolicyId, lastUserInfo.getUsername(), lastUserInfo.getPassword(), ServerType.MAM_TYPE, uiEventSink);
            mmeLogger.d("enroll() - MAM enrollment done.");
        }
        // Returns false on all three paths, including the ones that only start work or show a
        // dialog.
        return false;
    }
}
