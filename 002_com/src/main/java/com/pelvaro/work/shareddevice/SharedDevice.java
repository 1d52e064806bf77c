package com.pelvaro.work.shareddevice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvaro.mdx.agent.subsystem.MDXAgent;
import com.pelvaro.work.ServerType;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.security.GenericSecretVault;

/**
 * Shared-device state. Status is cached in a static field and persisted with the usernames in the
 * "FileConfig" preferences.
 */
public class SharedDevice
{
    static final Logger logger = Logger.getLogger("SharedDevice");

    public static final String STATUS_INTENT = "SHARED_DEVICE_STATUS";
    public static final String STATUS_INTENT_VALUE = "status";

    public static final int STATUS_NOT_SHARED = 0;
    public static final int STATUS_CHECKED_OUT = 1;
    public static final int STATUS_CHECK_IN_PENDING = 2;
    public static final int STATUS_CHECKED_IN = 3;
    public static final int STATUS_CHECK_OUT_PENDING = 4;
    public static final int STATUS_CHECK_IN_FAILED = 5;
    public static final int STATUS_CHECK_OUT_FAILED = 6;
    /**
     * The values jump to 98 and 99 and are stored as ints, so existing numbers must not change.
     */
    public static final int STATUS_ANOTHER_USER_CHECK_IN_PENDING = 98;
    public static final int STATUS_ANOTHER_USER_CHECKED_IN = 99;

    private static final String STATUS_KEY = "SharedDeviceStatus";
    private static final String ENROLLER_USERNAME_KEY = "SharedDeviceEnrollerUsername";
    private static final String CHECKED_IN_USERNAME_KEY = "SharedDeviceCheckedInUsername";

    /**
     * The -1 sentinel means not yet read from preferences; getStatus loads the value lazily.
     */
    private static final int STATUS_NOT_INITIALIZED = -1;
    private static int status = STATUS_NOT_INITIALIZED;

    /**
     * Represents the status of "Checked in" for Normal Enroller user.
     */
    private static boolean enrollerCheckedIn = false;

    private static String m_sharedDeviceUsername = null;

    /**
     * Gets the username of user authenticated to enroll the shared device.
     *
     * @return the username of enroller authenticated to enroll the shared device.
     */
    public static String getEnrollerUsername(Context context)
    {
        SharedPreferences sp = context.getSharedPreferences("FileConfig", Context.MODE_PRIVATE);
        return sp.getString(ENROLLER_USERNAME_KEY, null);
    }

