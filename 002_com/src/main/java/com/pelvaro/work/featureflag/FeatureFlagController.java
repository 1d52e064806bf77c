/*
 * Reads, writes and clears feature flag states, kept as integer tri-states in app preferences.
 * getFlagType sorts a name using the lists in FeatureFlagConstants, and getFlagStatus then reads
 * it from the matching store: ops_-prefixed keys (or direct-boot storage for the listed flags) for
 * client flags, and xms_-prefixed keys for shared flags. getAllFeatureFlags drives a refresh: one
 * agent fetches and stores shared flags, and the other fetches a map of states and then commits
 * it. The map helpers turn server strings into the integer states and back.
 */
package com.pelvaro.work.featureflag;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.common.androidkeystore.crypto.Utils;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.security.GenericSecretVault;
import com.tellelin.monitor.Monitor;

import java.text.DateFormat;
import java.util.Date;
import java.util.Map;

import static android.content.Context.MODE_PRIVATE;
import static com.pelvaro.work.featureflag.FeatureFlagConstants.FLAG_STATE_DISABLED;
import static com.pelvaro.work.featureflag.FeatureFlagConstants.FLAG_STATE_ENABLED;
import static com.pelvaro.work.featureflag.FeatureFlagConstants.FLAG_STATE_UNKNOWN;
import static com.pelvaro.work.featureflag.FeatureFlagConstants.FLAG_TYPE_CLIENT;
import static com.pelvaro.work.featureflag.FeatureFlagConstants.FLAG_TYPE_SHARED;
import static com.pelvaro.work.featureflag.FeatureFlagConstants.FLAG_TYPE_UNKNOWN;

public class FeatureFlagController {
    private static final Logger mLogger = Logger.getLogger(FeatureFlagController.class);

    private static final String XMS_PREFIX = "xms_";
    private static final String OPS_PREFIX = "ops_";

    /**
     * Used get the state of the feature flag
     *
     * @param flagName
     * @return enabled status
     */
    public static int getFlagStatus(String flagName) {
        // Example: getFlagStatus("XMESD") finds the name only in the shared list, so it reads key
        // "xms_XMESD" from featureFlagValues and returns 1 (unknown) if nothing was stored. A name
        // in neither list returns 1 without any read.
        int flagState;
        if (getFlagType(flagName) == FLAG_TYPE_CLIENT) {
            flagState = getOpsFlagFromSharedPreferences(flagName);
        } else if (getFlagType(flagName) == FLAG_TYPE_SHARED) {
            flagState = getXMSFlagFromSharedPreferences(flagName);
        } else {
            flagState = FLAG_STATE_UNKNOWN;
        }
        mLogger.i("FeatureToggle: getFlagStatus Feature flag state: " + flagName + ":" + flagState);
        return flagState;
    }

    static void getAllFeatureFlags(Context context) {
        // The attempt time is recorded before any fetch, so it is set even when a fetch below
        // fails or throws.
        FlagSchedulerUtils.setLastFlagRefreshAttemptedTime(
                DateFormat.getDateTimeInstance().format(new Date()));

        String server = TellelinHelper.getServerInfo(context).getServer();

        mLogger.d("FeatureToggle: getAllFeatureFlags" + " SERVER ADDRESS : " +  server);

        // fetches xms shared flags
        new XmsFeatureAgent().fetchAndStoreFlags(server);

        // fetches ld flags
        LaunchDarklyFeatureAgent fetchLdFlags = new LaunchDarklyFeatureAgent(context);
        Map<String, Integer> ldFlags = fetchLdFlags.fetchFlags();
        fetchLdFlags.commitFlags(ldFlags);
    }

    public static int getFlagType(String flagName) {
        int flagType = FLAG_TYPE_UNKNOWN;
        if (FeatureFlagConstants.CLIENT_FEATURE_FLAGS.contains(flagName)) {
            flagType = FLAG_TYPE_CLIENT;
        } else if (FeatureFlagConstants.SHARED_FEATURE_FLAGS.contains(flagName)) {
            flagType = FLAG_TYPE_SHARED;
        }

        return flagType;
    }

    /**
     * A missing key returns FLAG_STATE_UNKNOWN, so a shared flag that was never fetched reads as
     * unknown rather than disabled.
     */
    private static int getXMSFlagFromSharedPreferences(String flagName) {
        return Monitor.getAppContext()
                .getSharedPreferences(FeatureFlagConstants.SHARED_PREF_FEATUREFLAG_VALUES, MODE_PRIVATE)
                .getInt(XMS_PREFIX + flagName, FLAG_STATE_UNKNOWN);
    }

    public static void setXMSFlagInSharedPreferences(String flagName, int state) {
        mLogger.d6("FeatureToggle: Storing XMS Feature flag in SharedPrefs " + flagName + ":" + state);
        SharedPreferences.Editor editor = Monitor.getAppContext()
                .getSharedPreferences(FeatureFlagConstants.SHARED_PREF_FEATUREFLAG_VALUES, MODE_PRIVATE).edit();
        editor.putInt(XMS_PREFIX + flagName, state);

        // apply() writes to disk asynchronously. The in-memory preferences see the new value at
        // once.
        editor.apply();
    }

