/*
 * Names the feature flags the app knows and sorts them into client flags and shared flags.
 * FeatureFlagController.getFlagType reads that membership to decide which prefixed preference key,
 * or which direct-boot store, holds a flag's value. Also holds the preference file and key names,
 * the refresh job names, and the integer codes for flag type and the three-way flag state.
 */
package com.pelvaro.work.featureflag;

import java.util.Arrays;
import java.util.List;

public class FeatureFlagConstants {
    /**
     * A name listed here and not in CLIENT_FEATURE_FLAGS is typed FLAG_TYPE_SHARED and stored
     * under an xms_ prefix. The flag constants used here are declared further down, which works
     * because each is a compile-time constant String and is inlined.
     */
    static final List SHARED_FEATURE_FLAGS = Arrays.asList(
            FeatureFlagConstants.REQUIRED_APPS_PUSH, FeatureFlagConstants.XMESD);

    /**
     * Membership here makes getFlagType return FLAG_TYPE_CLIENT. This list is checked before the
     * shared list, so a name in both would count as client. A flag in neither list always reads as
     * FLAG_STATE_UNKNOWN.
     */
    static final List<String> CLIENT_FEATURE_FLAGS = Arrays.asList(
            FeatureFlagConstants.TEST1_FLAG,
            FeatureFlagConstants.WHTEST_FLAG,
            FeatureFlagConstants.COSU_FACTORY_RESET_DISABLE_FLAG,
            FeatureFlagConstants.GCMTOFCM_DISABLE_FLAG,
            FeatureFlagConstants.IMEI_MEID_API_FIX_FLAG,
            FeatureFlagConstants.ANDROID_Q_MERGE_FLAG,
            FeatureFlagConstants.DEVICE_ADMIN_DEPRECATED,
            FeatureFlagConstants.DISABLE_DIRECTBOOT_SUPPORT,
            FeatureFlagConstants.ADS_VNEXT,
            FeatureFlagConstants.AAD_USER_REGISTRATION_FLAG,
            FeatureFlagConstants.SHTP_REWORK);

    static final String SHARED_PREF_LAST_REFRESH_ATTEMPTED = "lastAttemptedFlagRefresh";
    static final String SHARED_PREF_SHAREDFLAG_LAST_REFRESH_TIME = "sharedflagLastRefreshTime";
    static final String SHARED_PREF_CLIENTFLAG_LAST_REFRESH_TIME = "clientflagLastRefreshTime";

    public static final String TEST1_FLAG = "test-1";
    public static final String WHTEST_FLAG = "whtest";
    public static final String COSU_FACTORY_RESET_DISABLE_FLAG = "afw.cosu.restrictions.factoryreset";
    private static final String GCMTOFCM_DISABLE_FLAG = "gcm.to.fcm";
    private static final String XMESD = "XMESD";
    private static final String ANDROID_Q_MERGE_FLAG = "android.q.merge.flag";
    public static final String IMEI_MEID_API_FIX_FLAG = "android.imei.meid.fix";
    public static final String ADS_VNEXT = "use-vnext-ads";
    public static final String AAD_USER_REGISTRATION_FLAG = "aad.user.registration";
    public static final String KILL_CXM_70294 = "KILL_CXM_70294";
    public static final String REQUIRED_APPS_PUSH = "force.server.push.required.apps";


    // ********************************* NOTE ******************************** //
    // WHEN ADDING NEW FLAGS                                                        //
    // ADD THEM TO CLIENT_FEATURE_FLAGS OR SHARED_FEATURE_FLAGS              //
    // *********************************************************************** //


    public static final String SERVER_ID =
            "serverId";

    // ********************************** FLAG REFRESH JOBS ***************************//
    public static final String INTENT_FEATURE_FLAG_UPDATE = "job_scheduler_flag_refresh";
    public static final String INTENT_FEATURE_FLAG_UPDATE_ONE_TIME = "job_scheduler_flag_refresh_once";

    /**
     * Preferences file holding every stored flag value: client values under ops_ keys and shared
     * values under xms_ keys.
     */
    public static final String SHARED_PREF_FEATUREFLAG_VALUES =
            "featureFlagValues";

    public static final String SHARED_PREF_FEATUREFLAG_AUX =
            "featureFlagAuxSettings";

    // ********************************** FEATURE FLAG TYPES ***************************** //
    public static final int FLAG_TYPE_UNKNOWN = 1;
    public static final int FLAG_TYPE_SHARED = 2;
    public static final int FLAG_TYPE_CLIENT = 3;

    // ********************************** FEATURE FLAG TRISTATES ************************** //
    public static final int FLAG_STATE_UNKNOWN = 1;
    /**
     * Starting the codes at 1 means a stored 0 matches none of these. Missing values are read with
     * FLAG_STATE_UNKNOWN as the default, so an absent flag comes back as 1.
     */
    public static final int FLAG_STATE_ENABLED = 2;
    public static final int FLAG_STATE_DISABLED = 3;

    // ***************** Device Admin Deprecation  ************************ //
    // This flag is used to control the device admin deprecation.
    public static final String DEVICE_ADMIN_DEPRECATED = "android.da.deprecation";

    public static final String DISABLE_DIRECTBOOT_SUPPORT = "disable.android.directboot.support";
    /**
     * Client flags whose value is also written to direct-boot storage. For these flags the read
     * path uses only that storage.
     */
    static final List FEATURE_FLAGS_WITH_DIRECT_BOOT_SUPPORT = Arrays.asList(
            FeatureFlagConstants.DISABLE_DIRECTBOOT_SUPPORT
            ,FeatureFlagConstants.SHTP_REWORK
        );

    public static final String SHTP_REWORK = "shtp.rework";
}