    /**
     * Sets the username of user authenticated to enroll the shared device.
     *
     * @param username the username of user authenticated to enroll the shared device.
     */
    public static void setEnrollerUsername(Context context, String username)
    {
        logger.d("EnrollerUsername: " + username);
        SharedPreferences sp = context.getSharedPreferences("FileConfig", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString(ENROLLER_USERNAME_KEY, username);
        // commit writes synchronously, so the value is on disk before this returns.
        ed.commit();
    }

    /**
     * Gets the username of the user checked in on the shared device.
     *
     * @return the username of the checked-in shared device user.
     */
    public static String getCheckedInUsername(Context context)
    {
        SharedPreferences sp = context.getSharedPreferences("FileConfig", Context.MODE_PRIVATE);
        return sp.getString(CHECKED_IN_USERNAME_KEY, null);
    }

    /**
     * Sets the username of the user checked in on the shared device.
     *
     * @param username the username of the checked-in shared device user.
     */
    public static void setCheckedInUsername(Context context, String username)
    {
        logger.d("CheckedInUsername: " + username);
        SharedPreferences sp = context.getSharedPreferences("FileConfig", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString(CHECKED_IN_USERNAME_KEY, username);
        ed.commit();
    }

    /**
     * Sets a status of the shared device to store into persistent storage.
     *
     * @param newStatus can be one of STATUS_NOT_SHARED, STATUS_CHECKED_OUT,
     *                  STATUS_CHECK_IN_PENDING, STATUS_CHECKED_IN, STATUS_CHECK_OUT_PENDING,
     *                  STATUS_CHECK_IN_FAILED, STATUS_CHECK_OUT_FAILED,
     *                  STATUS_ANOTHER_USER_CHECK_IN_PENDING, STATUS_ANOTHER_USER_CHECKED_IN
     */
    public static void setStatus(Context context, int newStatus)
    {
        // STATUS_NOT_SHARED has no case in toString and logs as "unknown(0)".
        logger.d("status: " + toString(newStatus));

        // Broadcast the shared mode
        Intent intent = new Intent(STATUS_INTENT);
        intent.putExtra(STATUS_INTENT_VALUE, newStatus);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        // Compares against the in-memory cache. If getStatus has never run, the cache holds -1, so
        // the first call always writes.
        if (status == newStatus)
            return;

        status = newStatus;

        SharedPreferences sp = context.getSharedPreferences("FileConfig", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putInt(STATUS_KEY, status);
        ed.commit();

        // If EnrollerUsername is not set yet then set the username of current authenticated user as EnrollerUsername
        String enrollerUsername = getEnrollerUsername(context);
        // On the first change with no stored enroller, the vault's username becomes the enroller.
        // If that value is null or empty, this runs again on the next change.
        if(enrollerUsername == null || enrollerUsername.isEmpty()) {
            enrollerUsername = GenericSecretVault.getStringValue(context, "username");
            setEnrollerUsername(context, enrollerUsername);
            // Indicate that an Enroller user successfully Checked-in
            setEnrollerCheckedIn(true);
        }
    }

    /**
     * Gets the status of shared device.
     *
     * @return the status of shared device as one of STATUS_NOT_SHARED, STATUS_CHECKED_OUT,
     * STATUS_CHECK_IN_PENDING, STATUS_CHECKED_IN, STATUS_CHECK_OUT_PENDING,
     * STATUS_CHECK_IN_FAILED, STATUS_CHECK_OUT_FAILED,
     * STATUS_ANOTHER_USER_CHECK_IN_PENDING, STATUS_ANOTHER_USER_CHECKED_IN
     */
    public static int getStatus(Context context)
    {
        if (status == STATUS_NOT_INITIALIZED) {
            SharedPreferences sp = context.getSharedPreferences("FileConfig", Context.MODE_PRIVATE);
            // Defaults to STATUS_NOT_SHARED when nothing has been stored yet.
            status = sp.getInt(STATUS_KEY, STATUS_NOT_SHARED);
        }

        logger.d("getStatus: " + status);
        return status;
    }

    /**
     * Indicates if an Enroller user successfully checked-in or not.
     */
    public static boolean isEnrollerCheckedIn()
    {
        return enrollerCheckedIn;
    }

    /**
     * Represents the status of "Checked in" for Normal Enroller user.
     *
     * @param enrollerCheckedIn  true or false depending on if normal Enroller user checked-in or not.
     */
    public static void setEnrollerCheckedIn(boolean enrollerCheckedIn)
    {
        SharedDevice.enrollerCheckedIn = enrollerCheckedIn;
    }

    private static String toString(int status)
    {
        switch (status) {
            case STATUS_CHECKED_OUT:
                return "checked out";
            case STATUS_CHECK_IN_PENDING:
                return "checkin pending";
            case STATUS_CHECKED_IN:
                return "checked in";
            case STATUS_CHECK_OUT_PENDING:
                return "checkout pending";
            case STATUS_CHECK_IN_FAILED:
                return "checkin failed";
            case STATUS_CHECK_OUT_FAILED:
                return "checkout failed";
            case STATUS_ANOTHER_USER_CHECK_IN_PENDING:
                return "another user check-in pending";
            case STATUS_ANOTHER_USER_CHECKED_IN:
                return "another user checked in";
            default:
                return "unknown(" + status + ")";
        }
    }

    /**
     * Sets the MDX Agent User as the checked-in username for XME Shared Devices.
     *
     * @param reason  Reason for setting the MDX Agent User.
     */
    public static synchronized void setMDXUser(Context context, int reason) {
        // Synchronized with clearMDXUser, so the cached username and the MDX notification stay
        // consistent.
        logger.d("setMDXUser called");
        // If this is XME Shared Device, call MDX API to set the MDX Agent User
        if (SharedDevice.isXMESharedDevice(context)) {
            logger.d("setMDXUser - Continue with MDX API as this is a shared device.");
            String username = null;

            // Prefer Checked-In Username over Enroller Username
            String checkedInUsername = SharedDevice.getCheckedInUsername(context);
            String enrollerSharedUsername = SharedDevice.getEnrollerUsername(context);

            // The checked-in user wins over the enroller. If both are null or empty, username
            // stays null.
            if (checkedInUsername != null && !checkedInUsername.isEmpty()) {
                logger.d("setMDXUser - Set checked-in user as the new MDX user - " + checkedInUsername);
                username = checkedInUsername;
            } else if (enrollerSharedUsername != null && !enrollerSharedUsername.isEmpty()) {
                logger.d("setMDXUser - Set enrolled user as the new MDX user - " + enrollerSharedUsername);
                username = enrollerSharedUsername;
            }

            // Notifies MDX only when the cached name is empty or differs ignoring case. The cache
            // lives in memory, so the first call after a restart always notifies.
            if (m_sharedDeviceUsername == null || m_sharedDeviceUsername.isEmpty() || !m_sharedDeviceUsername.equalsIgnoreCase(username)) {
                MDXAgent.onUserChanged(context, username, reason);
                m_sharedDeviceUsername = username;

            }
        }
    }

    /**
     * Clears the MDX Agent User for XME Shared Devices.
     */
    public static synchronized void clearMDXUser(Context context) {
        logger.d("clearMDXUser called");
        // If this is XME Shared Device, just clear the MDX Agent User.
        if (SharedDevice.isXMESharedDevice(context)) {
            logger.d("clearMDXUser - Clear the MDX user as this is a shared device.");
            // Clearing always notifies, even if no user was set.
            MDXAgent.onUserChanged(context, null, -1);
            m_sharedDeviceUsername = null;
        }
    }

    /**
     * Determines if this is an XME Shared Device.
     */
    public static boolean isXMESharedDevice(Context context) {
        // A null context returns false without reading status. A device counts as at most one of
        // XME or MDM shared, since the server types differ.
        return ((context != null) && (getStatus(context) != STATUS_NOT_SHARED) && (WorkUtils.getServerType(context) == ServerType.MAM_MDM_TYPE));
    }

    /**
     * Determines if this is an MDM Shared Device.
     */
    public static boolean isMDMSharedDevice(Context context) {
        return ((context != null) && (getStatus(context) != STATUS_NOT_SHARED) && (WorkUtils.getServerType(context) == ServerType.MDM_TYPE));
    }


}
