/*
 * Turns a downloaded enrollment profile into stored device settings through the work utils
 * provider. processAndSaveEnrollmentProfile is the only public entry point. It first writes the
 * management, MAM and access-gateway flags from the profile's EnrollmentType. It then walks the
 * profile's management types and stores a legacy flag or an enrollment mode for each. The stored
 * mode depends on what is already saved and on whether the app is device owner, so running the
 * same profile on a different device state can leave a different mode.
 */
package com.pelvaro.work.common.discover.multimode.data.local;

import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.model.AccessGateway;
import com.pelvaro.work.profile.model.EnrollmentProfile;
import com.pelvaro.work.profile.model.EnrollmentType;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class LocalMultiModeDataSource {
    private final WorkUtilsProvider workUtilsProvider;
    private final EmmUtilsProvider emmUtilsProvider;
    protected final Logger logger;

    public LocalMultiModeDataSource(WorkUtilsProvider workUtilsProvider, EmmUtilsProvider emmUtilsProvider, Logger logger) {this.workUtilsProvider = workUtilsProvider;
        this.emmUtilsProvider = emmUtilsProvider;
        this.logger = logger;
    }

    /**
     * Marks a profile as available before looking at its content, so even a profile without an
     * EnrollmentType counts as available. The management switch runs only over types collected
     * from a non-null EnrollmentType.
     */
    public void processAndSaveEnrollmentProfile(Context context, EnrollmentProfile enrollmentProfile) {
        workUtilsProvider.setEnrollmentProfileAvailable(context, true);
        EnrollmentType type = enrollmentProfile.getEnrollmentType();
        Set<String> profileTypes = new HashSet<>();
        // A null EnrollmentType clears all four management flags and leaves profileTypes empty, so
        // the loop below does nothing and no enrollment mode or access gateway is written.
        if (type != null) {
            management(context, type);
            accessGateway(context, enrollmentProfile, type);
            if ((type.getManagementType()) != null) {
                // Collecting into a HashSet drops duplicates, so ["WP","WP"] counts as one type.
                // The iteration order below is not the array order.
                profileTypes.addAll(Arrays.asList(type.getManagementType()));
            } else {
                logger.d("processAndSaveEnrollmentProfile: Profile type is null");

            }
        } else {
            noManagement(context);
        }

        // Several types can each call setEnrollmentMode. Because HashSet iteration order is
        // unspecified, the final mode is whichever passing write happens last.
        for (String managementType : profileTypes) {
            switch (managementType) {
                case "COSU":
                    managed(context, "cosu");
                    break;
                case "COPE":
                    managed(context, "cope");
                    break;
                case "LEGACY":
                    workUtilsProvider.setLegacyMode(context, true);
                    break;
                case "WP":
                    workProfile(context);
                    break;
                case "NONE":
                    logger.d("processAndSaveEnrollmentProfile: NONE set.");
                    // NONE clears the management flags written by management() only when it is the
                    // sole type. For ["NONE","WP"] the size is 2, so the flags from the
                    // EnrollmentType stay.
                    if (profileTypes.size() == 1) {
                        workUtilsProvider.setDeviceManagement(context, false);
                        workUtilsProvider.setDeviceManagementObligatory(context, false);
                    }
                    break;
                case "FULLY_MANAGED":
                    managed(context, "deviceOwner");
                    break;
                default:
                    logger.d("processAndSaveEnrollmentProfile: Invalid profile type"+type);
            }
        }
    }

    private void noManagement(Context context) {
        workUtilsProvider.setCitrixMAMRequired(context, false);
        workUtilsProvider.setDeviceManagement(context, false);
        workUtilsProvider.setDeviceManagementObligatory(context, false);
        workUtilsProvider.setEnforceWSApp(context, false);
    }

    /**
     * Copies the four booleans from the EnrollmentType into storage unchanged, except the
     * obligatory flag.
     */
    private void management(Context context, EnrollmentType enrollmentType) {
        boolean citrixMAMRequired = enrollmentType.getCitrixMamRequired();
        boolean deviceManagement = enrollmentType.getDeviceManagement();
        boolean deviceManagementRequired = enrollmentType.getDeviceManagementRequired();
        boolean enforceWorkspaceApp = enrollmentType.getEnforceWorkspaceApp();

        workUtilsProvider.setCitrixMAMRequired(context, citrixMAMRequired);
        workUtilsProvider.setDeviceManagement(context, deviceManagement);
        // Management can only be obligatory when it is also enabled. For example,
        // deviceManagement=false with deviceManagementRequired=true stores false.
        workUtilsProvider.setDeviceManagementObligatory(context, (deviceManagement && deviceManagementRequired));
        workUtilsProvider.setEnforceWSApp(context, enforceWorkspaceApp);
    }

    private void accessGateway(Context context, EnrollmentProfile enrollmentProfile, EnrollmentType enrollmentType) {
        AccessGateway accessGateway = enrollmentProfile.getAccessGateway();
        String agUrl = accessGateway == null ? null: accessGateway.getUrl();
        logger.d("processAndSaveEnrollmentProfile: Access gateway: " + agUrl + ", enrollmentType: " + enrollmentType + ", profile name: " + enrollmentProfile.getName());
        // A null or empty gateway URL writes nothing, so any URL saved earlier stays in place.
        if (!TextUtils.isEmpty(agUrl))
            workUtilsProvider.setAgUrl(context, agUrl);
    }

    /**
     * Writes the given mode unless the stored mode is "profileOwner" and the app is not device
     * owner. In that case an existing work-profile enrollment is kept.
     */
    private void managed(Context context, String enrollmentMode) {
        logger.d(String.format("processAndSaveEnrollmentProfile: Case %s", enrollmentMode));
        if (!workUtilsProvider.getEnrollmentMode(context).equals("profileOwner")
                || emmUtilsProvider.isDeviceOwner(context)) {
            workUtilsProvider.setEnrollmentMode(context, enrollmentMode);
            logger.d(String.format("processAndSaveEnrollmentProfile: %s mode set.", enrollmentMode));
        }
    }

    private void workProfile(Context context) {
        logger.d("processAndSaveEnrollmentProfile: Case WP");
        // Sets "profileOwner" when the app is not device owner. A device owner is switched to
        // "profileOwner" only if nothing has been stored yet ("unknown").
        if (!emmUtilsProvider.isDeviceOwner(context)
                || workUtilsProvider.getEnrollmentMode(context).equals("unknown")) {
            workUtilsProvider.setEnrollmentMode(context, "profileOwner");
            logger.d("processAndSaveEnrollmentProfile: WP set.");
        }
    }
}
