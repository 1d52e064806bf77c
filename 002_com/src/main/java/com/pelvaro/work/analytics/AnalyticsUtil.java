/*
 * Static helpers for the app's analytics: they toggle analytics through AnalyticsHelper, keep two
 * boolean flags in the private SharedPreferences file ANALYTICS_PREFS, and turn server, account
 * and profile details into the strings sent as custom dimensions. The getters that read WorkUtils
 * replace an empty result with "Unknown", while getAuthtype returns null when it cannot map a
 * value. updateEntropySetting reports three authentication settings as events, and
 * cleanAnalyticsSettings wipes the preference file so both flags fall back to their defaults.
 */
package com.pelvaro.work.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.pelvaro.work.ServerType;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.profile.ProfileManager;

public class AnalyticsUtil
{

    // keys for SP containing info pertaining to analytics for the App
    public static final String ANALYTICS_PREFS = "ANALYTICS_PREFS";
    /**
     * Read by isAnalyticsEnabled, which falls back to DEFAULT_ENABLE_ANALYTICS when the key is
     * absent.
     */
    public static final String KEY_ENABLE_ANALYTICS = "ENABLE_WORXHOME_GA";
    /**
     * Written by setDimensionSent and read by isDimensionSent, which yields false until a value
     * has been stored.
     */
    public static final String KEY_DIMENSION_SENT = "isDimensionSent";

    // analytics dimension index for various params that have to be collected
    public static final int DIMENSION_INDEX_AUTH_TYPE = 5;
    /**
     * Custom dimension slot numbers, all distinct and between 1 and 28, so each can serve as a key
     * in the Integer-to-String map that sendDimensions turns into custom dimensions.
     */
    public static final int DIMENSION_INDEX_EMAIL_DOMAIN_NAME = 1;
    public static final int DIMENSION_INDEX_ENABLE_PASSCODE_AUTH = 12;
    public static final int DIMENSION_INDEX_ENABLE_PASSCODE_CACHE = 13;
    public static final int DIMENSION_INDEX_ENABLE_TOUCHID_AUTH = 22;
    public static final int DIMENSION_INDEX_ENABLE_FIPS_MODE = 24;
    public static final int DIMENSION_INDEX_ENBLE_CRASH_REPORTING = 23;
    public static final int DIMENSION_INDEX_ENCRYPT_SECRECTS_USING_PASSCODE = 14;
    public static final int DIMENSION_INDEX_PASSCODE_EXPIRY = 18;
    public static final int DIMENSION_INDEX_PASSCODE_HISTORY = 19;
    public static final int DIMENSION_INDEX_PASSCODE_MIN_LENGTH = 17;
    public static final int DIMENSION_INDEX_PASSCODE_STRENGTH = 16;
    public static final int DIMENSION_INDEX_PASSCODE_MAX_ATTEMPTS = 20;
    public static final int DIMENSION_INDEX_PASSCODE_TYPE = 15;
    public static final int DIMENSION_INDEX_SERVER_VERSION = 4;
    public static final int DIMENSION_INDEX_SHAREDDEVICE = 6;
    public static final int DIMENSION_INDEX_ANDROIDFORWORK = 7;
    public static final int DIMENSION_INDEX_UPN_DOMAIN_NAME = 2;
    public static final int DIMENSION_INDEX_XMS_MODE = 3;
    public static final int DIMENSION_INDEX_INACTIVITY_TIMER = 21;
    public static final int DIMENSION_INDEX_CONTAINER_SELF_DESTRUCT = 11;
    public static final int DIMENSION_INDEX_CLIENT_ID = 10;
    public static final int DIMENSION_INDEX_WORKSPACE = 26;
    public static final int DIMESNSION_INDEX_ANDROID_ENROLLMENT_MODE = 27;
    public static final int DIMENSION_INDEX_GATEWAY_TYPE = 28;

    public static final String DIMENSION_ANDROIDFORWORK = "AndroidForWork";
    public static final String DIMENSION_NEGATIVE = "Not ";
    public static final String DIMENSION_SHAREDDEVICE = "SharedDevice";
    public static final String DIMENSION_UNKNOWN = "Unknown";

    /**
     * Used both when the enabled key was never stored and when isAnalyticsEnabled gets a null
     * context, so analytics counts as on by default.
     */
    public static final boolean DEFAULT_ENABLE_ANALYTICS = true;

    private static final Logger m_logger = Logger.getLogger(AnalyticsUtil.class);

    public static void setAnalyticsEnabled(final Context context, boolean isEnabled)
    {
        m_logger.i("Analytics enabled " + isEnabled);

        // With a null context AnalyticsHelper is never initialized and the call only logs a
        // warning.
        if(context != null)
        {
            AnalyticsHelper.initialize(context, isEnabled);
        }
        else
        {
            m_logger.w("null context, unable to update analytics flag");
        }
    }

    /**
     * check if Analytics is enabled by checking the persisted value in SharedPreferences
     */
    public static boolean isAnalyticsEnabled(final Context context)
    {
        boolean isEnabled = false;
        // The initial false is always overwritten: by the stored value or true from the
        // preference, or by the default true on a null context.
        if(context != null)
        {
            SharedPreferences sp = context.getSharedPreferences(ANALYTICS_PREFS, Activity.MODE_PRIVATE);
            isEnabled = sp.getBoolean(KEY_ENABLE_ANALYTICS, DEFAULT_ENABLE_ANALYTICS);
        }
        else
        {
            m_logger.w("isEmailAllowed got null context so falling back to default value");
            isEnabled = DEFAULT_ENABLE_ANALYTICS;
        }
        return isEnabled;
    }
    
