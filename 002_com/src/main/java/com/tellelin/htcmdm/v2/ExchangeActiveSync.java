/*
 * Manages Exchange ActiveSync accounts through the HTC MDM API and keeps a private
 * SharedPreferences file of the account descriptions it has created. configure asks the API to add
 * an account, then polls the result slot that setAccountCreationResult fills, and on success
 * records the description. selectiveWipe later deletes every recorded account and clears the
 * record. The device ID request is also asynchronous: postActiveSyncIdRequest starts it, and
 * setActiveSyncId stores the answer for getActiveSyncId. Both result slots are static and their
 * accessors synchronize on the class, so the writing thread and the polling thread see the same
 * value.
 */
package com.tellelin.htcmdm.v2;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.pelvaro.work.log.Logger;
import com.htc.app.admin.mdmapi.HtcEasAccountInfo;
import com.htc.app.admin.mdmapi.HtcMdmApi;
import com.tellelin.communication.SHTP;

import java.util.Map;
import java.util.Set;

public class ExchangeActiveSync {

    /**
     * Name of the preferences file whose keys are the descriptions of accounts this class created;
     * each stored value is true.
     */
    public static final String PREFS_MANAGED = "managedHTCEAS";

    /** Logger for this class. */
    private static Logger logger = Logger.getLogger("htcmdm.v2.ExchangeActiveSync");

    // Values returned by HTC MDM v2
    private static String activeSyncId = null;
    /**
     * Outcome of the last addEasAccount call: null while pending, then TRUE or FALSE once
     * delivered.
     */
    private static Boolean accountCreationResult = null;

    public static void selectiveWipe (Context ctx) throws SecurityException {

        HtcMdmApi mdmApi = new HtcMdmApi((DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE));
        // The keys are the account descriptions stored by setManaged, and each one is passed to
        // deleteEasAccount as is.
        Set<String> list = getManaged(ctx);

        for (String user : list) {
            logger.d("wiping " + user);
            mdmApi.deleteEasAccount(user);
        }

        // Clearing runs only after the loop finishes, so if a delete throws, the record stays and
        // a later wipe tries those accounts again.
        clearManaged(ctx);

    }

    public static void postActiveSyncIdRequest (Context ctx) {

        // Nothing is returned here; the ID arrives later through setActiveSyncId, and
        // getActiveSyncId returns null until then.
        HtcMdmApi mdmApi = new HtcMdmApi((DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE));

        // The result is returned asynchronously
        mdmApi.getActiveSyncDeviceId();
    }

    // Called from the broadcast receiver
    protected synchronized static void setActiveSyncId(String id) {
        activeSyncId = id;
    }

    public synchronized static String getActiveSyncId() {

        return activeSyncId;
    }

    protected synchronized static void setAccountCreationResult (Boolean success) {
        accountCreationResult = success;
    }

    protected synchronized static Boolean getAccountCreationResult () {

        return accountCreationResult;
    }


    public static void configure (Context applicationContext,
                                  String description,
                                  String userName,
                                  String password,
                                  String domain,
                                  String server,
                                  boolean ssl,
                                  String easId) throws Exception {

        HtcMdmApi mdmApi = new HtcMdmApi((DevicePolicyManager) applicationContext.getSystemService(Context.DEVICE_POLICY_SERVICE));

        // Create the HtcEasAccountInfo object
        HtcEasAccountInfo info = new HtcEasAccountInfo(easId,
                                                       description,
                                                       server,
                                                       domain,
                                                       userName,
                                                       password,
                                                       ssl);
        if (Logger.isDebugEnabled()) {
            logger.d("Configuring Exchange account: " + description + " " + userName + " " + domain + " " + server);
        }

        // Skip accounts with a description that was already created.
        if (isManaged(applicationContext,description)) {
            return;
        }

        // Clears any result left by an earlier call, so the loop below waits for this call's
        // answer instead of reading a stale one.
        setAccountCreationResult(null);

        // API call to set an EAS account, asynchronously
        mdmApi.addEasAccount(info);

        // Wait for the result up to 20 seconds. See the ResultReceiver class.
        Boolean result = null;

        // The slot is checked after each one-second sleep, so a reply that arrives at 3.5 seconds
        // is seen on the fourth check.
        for (int i=0; i < 20; i++) {
            SHTP.Sleep(1000);

            result = getAccountCreationResult();

            if (result != null) {
                break;
            }
        }

        // An explicit FALSE and a timeout that leaves result null both end in the exception; only
        // TRUE records the description.
        if (Boolean.TRUE.equals(result)) {
            ExchangeActiveSync.setManaged(applicationContext, description);
        } else {
            throw new Exception("Could not create " + description + " Exchange account");
        }
    }

    /**
     * Records the description, so that configure skips it and selectiveWipe deletes it.
     */
    private static void setManaged (Context applicationContext,
                                    String description) {

        SharedPreferences sharedPreferences = applicationContext.getSharedPreferences(PREFS_MANAGED, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putBoolean(description, true);

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // isManaged in this process sees the description immediately.
        editor.apply();
    }

    private static boolean isManaged (Context applicationContext,
                                      String description) {

        SharedPreferences sharedPreferences = applicationContext.getSharedPreferences(PREFS_MANAGED, Context.MODE_PRIVATE);

        // Descriptions that were never recorded default to false, so configure goes ahead for
        // them.
        return sharedPreferences.getBoolean(description, false);
    }

    private static Set<String> getManaged (Context applicationContext) {

        SharedPreferences sharedPreferences = applicationContext.getSharedPreferences(PREFS_MANAGED, Context.MODE_PRIVATE);
        Map<String,?> map = sharedPreferences.getAll();

        return map.keySet();
    }

    private static void clearManaged (Context applicationContext) {

        SharedPreferences sharedPreferences = applicationContext.getSharedPreferences(PREFS_MANAGED, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.clear();
        editor.apply();
    }
}
