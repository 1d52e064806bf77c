package com.tellelin.samsungmdm.be;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ProviderInfo;

import com.pelvaro.work.log.Logger;
import com.tellelin.R;
import com.tellelin.certificate.Cert;

import java.net.URI;

import org.json.JSONObject;

/**
 * Holds static state for one Samsung bulk enrollment. The payload lives in memory only, the app
 * secret is also kept in the "SamsungBE" preferences, and a pending flag allows one result
 * broadcast.
 */
public class BulkEnrollmentUtils {
    /** keys used during initial bulk enrollment */
    protected static final String KEY_APP_HIDDEN_KEY = "KEY_APP_SECRET";
    protected static final String KEY_APP_PAYLOAD = "KEY_APP_PAYLOAD";
    static final String SETTINGS = "SamsungBE";

    /** authority of the provider published by the bulk enrollment agent */
    private static final String AGENT_PROVIDER_AUTHORITY = "com.sec.enterprise.knox.cloudmdm.smdms.provider";

    static final Logger logger = Logger.getLogger(BulkEnrollmentUtils.class.getSimpleName());

    /**
     * the latest received app secret for the current enrollment (can be null)
     */
    private static String appSecret = null;

    /**
     * the current payload (can be null)
     */
    private static String payload = null;


    /**
     * true until {@link #sendEnrollmentResult(Context, boolean)} is called
     */
    private static boolean enrollmentPending = false;

    /**
     * stores a new {@link #appSecret}
     * @param context
     * @param appSecret the new {@link #appSecret} - can be null
     */
    protected static void setAppSecret(Context context, String appSecret) {
        // The field and preferences are written together, so getAppSecret can recover the secret
        // after the process restarts.
        BulkEnrollmentUtils.appSecret = appSecret;
        // save it to settings
        SharedPreferences settings = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        // Null removes the stored key, so a later getAppSecret returns null rather than an old
        // secret.
        if (appSecret == null) {
            settings.edit().remove(KEY_APP_HIDDEN_KEY).apply();
        } else {
            settings.edit().putString(KEY_APP_HIDDEN_KEY, appSecret).apply();
        }
    }

    /**
     * Returns the cached secret, loading it from preferences when the field is null. Returns null
     * if neither holds one.
     */
    public static String getAppSecret(Context context) {
        // if we have it ready
        if (null != appSecret)
            return appSecret;

        // try getting it from settings
        SharedPreferences settings = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        appSecret = settings.getString(KEY_APP_HIDDEN_KEY, null);

        // return what we got
        return appSecret;
    }

    /**
     * stores a new {@link #payload}
     * @param payload the new {@link #payload} - can be null
     */
    protected static void setPayload(String payload) {
        BulkEnrollmentUtils.payload = payload;
    }

    /**
     * Addresses the intent to the package of the bulk enrollment agent.
     * @return false if the agent package cannot be resolved
     */
    private static boolean setAgentPackage(Context context, Intent intent) {
        // The agent is found by its provider authority, so the broadcast below reaches only the
        // package that publishes that provider.
        ProviderInfo info = context.getPackageManager().resolveContentProvider(AGENT_PROVIDER_AUTHORITY, 0);
        if (info == null || info.packageName == null) {
            return false;
        }
        intent.setPackage(info.packageName);
        return true;
    }


    /**
     * Acts only when a secret exists. It then clears the secret and deletes certificates even if
     * the agent was not found, so repeat calls do nothing.
     */
    public static void unEnrolled(Context context) {
        /*
         * In case we previously enrolled via Samsung BE but we are no longer under enterprise
         * control, then we need to send a UNENROLL intent as follows:
         */
        try {
            // The return value is not needed; the call fills the static field read on the next
            // line.
            getAppSecret(context);      // gets it from settings if it is null
            if (null != appSecret) {
                logger.i("unenrolled");
                Intent ke = new Intent("com.sec.enterprise.knox.intent.action.UNENROLL");
                if (setAgentPackage(context, ke)) {
                    ke.putExtra("com.sec.enterprise.knox.intent.extra.APP_SECRET", appSecret);
                    context.sendBroadcast(ke);
                } else {
                    logger.e("unenrolled but bulk enrollment agent not found");
                }
                BulkEnrollmentUtils.setAppSecret(context, null);
                Cert.deleteCerts(context);
            }
        } catch (Exception t) {
            logger.e("unenrolled", t);
        }
    }


    public static void enrolled(Context context) {
        sendEnrollmentResult(context, true);
    }

    public static void failed(Context context) {
        sendEnrollmentResult(context, false);
    }

    /**
     * Returns true only when the ENROLL broadcast was actually sent.
     */
    private static boolean sendEnrollmentResult(Context context, boolean result) {
        // if not in the context of a Samsung BE
        if (!BulkEnrollmentUtils.enrollmentPending) {
            logger.d("enrolled "+result+" but not in the context of a Bulk Enrollment");
            return false;
        }
        // The flag is cleared before sending, so each pending enrollment gets at most one result,
        // even if sending fails.
        BulkEnrollmentUtils.enrollmentPending = false;

        /*
         * Broadcasts the enrollment result to the Samsung bulk enrollment agent
         */
        try {
            getAppSecret(context);      // gets it from settings if it is null
            if (null != appSecret) {
                logger.i("enrolled "+result);
                Intent ke = new Intent("com.sec.enterprise.knox.intent.action.ENROLL");
                if (!setAgentPackage(context, ke)) {
                    logger.e("enrolled "+result+" but bulk enrollment agent not found");
                    return false;
                }
                ke.putExtra("com.sec.enterprise.knox.intent.extra.APP_SECRET", appSecret);
                ke.putExtra("com.sec.enterprise.knox.intent.extra.RESULT", result);
                // A failure reason is added only to a negative result.
                if (!result)
                    ke.putExtra("com.sec.enterprise.knox.intent.extra.FAILURE_REASON", context.getString(R.string.notenrolled));
                context.sendBroadcast(ke);
                return true;
            }
            else {
                logger.e("enrolled "+result+" without app secret");
                return false;
            }

        } catch (Exception t) {
            logger.e("enrolled "+result, t);
            return false;
        }
    }

    protected static void setEnrollmentPending(boolean enrollmentPending) {
        BulkEnrollmentUtils.enrollmentPending = enrollmentPending;
    }

    public static boolean isEnrollmentPending() {
        return enrollmentPending;
    }

    /**
     * Utility method to extract the server address from the payload of the KME bulk enrollment.
     * @return the server URI, or null if there is no payload or it cannot be parsed
     */
    public static URI getServerURI() {
        // The payload is JSON whose "mdmProfileCustomData" value is itself a JSON object stored as
        // a string. The server address is read from that inner object's "serverURL".
        String jsonPayload = BulkEnrollmentUtils.payload;

        if (jsonPayload == null)
            return null;

        try {
            JSONObject kmePayloadObject = new JSONObject(jsonPayload);
            // getString throws if the key is missing, and the catch below turns that into null.
            String customData = kmePayloadObject.getString("mdmProfileCustomData");
            JSONObject templateObject = new JSONObject(customData);

            // Without "serverURL" this stays empty, and URI.create("") gives an empty relative
            // URI, not null.
            String serverURL = "";
            if (templateObject.has("serverURL")) {
                logger.d("KME JSON contains dpc_server_url");
                serverURL = templateObject.getString("serverURL");
            }
            logger.i("KME Server URL = " + serverURL);
            return URI.create(serverURL);
        } catch (Exception e) {
            logger.e("getServerURL", e);
            return null;
        }
    }
}
