/*
 * Stand-in for the outside work-container app (package com.google.android.apps.work.core) that
 * AfwAppPolicyManager binds with the action android.afw.app.admin.IAfwAppPolicyManagerService. Written
 * from AfwAppPolicyManager's calls: it keeps the policy it is given in memory for one simulated work
 * container, records each call in CALLS, and answers what was set. Logs are not available. A test
 * hands its binder to the bind (Robolectric) and installs the package.
 */
package standin.anyconnect;

import android.afw.app.admin.AfwAppEnterpriseAppInfo;
import android.afw.app.admin.AfwAppExtensionInfo;
import android.afw.app.admin.AfwAppPolicyManagerErrorCode;
import android.afw.app.admin.IAfwAppPolicyManagerService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WorkContainerPolicyService extends IAfwAppPolicyManagerService.Stub {

    public static final String PACKAGE = "com.google.android.apps.work.core";
    static final int API_VERSION = 1;

    /** The names of the calls, in order. */
    public final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());

    final Map<String, Object> mValues = new HashMap<String, Object>();
    final Map<String, AfwAppEnterpriseAppInfo> mWhitelist = new LinkedHashMap<String, AfwAppEnterpriseAppInfo>();
    final Map<String, byte[]> mCaCerts = new LinkedHashMap<String, byte[]>();
    final Map<String, byte[]> mKeyPairs = new HashMap<String, byte[]>();
    boolean mProvisioned;
    boolean mWiped;
    String mPassword;
    public int mLocks;
    int mPasswordPrompts;

    /** Records the call; it succeeds unless the method sets another code. */
    private void call(String name, AfwAppPolicyManagerErrorCode errorCode) {
        CALLS.add(name);
        errorCode.setErrorCode(AfwAppPolicyManagerErrorCode.NO_ERROR);
    }

    private int intValue(String key) {
        Object v = mValues.get(key);
        return v == null ? 0 : (Integer) v;
    }

    private void addAll(AfwAppEnterpriseAppInfo[] infos) {
        if (infos != null) {
        for (AfwAppEnterpriseAppInfo info : infos) {
            mWhitelist.put(info.getEnterpriseAppPackageName(), info);
        }
        }
    }

    /** What a setter was given, by the name that follows "set" (first letter lower case). */
    public Object value(String key) {
        return mValues.get(key);
    }

    @Override
    public boolean isContainerProvisioned(AfwAppPolicyManagerErrorCode errorCode) {
        call("isContainerProvisioned", errorCode);
        return mProvisioned;
    }

    @Override
    public void startProvisioning(String packageName, int passwordQuality, int passwordMinimumLength, android.os.Bundle options, AfwAppPolicyManagerErrorCode errorCode) {
        call("startProvisioning", errorCode);
        mProvisioned = true;
        mValues.put("passwordQuality", passwordQuality);
        mValues.put("passwordMinimumLength", passwordMinimumLength);
    }

    @Override
    public boolean addEnterpriseAppSignatureToWhitelist(AfwAppEnterpriseAppInfo[] appInfo, AfwAppPolicyManagerErrorCode errorCode) {
        call("addEnterpriseAppSignatureToWhitelist", errorCode);
        addAll(appInfo);
        return true;
    }

    @Override
    public AfwAppEnterpriseAppInfo[] getEnterpriseAppSignatureWhitelist(AfwAppPolicyManagerErrorCode errorCode) {
        call("getEnterpriseAppSignatureWhitelist", errorCode);
        return mWhitelist.values().toArray(new AfwAppEnterpriseAppInfo[0]);
    }

    @Override
    public boolean removeEnterpriseAppSignatureFromWhitelist(String pkgName, AfwAppPolicyManagerErrorCode errorCode) {
        call("removeEnterpriseAppSignatureFromWhitelist", errorCode);
        return mWhitelist.remove(pkgName) != null;
    }

    @Override
    public boolean isActivePasswordSufficient(AfwAppPolicyManagerErrorCode errorCode) {
        call("isActivePasswordSufficient", errorCode);
        return mPassword != null && mPassword.length() >= intValue("passwordMinimumLength");
    }

    @Override
    public void promptForNewPassword(AfwAppPolicyManagerErrorCode errorCode) {
        call("promptForNewPassword", errorCode);
        mPasswordPrompts++;
    }

    @Override
    public boolean resetPassword(String password, AfwAppPolicyManagerErrorCode errorCode) {
        call("resetPassword", errorCode);
        if (password == null || password.length() < intValue("passwordMinimumLength")) {
            errorCode.setErrorCode(AfwAppPolicyManagerErrorCode.INVALID_ARGUMENT);
            return false;
        }
        mPassword = password;
        return true;
    }

    @Override
    public void setPasswordQuality(int passwordQuality, AfwAppPolicyManagerErrorCode errorCode) {
        call("setPasswordQuality", errorCode);
        mValues.put("passwordQuality", passwordQuality);
    }

    @Override
    public int getPasswordQuality(AfwAppPolicyManagerErrorCode errorCode) {
        call("getPasswordQuality", errorCode);
        return intValue("passwordQuality");
    }

    @Override
    public void setPasswordMinimumLength(int passwordMinimumLength, AfwAppPolicyManagerErrorCode errorCode) {
        call("setPasswordMinimumLength", errorCode);
        mValues.put("passwordMinimumLength", passwordMinimumLength);
    }

    @Override
    public int getPasswordMinimumLength(AfwAppPolicyManagerErrorCode errorCode) {
        call("getPasswordMinimumLength", errorCode);
        return intValue("passwordMinimumLength");
    }

    @Override
    public void setPasswordHistoryLength(int passwordHistoryLength, AfwAppPolicyManagerErrorCode errorCode) {
        call("setPasswordHistoryLength", errorCode);
        mValues.put("passwordHistoryLength", passwordHistoryLength);
    }

    @Override
    public int getPasswordHistoryLength(AfwAppPolicyManagerErrorCode errorCode) {
        call("getPasswordHistoryLength", errorCode);
        return intValue("passwordHistoryLength");
    }

    @Override
    public void setPasswordExpirationTimeout(long expiration, AfwAppPolicyManagerErrorCode errorCode) {
        call("setPasswordExpirationTimeout", errorCode);
        mValues.put("passwordExpirationTimeout", expiration);
    }

    @Override
    public long getPasswordExpirationTimeout(AfwAppPolicyManagerErrorCode errorCode) {
        call("getPasswordExpirationTimeout", errorCode);
        Object v = mValues.get("passwordExpirationTimeout");
        return v == null ? 0L : (Long) v;
    }

    @Override
    public void setMaximumFailedPasswordsForWipe(int num, AfwAppPolicyManagerErrorCode errorCode) {
        call("setMaximumFailedPasswordsForWipe", errorCode);
        mValues.put("maximumFailedPasswordsForWipe", num);
    }

    @Override
    public int getMaximumFailedPasswordsForWipe(AfwAppPolicyManagerErrorCode errorCode) {
        call("getMaximumFailedPasswordsForWipe", errorCode);
        return intValue("maximumFailedPasswordsForWipe");
    }

    @Override
    public void setMaximumTimeToLock(long timeMs, AfwAppPolicyManagerErrorCode errorCode) {
        call("setMaximumTimeToLock", errorCode);
        mValues.put("maximumTimeToLock", timeMs);
    }

    @Override
    public long getMaximumTimeToLock(AfwAppPolicyManagerErrorCode errorCode) {
        call("getMaximumTimeToLock", errorCode);
        Object v = mValues.get("maximumTimeToLock");
        return v == null ? 0L : (Long) v;
    }

    @Override
    public void lockNow(AfwAppPolicyManagerErrorCode errorCode) {
        call("lockNow", errorCode);
        mLocks++;
    }

    @Override
    public void setCopyPastePolicy(int flag, AfwAppPolicyManagerErrorCode errorCode) {
        call("setCopyPastePolicy", errorCode);
        mValues.put("copyPastePolicy", flag);
    }

    @Override
    public int getCopyPastePolicy(AfwAppPolicyManagerErrorCode errorCode) {
        call("getCopyPastePolicy", errorCode);
        return intValue("copyPastePolicy");
    }

    @Override
    public void setNotificationPolicy(int flag, AfwAppPolicyManagerErrorCode errorCode) {
        call("setNotificationPolicy", errorCode);
        mValues.put("notificationPolicy", flag);
    }

    @Override
    public int getNotificationPolicy(AfwAppPolicyManagerErrorCode errorCode) {
        call("getNotificationPolicy", errorCode);
        return intValue("notificationPolicy");
    }

    @Override
    public void setIMEWhitelist(String[] strSet, AfwAppPolicyManagerErrorCode errorCode) {
        call("setIMEWhitelist", errorCode);
        mValues.put("iMEWhitelist", strSet);
    }

    @Override
    public String[] getIMEWhitelist(AfwAppPolicyManagerErrorCode errorCode) {
        call("getIMEWhitelist", errorCode);
        return (String[]) mValues.get("iMEWhitelist");
    }

    @Override
    public void setApplicationRestrictions(String packageName, android.os.Bundle settings, AfwAppPolicyManagerErrorCode errorCode) {
        call("setApplicationRestrictions", errorCode);
        mValues.put("restrictions:" + packageName, settings);
    }

    @Override
    public android.os.Bundle getApplicationRestrictions(String packageName, AfwAppPolicyManagerErrorCode errorCode) {
        call("getApplicationRestrictions", errorCode);
        return (android.os.Bundle) mValues.get("restrictions:" + packageName);
    }

    @Override
    public void setScreenshotsEnabled(boolean isEnabled, AfwAppPolicyManagerErrorCode errorCode) {
        call("setScreenshotsEnabled", errorCode);
        mValues.put("screenshotsEnabled", isEnabled);
    }

    @Override
    public boolean getScreenshotsEnabled(AfwAppPolicyManagerErrorCode errorCode) {
        call("getScreenshotsEnabled", errorCode);
        Object v = mValues.get("screenshotsEnabled");
        return v == null || (Boolean) v;
    }

    @Override
    public void setContactSharingPolicy(int policy, AfwAppPolicyManagerErrorCode errorCode) {
        call("setContactSharingPolicy", errorCode);
        mValues.put("contactSharingPolicy", policy);
    }

    @Override
    public int getContactSharingPolicy(AfwAppPolicyManagerErrorCode errorCode) {
        call("getContactSharingPolicy", errorCode);
        return intValue("contactSharingPolicy");
    }

    @Override
    public void wipeData(AfwAppPolicyManagerErrorCode errorCode) {
        call("wipeData", errorCode);
        mWiped = true;
        mProvisioned = false;
        mValues.clear();
    }

    @Override
    public boolean installCaCert(byte[] certBuffer, AfwAppPolicyManagerErrorCode errorCode) {
        call("installCaCert", errorCode);
        mCaCerts.put(java.util.Arrays.hashCode(certBuffer) + "", certBuffer);
        return true;
    }

    @Override
    public boolean uninstallCaCertByBytes(byte[] certBuffer, AfwAppPolicyManagerErrorCode errorCode) {
        call("uninstallCaCertByBytes", errorCode);
        return mCaCerts.remove(java.util.Arrays.hashCode(certBuffer) + "") != null;
    }

    @Override
    public String[] getInstalledCaCerts(AfwAppPolicyManagerErrorCode errorCode) {
        call("getInstalledCaCerts", errorCode);
        return mCaCerts.keySet().toArray(new String[0]);
    }

    @Override
    public byte[] getInstalledCaCert(String alias, AfwAppPolicyManagerErrorCode errorCode) {
        call("getInstalledCaCert", errorCode);
        return mCaCerts.get(alias);
    }

    @Override
    public boolean uninstallAllUserCaCerts(AfwAppPolicyManagerErrorCode errorCode) {
        call("uninstallAllUserCaCerts", errorCode);
        mCaCerts.clear();
        return true;
    }

    @Override
    public boolean hasCaCertInstalled(byte[] certBuffer, AfwAppPolicyManagerErrorCode errorCode) {
        call("hasCaCertInstalled", errorCode);
        return mCaCerts.containsKey(java.util.Arrays.hashCode(certBuffer) + "");
    }

    @Override
    public boolean installKeyPair(byte[] privateKey, byte[] pemEncodedCertificate, String alias, AfwAppPolicyManagerErrorCode errorCode) {
        call("installKeyPair", errorCode);
        mKeyPairs.put(alias, pemEncodedCertificate);
        return true;
    }

    @Override
    public int getAfwAppApiVersion(AfwAppPolicyManagerErrorCode errorCode) {
        call("getAfwAppApiVersion", errorCode);
        return API_VERSION;
    }

    @Override
    public void setExtension(AfwAppExtensionInfo extensionConfig, AfwAppPolicyManagerErrorCode errorCode) {
        call("setExtension", errorCode);
        mValues.put("extension", extensionConfig);
    }

    @Override
    public void setExtensionConfiguration(String extensionPackageName, android.os.Bundle extensionConfig, AfwAppPolicyManagerErrorCode errorCode) {
        call("setExtensionConfiguration", errorCode);
        mValues.put("extensionConfiguration:" + extensionPackageName, extensionConfig);
    }

    @Override
    public void blockAfwApp(String strReason, AfwAppPolicyManagerErrorCode errorCode) {
        call("blockAfwApp", errorCode);
        mValues.put("blocked", strReason);
    }

    @Override
    public void unblockAfwApp(AfwAppPolicyManagerErrorCode errorCode) {
        call("unblockAfwApp", errorCode);
        mValues.remove("blocked");
    }

    @Override
    public void finishProvisioning(AfwAppEnterpriseAppInfo[] afwAppEnterpriseAppInfo, AfwAppPolicyManagerErrorCode errorCode) {
        call("finishProvisioning", errorCode);
        mProvisioned = true;
        addAll(afwAppEnterpriseAppInfo);
    }

    @Override
    public android.os.ParcelFileDescriptor getLogs(AfwAppPolicyManagerErrorCode errorCode) {
        call("getLogs", errorCode);
        errorCode.setErrorCode(AfwAppPolicyManagerErrorCode.UNKNOWN);
        return null;
    }

    @Override
    public void setMdmLibVersion(int mdmLibVersion, AfwAppPolicyManagerErrorCode errorCode) {
        call("setMdmLibVersion", errorCode);
        mValues.put("mdmLibVersion", mdmLibVersion);
        }
}
