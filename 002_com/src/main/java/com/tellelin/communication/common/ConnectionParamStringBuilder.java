/*
 * Builds the URL-encoded query string for the SHTP connect request. It is built from the
 * connection parameters, the device's enrollment state, the active network and the root-check
 * settings. Callers set optional values through the chained with methods, then call
 * getParamString. That method joins five parameter groups in a fixed order: base, credentials,
 * enrollment mode, network, device. The result starts with "v=" and each later group adds
 * "&"-prefixed pairs. Building it has a side effect in the Athena case: the auth code that gets
 * sent is deleted from the secret vault.
 */
package com.tellelin.communication.common;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.pelvaro.work.EMM.EMMUtil;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.security.GenericSecretVault;
import com.tellelin.Util;
import com.tellelin.certificate.Cert;
import com.tellelin.communication.ConnectionParameters;
import com.tellelin.configuration.AdminUtil;
import com.tellelin.samsungmdm.AttestationCheck;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class ConnectionParamStringBuilder {
    /**
     * Charset name passed to URLEncoder for credentials, auth code, the enrollment device ID and
     * the network info string.
     */
    public static final String UTF_8 = "UTF-8";

    private static Logger logger =
            Logger.getLogger(ConnectionParamStringBuilder.class.getSimpleName());

    private Context mContext;

    private ConnectionParameters mConnectionParameters;
    /**
     * Read while building, so any with call must come before getParamString to take effect.
     */
    private boolean mResume;
    private String mCertif;
    /**
     * Only its remainder modulo 1000 is sent, so the "d" value cycles within 0..999 for
     * non-negative counters.
     */
    private int mRequestCounter;
    private boolean mIsFcmAvailable;

    /**
     * Sets the defaults used when no with method is called: no resume, no CSR, counter 1, FCM
     * unavailable.
     */
    public ConnectionParamStringBuilder(Context context,
            ConnectionParameters connectionParameters) {
        mContext = context;

        mConnectionParameters = connectionParameters;

        // Default parameter values
        mResume = false;
        mCertif = null;
        mRequestCounter = 1;
        mIsFcmAvailable = false;
    }

    /**
     * Each with method stores one value and returns this, so calls can be chained.
     */
    public ConnectionParamStringBuilder withResume(boolean resume) {
        mResume = resume;
        return this;
    }

    public ConnectionParamStringBuilder withCSR(String certif) {
        mCertif = certif;
        return this;
    }

    public ConnectionParamStringBuilder withRequestCounter(int requestCounter) {
        mRequestCounter = requestCounter;
        return this;
    }

    public ConnectionParamStringBuilder withFcmAvailability(boolean isFcmAvailable) {
        mIsFcmAvailable = isFcmAvailable;
        return this;
    }

    /**
     * The groups are concatenated in this order. Only the base group lacks a leading "&", so it
     * must stay first. If any URL encoding throws UnsupportedEncodingException, the whole build is
     * abandoned and null is returned, so callers must handle null.
     */
    public String getParamString() {
        try {
            // comms params to build into paramString:
            String paramString = getBaseParameters();
            paramString += getCredentialParameters();
            paramString += getEnrollmentModeParameters();
            paramString += getNetWorkParameters();
            paramString += getDeviceParameters();

            return paramString;
        } catch (UnsupportedEncodingException ex) {
            logger.e("", ex);
            return null;
        }
    }

    /**
     * Produces the mandatory leading pairs. Example: device ID "a b", counter 1234, no CSR, SAG
     * supported and FCM unavailable gives "v=3&s=a+b&d=234&c=&x=Android&f=aaaaaaaa0a". The two %s
     * slots in "f" become "a" when the capability is present and "0" when it is not. The CSR is
     * inserted without URL encoding.
     */
    public String getBaseParameters() throws UnsupportedEncodingException {
        // Generate deviceID
        String deviceId = ((mConnectionParameters.getDeviceId() == null) ?
                "" : URLEncoder.encode(mConnectionParameters.getDeviceId(), "UTF-8"));

        boolean isSAGEnabled = AttestationCheck.canDo(mContext);

        // FCM availability is reported as a capability
        String paramString =
                String.format(Locale.ENGLISH, "v=%d&s=%s&d=%d&c=%s&x=Android&f=aaaa%saaa%sa",
                        (short) 3,
                        deviceId,
                        mRequestCounter % 1000,
                        mCertif == null ? "" : mCertif,
                        isSAGEnabled ? "a" : "0",
                        mIsFcmAvailable ? "a" : "0");
        return paramString;
    }

    /**
     * Each credential that is null is left out entirely. An empty string still yields its key with
     * an empty value, for example "&u=". Present values are always appended in the order u, p, k,
     * cat, m, code.
     */
    public String getCredentialParameters() throws UnsupportedEncodingException {
        // Convert credentials from user to URL encoded strings
        String user = mConnectionParameters.getUser() == null ? null :
                URLEncoder.encode(mConnectionParameters.getUser(), UTF_8);
        String password = mConnectionParameters.getPassword() == null ? null :
                URLEncoder.encode(mConnectionParameters.getPassword(), UTF_8);
        String token = mConnectionParameters.getToken() == null ? null :
                URLEncoder.encode(mConnectionParameters.getToken(), UTF_8);
        String cemAuthToken =
                mConnectionParameters.getCemAuthToken() == null ? null :
                URLEncoder.encode(mConnectionParameters.getCemAuthToken(), UTF_8);
        String pin = mConnectionParameters.getPin() == null ? null :
                URLEncoder.encode(mConnectionParameters.getPin(), UTF_8);
        String athenaAuthCode = getAthenaAuthCode();

        String paramString = "";

        if (user != null) {
            paramString = paramString + "&u=" + user;
        }

        if (password != null) {
            paramString = paramString + "&p=" + password;
        }

        if (token != null) {
            paramString = paramString + "&k=" + token;
        }

        if (cemAuthToken != null) {
            paramString = paramString + "&cat=" + cemAuthToken;
        }

        if (pin != null) {
            paramString = paramString + "&m=" + pin;
        }

        if (athenaAuthCode != null) {
            paramString = paramString + "&code=" + athenaAuthCode;
        }

        return paramString;
    }

    /**
     * Returns null unless the connection is Athena. authcode1 takes priority. Whichever code is
     * read is deleted from the vault, so each stored code is sent at most once. When authcode1
     * exists, authcode2 is kept for a later build. When authcode1 is absent, authcode2 is deleted
     * even if it was also missing.
     */
    public String getAthenaAuthCode() throws UnsupportedEncodingException {
        String athenaAuthCode = null;
        if (mConnectionParameters.isAthena()) {
            logger.d("Athena case, add auth code");
            // Check AUTHCODE1 first, if present use it. Otherwise get AUTHCODE2.
            athenaAuthCode = GenericSecretVault.getStringValue(mContext, "authcode1");
            if (athenaAuthCode == null) {
                logger.d("SHTP using AUTHCODE2");
                athenaAuthCode = GenericSecretVault.getStringValue(mContext, "authcode2");
                GenericSecretVault.deleteItem(mContext, "authcode2");
            } else {
                logger.d("SHTP using AUTHCODE1");
                GenericSecretVault.deleteItem(mContext, "authcode1");
            }

            if (athenaAuthCode != null) {
                athenaAuthCode = URLEncoder.encode(athenaAuthCode, UTF_8);
            }
        }

        return athenaAuthCode;
    }

    /**
     * The device ID here comes from the settings content provider, not from mConnectionParameters
     * as in getBaseParameters.
     */
    public String getEnrollmentModeParameters() throws UnsupportedEncodingException {
        // Generate deviceID
        String deviceID = getDeviceId(mContext).equals("") ?
                "" : URLEncoder.encode(getDeviceId(mContext), UTF_8);

        String paramString = "";

        // Resume is signalled only by presence; a false value adds nothing.
        if (mResume) {
            paramString += "&r=R";
        }

        // Enrollment Mode support:: Work Profile and device Mode for COSU and COPE
        if (AdminUtil.isAdminActive(mContext, logger) ||
                AdminUtil.isWorkProfileProvisioned(mContext)) {
            // From Device Admin activated or Work Profile
        } else {
            // Added only when neither an active device admin nor a provisioned work profile
            // exists.
            paramString += "&b=1";
        }
        logger.d("Check device owner mode= " + EMMUtil.isDeviceOwner(mContext));

        // add server mode to the shtp request
        if (!WorkUtils.getServerMode(mContext).equals("")) {
            paramString += "&em=" + WorkUtils.getServerMode(mContext);
        }

        // Scenario: COPE Mode
        if (WorkUtils.isCopeEnabledForUser(mContext)) {
            logger.i("COPE mode");
            paramString += "&ds=5";
            paramString += "&di=" + deviceID;
        } else if (EMMUtil.isDeviceOwner(mContext)) {
            paramString += "&di=" + deviceID;

            String cosuDeviceId = WorkUtils.getCosuDeviceId(mContext);
            if (!TextUtils.isEmpty(cosuDeviceId)) {
                // Scenario: COSU MODE
                logger.i("COSU mode");
                paramString += "&ds=4";
                paramString += "&cdi=" + cosuDeviceId;
            } else {
                // Normal Device Owner MODE
                logger.i("Device owner mode");
                // Fill di, but not cdi
                paramString += "&ds=1";
            }
        } else if (AdminUtil.isWorkProfileProvisioned(mContext)) {
            logger.d("Profile Owner Mode= " + AdminUtil.isWorkProfileProvisioned(mContext));
            paramString += "&di=" + deviceID;
        }

        return paramString;
    }


    /**
     * Adds nothing when there is no connected active network. Any exception is logged at debug
     * level and also yields an empty string, because the group is only appended at the end.
     */
    public String getNetWorkParameters() {
        String paramString = "";

        try {
            ConnectivityManager cm =
                    (ConnectivityManager) mContext
                            .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                boolean isRoaming = info.isRoaming();
                short netType = 0;
                short netSubtype = 0;
                short ntype = (short) info.getType();
                short stype = (short) info.getSubtype();
                // Encoding for usage in URL. The type name might contain
                // invalid characters for URLs.
                String infoString =
                        URLEncoder.encode((info.getTypeName() + " " + info
                                .getSubtypeName()).trim(), UTF_8);
                // Mobile connections map known subtypes to fixed codes with n=1. Wi-Fi always
                // sends n=2 and t=2. Any other type sends 0 and 0.
                if (ntype == ConnectivityManager.TYPE_MOBILE) {
                    netType = 1;
                    switch (stype) {
                        case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                            netSubtype = 0;
                            break;
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                            netSubtype = 2;
                            break;
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                            netSubtype = 6;
                            break;
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                            netSubtype = 7;
                            break;
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                            netSubtype = 1;
                            break;
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                            netSubtype = 4;
                            break;
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                            netSubtype = 3;
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                            netSubtype = 10;
                            break;
                        default:
                            logger.d1("netSubtype:" + stype);
                            // Unmapped subtypes are reported as they are
                            netSubtype = stype;
                            break;
                    }
                } else if (ntype == ConnectivityManager.TYPE_WIFI) {
                    netType = 2;
                    netSubtype = 2;
                } else {
                    netType = 0;
                    netSubtype = 0;
                }

                // Example: a connected, non-roaming Wi-Fi network yields "&i=WIFI&n=2&t=2&a=0"
                // when the subtype name is empty.
                paramString += String
                        .format(Locale.ENGLISH, "&i=%s&n=%d&t=%d&a=%d",
                                infoString, netType, netSubtype,
                                isRoaming ? 1 : 0);
            }
        } catch (Exception e) {
            logger.d("", e);
        }
        return paramString;
    }

    /**
     * The "sac" pair is always sent. "j" carries the root status and is sent when attestation is
     * disabled, or when FTU is incomplete and a CSR was supplied. For example, attestation
     * enabled, FTU incomplete and a CSR set gives "&j=0&sac=1" on an unrooted device with the
     * policy present.
     */
    public String getDeviceParameters() {
        String paramString = "";

        // Root check is left out when SafetyNet attestation is enabled and FTU is complete or no CSR is sent
        if (!WorkUtils.isSafetyNetAttestEnabled(mContext) || (!WorkUtils.isFtuComplete(mContext) && mCertif != null)
        ) {
            logger.d("Including root check in SHTP connect. SafetyNetEnabled: " + WorkUtils.isSafetyNetAttestEnabled(mContext) + " FTU completed: " + WorkUtils.isFtuComplete(mContext) + " CSR null: " + (mCertif == null));
            boolean rooted = Util.isRooted(mContext);
            paramString += String.format(Locale.ENGLISH, "&j=%d&sac=%d", rooted ? 1 : 0, Cert.hasZsaPolicy(mContext) ? 1 : 0);
        } else {
            logger.d("Do not include root check in SHTP connect. SafetyNetEnabled: " + WorkUtils.isSafetyNetAttestEnabled(mContext) + " FTU completed: " + WorkUtils.isFtuComplete(mContext) + " CSR null: " + (mCertif == null));
            paramString += String.format(Locale.ENGLISH, "&sac=%d", Cert.hasZsaPolicy(mContext) ? 1 : 0);

        }
        return paramString;
    }

    /**
     * Queries the provider with "android_id" as the selection argument and reads column 1 of the
     * first row as a decimal long. It returns that value in hex, for example "255" becomes "ff".
     * The result is an empty string when there is no cursor, no row, fewer than two columns, or a
     * non-numeric value.
     */
    private String getDeviceId(Context context) {
        Cursor cursor;
        Uri db = Uri.parse("content://com.google.android.gsf.gservices");
        String[] mLoginKeys = { "android_id" };

        cursor =
                context.getContentResolver().query(db, null, null, mLoginKeys,
                        null);
        if (cursor != null && cursor.moveToFirst()) {
            if (cursor.getColumnCount() >= 2) {
                try {
                    return Long.toHexString(Long.parseLong(cursor
                            .getString(1)));
                } catch (NumberFormatException e) {
                    return "";
                } finally {
                    // Closes the cursor on both the parsed and the NumberFormatException return
                    // paths.
                    cursor.close();
                }
            }
        }
        // Reached only when the column branch did not return, so the cursor is closed exactly once
        // on every path.
        if (cursor != null) {
            cursor.close();
        }
        return "";
    }
}
