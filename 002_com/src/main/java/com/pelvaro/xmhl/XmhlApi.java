package com.pelvaro.xmhl;

import android.content.ActivityNotFoundException;
import android.content.Context;

/**
 * The public face of the XMHL library: what the companion apps share through SecureStorage
 * (sign-in info, store URL, app aggregation, token lifetime) and what Info reports about them.
 */
public class XmhlApi extends SecureStorage {

    protected XmhlApi() {
    }

    public static SecureStorage.AuthInfo getAuthInfo(Context context) {
        return SecureStorage.getAuthInfo(context);
    }

    public static void setAuthInfo(Context context, SecureStorage.AuthInfo authInfo) {
        SecureStorage.setAuthInfo(context, authInfo);
    }

    public static void clearAuthInfo(Context context) {
        new XmhlApi().removeObject(context, AUTH_INFO_OBJ);
    }

    public static void setSFaaSStoreUrl(Context context, String storeUrl) {
        setObject(context, SFAAS_STORE_URL, storeUrl);
    }

    /** 1 when mobile app aggregation is on, 0 when off, -1 when never set. */
    public static int getSecureHubMobileAppAggregationValue(Context context) {
        Object value = getObject(context, SECUREHUB_MOBILE_APP_AGGREGATION);
        return (value instanceof Integer) ? (Integer) value : XMHLConstants.MOBILE_APP_AGGREGATION_NOT_FOUND;
    }

    public static void setSecureHubMobileAppAggregationValue(Context context, int value) {
        setObject(context, SECUREHUB_MOBILE_APP_AGGREGATION, Integer.valueOf(value));
    }

    /** The token lifetime in seconds, or INVALID_ATHENA_TOKEN_DURATION when none is stored. */
    public static long getAthenaTokenDurationInSeconds(Context context) {
        Object value = getObject(context, ATHENA_TOKEN_DURATION);
        return (value instanceof Long) ? (Long) value : XMHLConstants.INVALID_ATHENA_TOKEN_DURATION;
    }

    public static void setAthenaTokenDurationInSeconds(Context context, long seconds) {
        setObject(context, ATHENA_TOKEN_DURATION, Long.valueOf(seconds));
    }

    public static void clearAthenaTokenDuration(Context context) {
        new XmhlApi().removeObject(context, ATHENA_TOKEN_DURATION);
    }

    public static int getCurrentXMHLVersion() {
        return XMHLConstants.CURRENT_XMHL_VERSION;
    }

    public static Info.ReceiverInfo getReceiverInfo(Context context) {
        return Info.getReceiverInfo(context);
    }

    public static void goToPlayStoreForReceiver(Context context) throws ActivityNotFoundException {
        Installer.goToPlayStoreForReceiver(context);
    }
}