    private static int getOpsFlagFromSharedPreferences(String flagName) {
        int flagState = FLAG_STATE_UNKNOWN;

        // For direct-boot flags the ops_ preference is never consulted. Only the direct-boot copy
        // is read, under the bare flag name with no prefix.
        if(FeatureFlagConstants.FEATURE_FLAGS_WITH_DIRECT_BOOT_SUPPORT.contains(flagName)) {
            flagState = getFlagFromDirectBootStorage(flagName);
        } else {
            flagState = Monitor.getAppContext()
                    .getSharedPreferences(FeatureFlagConstants.SHARED_PREF_FEATUREFLAG_VALUES, MODE_PRIVATE)
                    .getInt(OPS_PREFIX + flagName , FLAG_STATE_UNKNOWN);
        }
        return flagState;
    }

    /**
     * Stores the flag in DirectBoot storage
     *
     * @param flagName
     * @param state
     */
    public static void setFlagInDirectBootStorage(String flagName, int state ) {
        // Store the value in DirectBoot SP
        mLogger.d6("FeatureToggle: Storing Feature flag in DirectBoot Context SharedPrefs " + flagName + ":" + state);
        Utils.putInt(Utils.getDirectbootSharedPref(), flagName, state, true);
    }

    private static int getFlagFromDirectBootStorage(String flagName) {
        // Get value from DirectBoot Context SP
        return Utils.getInt(Utils.getDirectbootSharedPref(),
                flagName, FLAG_STATE_UNKNOWN, true);
    }

    public static void setOpsFlagInSharedPreferences(String flagName, int state ) {
        mLogger.d6("FeatureToggle: Storing OPS Feature flag in SharedPrefs : " + flagName + ":" + state);
        SharedPreferences.Editor editor = Monitor.getAppContext()
                .getSharedPreferences(FeatureFlagConstants.SHARED_PREF_FEATUREFLAG_VALUES, MODE_PRIVATE).edit();
        editor.putInt(OPS_PREFIX+flagName, state);

        // Unlike the XMS setter, this uses commit(), which writes synchronously before the
        // direct-boot copy is made.
        editor.commit();

        /*
         * DIRECT BOOT SUPPORT:
         * We are storing flags in DirectBoot SharedPreferences so that they
         * are accessible in Direct Boot Mode.
         */
        if(FeatureFlagConstants.FEATURE_FLAGS_WITH_DIRECT_BOOT_SUPPORT.contains(flagName)) {
            // The direct-boot copy is keyed by the plain flag name, matching the key that
            // getFlagFromDirectBootStorage reads.
            setFlagInDirectBootStorage(flagName, state);
        }
    }

    /**
     * Clears all the feature flag settings
     */
    public static void clearFeatureFlagSettings() {
        mLogger.d("FeatureToggle: Clearing all feature flags");
        // Because xms_ and ops_ values share the featureFlagValues file, this also removes every
        // client flag value.
        clearXMSFlags();

        mLogger.d("FeatureToggle: Clearing all feature flags aux data");
        GenericSecretVault.deleteItem(Monitor.getAppContext(), "customerId");
        GenericSecretVault.deleteItem(Monitor.getAppContext(), "deviceId");
        GenericSecretVault.deleteItem(Monitor.getAppContext(), "userId");
        clearClientFlags();

        // Pending refresh jobs are cancelled last, after the stored values and vault items are
        // gone.
        FeatureFlagJob.cancelJobs();
    }

    /**
     * Clears only the featureFlagAuxSettings file. The flag values themselves sit in
     * featureFlagValues and are not touched here.
     */
    public static void clearClientFlags() {
        SharedPreferences.Editor editor = Monitor.getAppContext()
                .getSharedPreferences(FeatureFlagConstants.SHARED_PREF_FEATUREFLAG_AUX, MODE_PRIVATE).edit();
        editor.clear();
        editor.apply();
    }

    public static void clearXMSFlags() {
        SharedPreferences.Editor editor = Monitor.getAppContext()
             .getSharedPreferences(FeatureFlagConstants.SHARED_PREF_FEATUREFLAG_VALUES, MODE_PRIVATE)
             .edit();
        editor.clear();
        editor.apply();
    }

    public static int mapXmsStateStringToInt(String state){
        // Matching is exact and case-sensitive: "Enabled" falls to the default and gives
        // FLAG_STATE_UNKNOWN (1). A null argument throws NullPointerException, as any switch on a
        // null String does.
        switch (state) {
            case "ENABLED":
                return FeatureFlagConstants.FLAG_STATE_ENABLED;
            case "DISABLED":
                return FeatureFlagConstants.FLAG_STATE_DISABLED;
            case "UNKNOWN":
            default:
                return FeatureFlagConstants.FLAG_STATE_UNKNOWN;

        }
    }

    public static int mapLdStateToInt(String state){
        // Here "null" is the four-letter text, not a null reference; a null argument throws
        // NullPointerException. Example: "true" gives 2, while "TRUE" falls to the default and
        // gives 1.
        switch (state){
            case "true":
                return FLAG_STATE_ENABLED;

            case "false":
                return FLAG_STATE_DISABLED;
            case "null":
            default:
                return FLAG_STATE_UNKNOWN;
        }
    }

    // convert int state to boolean
    public static boolean mapIntStateToLd(int value){
        // Both FLAG_STATE_UNKNOWN (1) and FLAG_STATE_DISABLED (3) map to false, so an unknown
        // state is treated as off.
        if (value == FLAG_STATE_ENABLED) return true;
        else return false;
    }
}