    // persist if dimension was sent out
    public static void setDimensionSent(final Context context, boolean dimensionSent)
    {
        // Context must be non-null here; unlike the two methods above there is no null check, so
        // null throws NullPointerException.
        SharedPreferences sp = context.getSharedPreferences(ANALYTICS_PREFS, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(KEY_DIMENSION_SENT, dimensionSent);
        // commit writes synchronously and its boolean result is ignored; cleanAnalyticsSettings
        // uses the asynchronous apply instead.
        editor.commit();
    }
    
    public static boolean isDimensionSent(final Context context)
    {
        SharedPreferences sp = context.getSharedPreferences(ANALYTICS_PREFS, Activity.MODE_PRIVATE);
        return sp.getBoolean(KEY_DIMENSION_SENT, false);
    }
    
    public static String getXMSmode(Context context)
    {
        String serverMode = WorkUtils.getServerMode(context);
        // A result of "" becomes "Unknown"; WorkUtils must return non-null, since isEmpty on null
        // throws NullPointerException. The three getters below follow the same rule.
        serverMode = (serverMode.isEmpty()) ? DIMENSION_UNKNOWN : serverMode;
        return serverMode;
    }

    public static String getServerVersion(Context context)
    {
        String serverVersion = WorkUtils.getServerVersion(context);
        serverVersion = (serverVersion.isEmpty()) ? DIMENSION_UNKNOWN : serverVersion;
        return serverVersion;
    }

    public static String getUPNDomain(Context context)
    {
        String upnDomain = WorkUtils.getUPNDomain(context);
        upnDomain = (upnDomain.isEmpty()) ? DIMENSION_UNKNOWN : upnDomain;
        return upnDomain;
    }

    public static String getEmailDomain(Context context)
    {
        String emailDomain = WorkUtils.getEmailDomain(context);
        emailDomain = (emailDomain.isEmpty()) ? DIMENSION_UNKNOWN : emailDomain;
        return emailDomain;
    }

    public static String getServerType(Context context)
    {
        // The initial value is replaced by every branch; any ServerType not listed yields
        // "Unknown_Mode", not "Unknown".
        String serverType = DIMENSION_UNKNOWN;
        ServerType type = WorkUtils.getServerType(context);
        // For example MAM_TYPE yields "MAM_Only"; a null type makes the switch throw
        // NullPointerException.
        switch(type)
        {
            case MAM_MDM_TYPE:
                serverType = "XME_Mode";
                break;
            case MAM_TYPE:
                serverType = "MAM_Only";
                break;
            case MDM_TYPE:
                serverType = "MDM_Only";
                break;
            default:
                serverType = "Unknown_Mode";
                break;
        }

        return serverType;
    }

    public static String getAuthtype(Context context)
    {
        try
        {
            // profile id 1 is the default profile
            ProfileData profileData = ProfileManager.getProfile(AndroidDatabaseHelper.getHelper(context), 1);
            // Missing gateway info skips the switch and reaches the null return, as does any mode
            // other than 1 to 6 or -1.
            if(profileData.m_agInfo != null)
            {
                // Maps the numeric auth mode to a name, for example 5 to "CERT_DOMAIN" and -1 to
                // "UNKNOWN".
                switch(profileData.m_agInfo.getAgAuthMode())
                {
                    case 1:
                        return "DOMAIN";
                    case 2:
                        return "RSA_SECURID_ONLY";
                    case 3:
                        return "DOMAIN_AND_RSA_SECURID";
                    case 4:
                        return "CERT_ONLY";
                    case 5:
                        return "CERT_DOMAIN";
                    case 6:
                        return "CERT_RSA";
                    case -1:
                        return "UNKNOWN";
                }
            }
        }
        catch(Exception e)
        {
        }

        // Reached when there is no gateway info, the mode is unmapped, or any exception above is
        // swallowed, such as one from a null profile; callers must handle null.
        return null;
    }

    /**
     * Sends three events in category "Authentication", one per flag in the order PIN, password
     * cache, UE; for example (true, false, true) sends PinEnabled, PasswordCacheDisabled,
     * UEEnabled.
     */
    public static void updateEntropySetting(Context context, boolean isPinEnabled, boolean isPwdCacheEnabled, boolean isUeEnabled)
    {
        if(isPinEnabled)
            AnalyticsHelper.sendCustomEvent("Authentication", "PinEnabled");
        else
            AnalyticsHelper.sendCustomEvent("Authentication", "PinDisabled");

        if(isPwdCacheEnabled)
            AnalyticsHelper.sendCustomEvent("Authentication", "PasswordCacheEnabled");
        else
            AnalyticsHelper.sendCustomEvent("Authentication", "PasswordCacheDisabled");

        if(isUeEnabled)
            AnalyticsHelper.sendCustomEvent("Authentication", "UEEnabled");
        else
            AnalyticsHelper.sendCustomEvent("Authentication", "UEDisabled");
    }

    public enum AndroidEnrollmentMode
    {
        ProfileOwner,
        DeviceOwner,
        COSU,
        COPE,
        DeviceAdmin
    }

    /**
     * Removing every key makes isAnalyticsEnabled return true and isDimensionSent return false
     * afterwards; apply updates memory at once and writes to disk in the background.
     */
    public static void cleanAnalyticsSettings(final Context context)
    {
        SharedPreferences sp = context.getSharedPreferences(ANALYTICS_PREFS, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        editor.apply();
    }

}
