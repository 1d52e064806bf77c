/*
 * Detects whether the Samsung MDM and Knox APIs are present and usable by this app. It combines
 * system-service lookups, version values from Version, device-admin state, permission checks and
 * class-loading probes. The Knox result is cached in the static fields knoxCheckDone, haveKnox and
 * isKnoxOnDevice. haveKnoxAPI, isKnoxAPIOnDevice and the reset and set helpers share these fields,
 * and the public ones among them are synchronized on the class. A missing system service together
 * with a version of -99 is treated as the API being absent.
 */
package com.tellelin.samsungmdm;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.pelvaro.work.log.Logger;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.license.EnterpriseLicenseManager;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;
import com.tellelin.Util;
import com.tellelin.configuration.AdminUtil;
import com.tellelin.configuration.ReadConfig;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Check {

    private static Logger logger = Logger.getLogger("samsungmdm.Check");
    static final public String ENTERPRISE_POLICY = "enterprise_policy";
    private static final int KNOX_NOT_SUPPORTED = -1;
    static final public String KNOX_ENTERPRISE_POLICY = "knox_enterprise_policy";
    /**
     * When true, haveKnoxAPI returns the cached haveKnox without probing. It is set back to false
     * when admin is lost or a permission is missing, so the check reruns.
     */
    private static boolean knoxCheckDone = false;
    private static boolean haveKnox = false;
    /**
     * Set to true once Knox is detected, and never set back to false anywhere in this class.
     */
    private static boolean isKnoxOnDevice = false;
    private static Map<Integer, String> mapStdSDK;

    /**
     * Check if we have Samsung API to communicate with the device. This is for
     * non-admin stage.
     */
    public synchronized static boolean haveSamsungApiOnDevice(Context context) {
        // Absence is reported only when both the service is missing and the version is -99. Either
        // a visible service or any other version counts as present, and admin state is not
        // consulted.
        if ((context.getSystemService(ENTERPRISE_POLICY) == null) && Version.getSdkVersionInt(context) == -99) {
            logger.d1("haveSamsungApiOnDevice: Samsung MDM not found");
            return false;
        }
        return true;
    }

    /**
     * @return <code>true</code> if we have access to the Samsung MDM API.
     *         <code>false</code> otherwise.
     */
    public synchronized static boolean haveSamsungAPI(Context context) {
        logger.d1("++++ haveSamsungAPI()");
        // Either an active device admin or Knox capability satisfies the admin requirement.
        boolean isAdmin = AdminUtil.isAdminActive(context, logger)
                || AdminUtil.isAndroidEnterpriseKnoxCapable(context);
        logger.d1("++++ haveSamsungAPI() isAdminActive? " + isAdmin);

        if ((context.getSystemService(ENTERPRISE_POLICY) == null) && Version.getSdkVersionInt(context) == -99) {
            logger.d1("haveSamsungAPI: Samsung MDM not found");
            return false;
        }

        logger.d1("Samsung MDM version " + Version.getSdkVersion(context) + " (" + Version.getSdkVersionInt(context) + ") found");

        if (!isAdmin)
        {
            logger.d1("Samsung MDM not available until ZDM agent is a device administrator");
            return false;
        }

        // A device detected only by version (service null, version not -99) passes the earlier
        // test but stops here.
        if ((context.getSystemService(ENTERPRISE_POLICY) == null)) {
            logger.d1("Samsung MDM is hidden");
            return false;
        }

        // The probe is not cached, so every call repeats it, and any exception makes the method
        // return false.
        try {
            // Probe call to verify the API is usable
            Apps.getCPU(context, Util.getPackageName(context));
        } catch (Exception e) {
            logger.d1("Samsung MDM cannot be used", e);
            logger.d1(e.getMessage());
            return false;
        }
        logger.d1("++++ Samsung MDM can be used");
        return true;
    }

    /**
     * Needs no Context. NoClassDefFoundError is caught, so missing Knox classes yield false
     * instead of propagating; levels of 0 and above count as present.
     */
    public static boolean hasKnox() {
        try {
            int level = EnterpriseDeviceManager.getAPILevel();
            return level > -1;
        } catch (NoClassDefFoundError | RuntimeException e) {
            return false;
        }
    }

    /**
     * Check if we have Samsung API to communicate with the device.
     */
    public static boolean haveSamsungAPIWithoutAdmin(Context context) {
        // Stricter than haveSamsungApiOnDevice: it requires both a visible service and a version
        // other than -99, and any exception yields false.
        try {
            if ((context.getSystemService(ENTERPRISE_POLICY) != null)
                    && Version.getSdkVersionInt(context) != -99

            ) {
                logger.i("Samsung MDM version " + Version.getSdkVersion(context) + " (" + Version.getSdkVersionInt(context) + ") found");
                return true;
            } else {
                logger.i("Samsung MDM not found");
                return false;
            }
        } catch (Exception e) {
            logger.e("check Samsung MDM get exception ", e);
            return false;
        }
    }

    /**
     * Like resetState, this clears only the done flag; haveKnox and isKnoxOnDevice keep their
     * values until haveKnoxAPI runs again.
     */
    public synchronized static void resetStatus() {
        knoxCheckDone = false;
    }

    public synchronized static void resetState() {
        knoxCheckDone = false;
    }

    /**
     * The checks run cheapest first: the config flag, the Knox remote-control permission on O and
     * later, the legacy permission (checked on every version), haveSamsungAPI, then class
     * presence. On O and later, both permissions must be granted.
     */
    public synchronized static boolean canRemoteControl(Context context) {
        if (!ReadConfig.getSamsungPremiumRS())
            return false;

        PackageManager pm = context.getPackageManager();

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) &&
            pm.checkPermission("com.samsung.android.knox.permission.KNOX_REMOTE_CONTROL",
                Util.getPackageName(context)) == PackageManager.PERMISSION_DENIED) {
            return false;
        }

        if (pm.checkPermission("android.permission.sec.MDM_REMOTE_CONTROL", Util.getPackageName(context)) == PackageManager.PERMISSION_DENIED) {
            return false;
        }
        if (!haveSamsungAPI(context)) {
            return false;
        }
        // Check if the remote control API is present in the system.
        try {
            // On O and later, getInstance runs first, so a missing Knox class surfaces as
            // NoClassDefFoundError, which is caught like ClassNotFoundException.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                EnterpriseDeviceManager.getInstance(context);
                Class.forName("com.samsung.android.knox.remotecontrol.RemoteInjection");
            } else {
                Class.forName("android.app.enterprise.remotecontrol.RemoteInjection");
            }
        } catch (ClassNotFoundException | NoClassDefFoundError noSuchClassEx) {
            logger.w("no Samsung Remote Control API");
            return false;
        }
        logger.i("Samsung Premium Remote Support is enabled");
        return true;
    }

    /**
     * Check if we have Samsung Knox API to communicate with the device.
     * 
     * @return <code>true</code> if Samsung Knox can be used on device. <code>false</code> otherwise.
     */
    public synchronized static boolean haveKnoxAPI(Context context) {
        boolean isAdmin = AdminUtil.isAdminActive(context, logger)
                || AdminUtil.isAndroidEnterpriseKnoxCapable(context);

        // Losing admin discards any cached answer, so a later call with admin active probes again.
        if (!isAdmin) {
            knoxCheckDone = false;
            haveKnox = false;
        }

        // Check once and only once.
        if (knoxCheckDone) {
            logger.i("Samsung Knox : haveKnox ? " + haveKnox);
            return haveKnox;
        }

        // This negative result is cached. Example: with admin active and no Knox, later calls
        // return false from the cache until resetStatus, resetState or loss of admin clears it.
        if (context.getSystemService(KNOX_ENTERPRISE_POLICY) == null
                && "-99".equals(Version.getKnoxVersionString(context))) {
            logger.i("Samsung Knox not found");
            knoxCheckDone = true;
            return false;
        }

        isKnoxOnDevice = true;
        logger.i("Samsung Knox version " + Version.getKnoxVersionString(context) + " found");

        // Returns without setting knoxCheckDone, so each call without admin repeats the detection,
        // while isKnoxOnDevice already records presence.
        if (!isAdmin) {
            logger.w("Samsung Knox not available until ZDM agent is a device administrator");
            return false;
        }
        // From this point the check counts as done. In the hidden-service case that follows, later
        // calls return whatever haveKnox currently holds.
        knoxCheckDone = true;

        if (context.getSystemService(KNOX_ENTERPRISE_POLICY) == null) {
            logger.i("Samsung Knox is hidden");
            return false;
        }

        // Check if permissions were given.

        PackageManager pm = context.getPackageManager();
        String pName = Util.getPackageName(context);

        // The newer container permission is tried first on O and later, then the legacy one;
        // either grant sets haveKnox.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) &&
            pm.checkPermission("com.samsung.android.knox.permission.KNOX_CONTAINER", pName) == PackageManager.PERMISSION_GRANTED) {
            haveKnox = true;
            logger.i("Samsung Knox 3.x and above can be used");
        } else if (pm.checkPermission("android.permission.sec.MDM_ENTERPRISE_CONTAINER",
                pName) == PackageManager.PERMISSION_GRANTED) {
            haveKnox = true;
            logger.i("Samsung Knox below 3.x can be used");
        } else {
            logger.d("Samsung Knox permission not granted yet");
            // Undoing the done flag lets a later call succeed once the permission has been
            // granted.
            knoxCheckDone = false;
            return false;
        }

        logger.i("Samsung Knox : found ");
        return true;
    }

    /**
     * Check if we have Samsung Knox API but without trying to verify if it can really be used.
     * 
     * @return <code>true</code> if Samsung Knox was found on the device. <code>false</code> otherwise.
     */
    public synchronized static boolean isKnoxAPIOnDevice(Context context) {
        // Probes only when there is no cached answer. It can return true while haveKnoxAPI returns
        // false, for example when Knox is found but admin is inactive.
        if (!knoxCheckDone)
            haveKnoxAPI(context);

        logger.i("is Knox on Device ? " + isKnoxOnDevice);
        return isKnoxOnDevice;
    }

    /**
     * On O and later, the getInstance call itself needs the class, so its absence is caught as
     * NoClassDefFoundError; any other exception propagates.
     */
    public static boolean isELMOnDevice(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                EnterpriseLicenseManager.getInstance(context);
                Class.forName("com.samsung.android.knox.license.EnterpriseLicenseManager");
            } else {
                Class.forName("android.app.enterprise.license.EnterpriseLicenseManager");
            }
        } catch (ClassNotFoundException | NoClassDefFoundError noSuchClassEx) {
            return false;
        }
        return true;
    }

    public static boolean isKLMSOnDevice(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                KnoxEnterpriseLicenseManager.getInstance(context);
                Class.forName("com.samsung.android.knox.license.KnoxEnterpriseLicenseManager");
            } else {
                Class.forName("com.sec.enterprise.knox.license.KnoxEnterpriseLicenseManager");
            }
        } catch (ClassNotFoundException | NoClassDefFoundError noSuchClassEx) {
            return false;
        }
        return true;
    }

    /**
     * Built once and then shared as an unmodifiable map. Keys are sparse, so get on an absent key
     * such as 16 returns null. The method is not synchronized, so concurrent first calls may each
     * build an equal map.
     */
    public static Map<Integer, String> loadStandardSDKVersion() {
        if (mapStdSDK == null) {
            Map<Integer, String> mapSDK = new HashMap<>();
            mapSDK.put(14, "5.3");
            mapSDK.put(15, "5.4");
            mapSDK.put(17, "5.5");
            mapSDK.put(19, "5.6");
            mapSDK.put(20, "5.7");
            mapSDK.put(22, "5.8");
            mapSDK.put(23, "5.9");
            mapSDK.put(24, "6.0");
            mapStdSDK = Collections.unmodifiableMap(mapSDK);
        }
        return mapStdSDK;
    }

    static boolean isKnoxCheckDone() {
        return knoxCheckDone;
    }

    /**
     * Marks the check done without changing haveKnox, so a later haveKnoxAPI call with admin
     * active returns the current haveKnox without probing.
     */
    static void setKnoxCheckDone() {
        knoxCheckDone = true;
    }

}
