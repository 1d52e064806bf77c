/*
 * Wraps Knox container management for the agent: finding the container id, creating and removing
 * the container, locking, unlocking, resetting its password, binding apps to a VPN profile,
 * enabling, installing and removing apps, and applying password rules. Nearly every public method
 * starts with getId and then accepts either a device owner or a container id, and builds a
 * KnoxContainerManager for that id. Shared static state includes a cached EnterpriseKnoxManager
 * with the context that getEKM needs to create it, a test switch that lets getId skip Knox
 * entirely, and done/result flags read by the install and removal waits. The synchronized methods
 * all lock on the class, so create, getStatus, lock, unlock, pwdReset and appInstall never overlap
 * with each other.
 */
package com.tellelin.samsungmdm;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.pelvaro.work.EMM.EMMUtil;
import com.pelvaro.work.analytics.AnalyticsHelper;
import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.log.Logger;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.accounts.ExchangeAccountPolicy;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.browser.BrowserPolicy;
import com.samsung.android.knox.container.BasePasswordPolicy;
import com.samsung.android.knox.container.KnoxContainerManager;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;
import com.samsung.android.knox.net.vpn.GenericVpnPolicy;
import com.tellelin.Util;
import com.tellelin.communication.SHTP;
import com.tellelin.configuration.AdminFunction;
import com.tellelin.configuration.AdminUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Container {
    static final Logger logger = Logger.getLogger("samsungmdm.Container");
    /**
     * Stays null until setEKM injects a manager or the first getEKM call fetches one; after that,
     * getEKM returns this instance without asking Knox again.
     */
    private static EnterpriseKnoxManager m_enterpriseKnoxManager = null;
    /**
     * Returned by getId in place of the real container id while test is true.
     */
    private static int testID;
    /**
     * appInstallDone and appInstallResult are written only by appInstall, and appRemoveDone and
     * appRemoveResult only by appRemove. Being static, they carry over from one call to the next
     * unless reset.
     */
    private static boolean appInstallDone = false;
    private static boolean appInstallResult = false;
    private static boolean appRemoveDone = false;
    private static boolean appRemoveResult = false;
    /**
     * Set by create() or getEKM(Context). getEKM relies on it.
     */
    private static Context context = null;
    /**
     * When true, getId returns testID and never queries KnoxContainerManager, so every method
     * built on getId sees the injected id.
     */
    private static boolean test = false;

    /**
     * Package-private test hook, used together with setTestId to fake the container id.
     */
    static void setTest(boolean value) {
        test = value;
    }

    static void setTestId(int id) {
        testID = id;
    }

    /**
     * Injects a manager for getEKM to return as is; passing null makes the next getEKM call fetch
     * one again.
     */
    static void setEKM(EnterpriseKnoxManager mDpm) {
        m_enterpriseKnoxManager = mDpm;
    }

    /**
     * Lazily fetches and caches the manager unless setEKM injected one. The fallback uses the
     * stored context, so it depends on create() or getEKM(Context) having run.
     */
    static EnterpriseKnoxManager getEKM() {
        EnterpriseKnoxManager ekm = m_enterpriseKnoxManager;
        if (ekm == null) {

            ekm = EnterpriseKnoxManager.getInstance(context);
            m_enterpriseKnoxManager = ekm;
        }
        return ekm;
    }

    /**
     * Stores the application context only if no context is stored yet. Later calls with another
     * context keep the first one, then delegate to the no-argument getEKM.
     */
    private static EnterpriseKnoxManager getEKM(Context context) {
        if (Container.context == null)
            Container.context = context.getApplicationContext();
        return getEKM();
    }

    /**
     * Gives the first id in the Knox container list, or 0 when the list is null or empty; for
     * example, [101, 102] yields 101. Callers treat 0 as "no container", except for a device
     * owner, where 0 still selects a target.
     */
    public static int getId(Context context) {
        if (test)
            return testID;

        int id = 0;
        List<Integer> containerList = KnoxContainerManager.getContainers();
        if (containerList != null && containerList.size() != 0) {
            id = containerList.get(0);
        }
        return id;
    }

    /**
     * Checks if the container exists
     *
     * @return container exists
     */
    public static boolean exists(Context context) {

        // True for a device owner with id 0 or for any positive id. A non-owner with id 0, or any
        // negative id, yields false. An owner that has a positive id takes the second branch.
        int id = getId(context);
        if (EMMUtil.isDeviceOwner(context) && (id == 0)) {
            logger.i(" Device owner with a container created.");
            return true;
        } else if (id > 0)
            return true;
        return false;
    }

    /**
     * Perform a selective wipe by removing the container and deactivating the Knox license.
     *
     * @return true if the selective wipe was successful.
     * @throws SecurityException
     */

    public static boolean selectiveWipe(Context context) throws SecurityException {
        // Both branches do the same thing: the license is deactivated before removal is tried, so
        // it stays deactivated even when removal fails. The method returns true only when
        // removeContainer returns 0. A device owner with id 0 passes 0 to removeContainer.
        int id = getId(context);
        logger.i("Samsung container exists with id : " + id);
        if (EMMUtil.isDeviceOwner(context) && (id == 0)) {
            logger.i("Container being Removed and KLM key deactivated for DO");
            KnoxLicense.deActivateLicense(context);
            int result = KnoxContainerManager.removeContainer(id);
            logger.i("Container Removed:" + result);
            return (0 == result);
        }else if (id > 0) {
            logger.i("Container being Removed and KLM key deactivated");
            KnoxLicense.deActivateLicense(context);
            int result = KnoxContainerManager.removeContainer(id);
            logger.i("Container Removed:" + result);
            return (0 == result);
        }
        return false;
    }

    /**
     * Creates a container, an exception is thrown if a permission is missing or
     * the container does not become active.
     *
     * @throws Exception
     */
    public static synchronized void create(Context context) throws Exception {
        // Both permissions are checked before any Knox call. KNOX_CONTAINER is required only on
        // Android O and later, while MDM_ENTERPRISE_CONTAINER is required on every version.
        PackageManager pm = context.getPackageManager();
        if ((Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) && (pm.checkPermission("com.samsung.android.knox.permission.KNOX_CONTAINER", Util.getPackageName(context)) != PackageManager.PERMISSION_GRANTED))
            throw new Exception("Missing permission com.samsung.android.knox.permission.KNOX_CONTAINER to create container");
        if (pm.checkPermission("android.permission.sec.MDM_ENTERPRISE_CONTAINER", Util.getPackageName(context)) != PackageManager.PERMISSION_GRANTED)
            throw new Exception("Missing permission android.permission.sec.MDM_ENTERPRISE_CONTAINER to create container");

        // Stores the context as passed, not its application context, overwriting any value
        // getEKM(Context) kept. getEKM() and the version lookup for analytics below read it.
        Container.context = context;
        int id = 0;
        int result;

        // A positive result is taken as an accepted request. Zero or below is logged as an error,
        // and the analytics label carries the raw number, so a result of -3 sends event
        // "KnoxContainerFailed" with label "-3". Success sends "KnoxContainerCreated" with
        // "Version_" plus the SDK version.
        result = KnoxContainerManager.createContainer("knox-b2b");
        // Fetched once and reused in every poll below.
        EnterpriseKnoxManager mDpm = EnterpriseKnoxManager.getInstance(context);
        if (result > 0) {
            logger.i("Container created");
            AnalyticsHelper.sendCustomEvent("DeviceEvents", "KnoxContainer" + (result > 0 ? "Created" : "Failed"), ((result > 0) ? "Version_" + InternalVersion.getSdkVersion(Container.context) : "" + result));
            // Policies are refreshed only on the success branch.
            TellelinHelper.safeRefreshMDMPolicies(Container.context);
        } else {
            logger.e("Container creation failed with error. Request ID= " + result);
            AnalyticsHelper.sendCustomEvent("DeviceEvents", "KnoxContainer" + (result > 0 ? "Created" : "Failed"), ((result > 0) ? "Version_" + InternalVersion.getSdkVersion(Container.context) : "" + result));
        }

        /*
         * Container creating is a asynchronous process.
         * So we may have to wait until its created and active to enforce the policies
         */
        for (int i = 0; i < 5; i++) {
            // Up to five polls with a one-second sleep after each miss, about five seconds in all.
            // Only status 91 returns normally; 95 or 90 throws at once, and any other status or a
            // null manager keeps polling. A failed createContainer still reaches this loop, so an
            // already active container makes create return normally.
            id = getId(context);
            if ((EMMUtil.isDeviceOwner(context) && (id == 0)) || id > 0) {
                logger.i("Creating a container. (We might be in Device owner mode too)");
                KnoxContainerManager containerManager = mDpm.getKnoxContainerManager(id);
                if (containerManager != null) {
                    int status = containerManager.getStatus();
                    if (status == 91) // active
                        return;
                    else if (status == 95) // locked
                        throw new Exception("Container locked");
                    else if (status == 90) // inactive
                        throw new Exception("Container inactive");
                }
            }
            SHTP.Sleep(1 * 1000);
        }
        // Reached after five polls without an active status. The container may still become active
        // later.
        throw new Exception("Container creation in progress - not waiting for completion");
    }

    /**
     * Obtain the container status.
     *
     * @return the container status, or -1 if there is no container or it cannot be read
     */
    public static synchronized int getStatus(Context context) {
        try {

            // Unlike exists, this accepts any nonzero id, negative ones included. A null manager
            // or any Knox error is caught, logged and turned into -1.
            int id = getId(context);
            if (EMMUtil.isDeviceOwner(context) || (id != 0)) {
                EnterpriseKnoxManager mDpm = EnterpriseKnoxManager.getInstance(context);
                KnoxContainerManager containerManager = mDpm.getKnoxContainerManager(id);
                return containerManager.getStatus();
            }
        } catch (Exception e) {
            logger.e("getStatus", e);
        }
        return -1;
    }

    /**
     * Lock the container.
     * On device owner devices no container lock is done.
     *
     * @return status code
     */
    public static synchronized int lock(Context context) {
        try {
            // Return codes: 2 for a device owner or an id of 0 or below, 0 when the container is
            // already locked (95) or lock() succeeds, and 3 when lock() fails or anything throws.
            // The owner check comes first, so an owner with a container still gets 2 and sends no
            // analytics event.
            int id = getId(context);
            if (EMMUtil.isDeviceOwner(context)) {
                logger.w("This is Device owner, lock using AE security action");
                return 2;
            }
            if (id <= 0) {
                AnalyticsHelper.sendCustomEvent("DeviceEvents", "KnoxContainerLock", "NO");
                return 2;
            }
            EnterpriseKnoxManager mDpm = EnterpriseKnoxManager.getInstance(context);
            KnoxContainerManager container = mDpm.getKnoxContainerManager(id);
            if (container.getStatus() == 95) { // locked
                AnalyticsHelper.sendCustomEvent("DeviceEvents", "KnoxContainerLock", "AlreadyLocked");
                return 0;
            }
            if (container.lock()) {
                AnalyticsHelper.sendCustomEvent("DeviceEvents", "KnoxContainerLock", "success");
                return 0;
            } else
                AnalyticsHelper.sendCustomEvent("DeviceEvents", "KnoxContainerLock", "failed");
        } catch (Exception e) {
            logger.e("lock", e);
        }
        return 3;
    }

    /**
     * Unlock the container
     *
     * @return status code
     */
    public static synchronized int unlock(Context context) {
        try {
            // Same codes as lock: 2 for a device owner or no positive id, 0 when the status is 91
            // or 90 or unlock() succeeds, and 3 on failure or exception.
            int id = getId(context);
            if (EMMUtil.isDeviceOwner(context)) {
                logger.w("This is Device owner, no unlock available");
                return 2;
            }
            if (id <= 0) {
                AnalyticsHelper.sendCustomEvent("DeviceEvents", "KnoxContainerUnLock", "NO");
                return 2;
            }
            EnterpriseKnoxManager mDpm = EnterpriseKnoxManager.getInstance(context);
            logger.i(" Version == " + InternalKnoxVersion.getKnoxVersionString(context));
            KnoxContainerManager container = mDpm.getKnoxContainerManager(id);
            // 91: active, 90: inactive
            if ((container.getStatus() == 91) || (container.getStatus() == 90)) {
                AnalyticsHelper.sendCustomEvent("DeviceEvents", "KnoxContainerUnLock", "AlreadyUnlocked");
                return 0;
            } else {
                if (container.unlock())
                    AnalyticsHelper.sendCustomEvent("DeviceEvents", "KnoxContainerUnLock", "success");
                else {
                    AnalyticsHelper.sendCustomEvent("DeviceEvents", "KnoxContainerUnLock", "failed");
                    return 3;
                }
                return 0;
            }
        } catch (Exception e) {
            logger.e("Exception unlocking the container ", e);
        }
        return 3;

    }

    /**
     * Reset the container password.
     *
     * @return status code
     */
    public static synchronized int pwdReset(Context context) {
        try {
            // Same codes as lock and unlock. Unlike them, the device-owner path also sends the
            // "NO" event, and an exception sends "failed" before 3 is returned.
            int id = getId(context);
            if (EMMUtil.isDeviceOwner(context)) {
                logger.w("This is Device owner, no password reset available");
                AnalyticsHelper.sendCustomEvent("DeviceEvents", "KnoxContainerPasswordReset", "NO");
                return 2;
            }
            if (id <= 0) {
                AnalyticsHelper.sendCustomEvent("DeviceEvents", "KnoxContainerPasswordReset", "NO");
                return 2;
            }
            EnterpriseKnoxManager mDpm = EnterpriseKnoxManager.getInstance(context);
            KnoxContainerManager container = mDpm.getKnoxContainerManager(id);
            if (container.getContainerConfigurationPolicy().resetContainerPassword()) {
                logger.i("Resetting container password.");
                AnalyticsHelper.sendCustomEvent("DeviceEvents", "KnoxContainerPasswordReset", "success");
                return 0;
            } else {
                logger.i("Resetting container password failed.");
                AnalyticsHelper.sendCustomEvent("DeviceEvents", "KnoxContainerPasswordReset", "failed");
            }
        } catch (Exception e) {
            logger.e("password reset", e);
            AnalyticsHelper.sendCustomEvent("DeviceEvents", "KnoxContainerPasswordReset", "failed");
        }
        return 3;
    }

    /**
     * Returns the current container EAS policy
     */
    public static ExchangeAccountPolicy getEAS(Context context) {
        // A device owner always gets the device-wide policy, even when a container id exists.
        // Anyone else gets the container's policy for any nonzero id. When neither applies, null
        // is returned.
        ExchangeAccountPolicy easPolicy = null;
        int id = getId(context);
        if (EMMUtil.isDeviceOwner(context) || (id != 0)) {
            if (EMMUtil.isDeviceOwner(context))
                easPolicy = EnterpriseDeviceManager.getInstance(context).getExchangeAccountPolicy();
            else
                easPolicy = EnterpriseKnoxManager.getInstance(context).getKnoxContainerManager(id).getExchangeAccountPolicy();
        }
        return easPolicy;
    }

    /**
     * Set VPN for a container
     *
     * @param vpn The container vpn
     */
    public static void setVPN(Context context, String vpn) throws Exception {
        // Reads the packages already in the VPN profile, then walks the installed container apps
        // and adds each missing one on its own. A status of -1 throws at once. The non-zero path
        // described below re-adds everything in bulk.
        int id = getId(context);
        if (EMMUtil.isDeviceOwner(context) || (id != 0)) {
            EnterpriseKnoxManager mDpm = EnterpriseKnoxManager.getInstance(context);
            GenericVpnPolicy policy = mDpm.getGenericVpnPolicy(vpn, id);
            String[] existingApps = policy.getAllContainerPackagesInVpnProfile(id, vpn);
            List<String> existing = new ArrayList<String>();
            // Without this null check, contains() below would have no list to search; an empty
            // list means every installed app counts as missing.
            if (existingApps != null) {
                existing = Arrays.asList(existingApps);
            }
            // Uses the same owner-or-nonzero-id test as this method, so on this path it returns a
            // list, possibly null, rather than throwing "No container".
            String[] installedApps = Container.getSoftwareInventory(context);
            List<String> toAdd = new ArrayList<String>();
            if (installedApps != null) {
                for (String app : installedApps) {
                    if (!existing.contains(app)) {
                        logger.i("Adding "
                                + app + " to VPN " + vpn);
                        int status = policy.addContainerPackagesToVpn(id, new String[]{app}, vpn);
                        if (status == -1) {
                            logger.e("Error while adding the app to the profile");
                            throw new Exception("Could not set VPN "
                                    + vpn + " for "
                                    + app);
                        }
                        // Any non-zero status other than -1 gets one retry. It first calls
                        // removeAllContainerPackagesFromVpn with the profile name, then adds all
                        // installed apps again, so none removed by the reset is left out. A
                        // second non-zero status aborts.
                        if (status != 0) {
                            policy.removeAllContainerPackagesFromVpn(id, vpn);
                            status = policy.addContainerPackagesToVpn(id, installedApps, vpn);
                            if (status != 0) {
                                throw new Exception("Could not set VPN "
                                        + vpn + " for "
                                        + app);
                            }
                            // After the bulk re-add succeeds, every installed app is already in
                            // the profile, so walking the rest of the array would add nothing.
                            break;
                        }
                    }
                }
                policy.addContainerPackagesToVpn(
                        id, toAdd.toArray(new String[0]), vpn);
            }
            try {
                // Asks for mode 1 on the profile. A returned 1 or any exception is only logged as
                // a warning, so the method still finishes without throwing once the packages are
                // set.
                if (mDpm.getGenericVpnPolicy(vpn, id).setVpnModeOfOperation(vpn, 1) == 1) {
                    logger.w("Could not set FIPS mode for VPN");
                }
            } catch (Exception e) {
                logger.w("Could not set FIPS mode for VPN");
                logger.w("", e);
            }
        } else {
            throw new Exception("No container");
        }
    }

    /**
     * This method will be used to check if the given app id is enabled or disabled
     *
     * @param appPackage
     * @return boolean
     */
    public static boolean isAppEnabled(Context context, String appPackage, int containerId) throws Exception {
        // Uses the cached manager from getEKM, not a fresh getInstance like most other methods
        // here. Below Knox API level 14 it returns false without asking, so every app reads as
        // disabled there. The containerId argument is used as given, not read from getId.
        EnterpriseKnoxManager mDpm = getEKM(context);
        if (Version.getKnoxAPILevel(context) >= 14) {
            logger.i("Knox version is 2.3 or above");

            KnoxContainerManager cManager = mDpm.getKnoxContainerManager(containerId);
            ApplicationPolicy appPol = cManager.getApplicationPolicy();
            return appPol.getApplicationStateEnabled(appPackage);
        }
        return false;
    }


    /**
     * This method will be used to disable/enable the given app id
     *
     * @param appPackage
     * @param enable     - true or false flag to set enable or disable
     */
    public static void enableApp(Context context, String appPackage, boolean enable) throws Exception {
        // Requires a device owner or a nonzero id, otherwise it throws. Below API level 14 it
        // returns silently, so the request is dropped without an error.
        int id = getId(context);
        if (EMMUtil.isDeviceOwner(context) || id != 0) {
            if (Version.getKnoxAPILevel(context) < 14)
            {
                return;
            }

            //Check if the device is enrolled in AE
            boolean isDeviceOwner = AdminUtil.isAndroidEnterpriseKnoxCapable(context);
            logger.d("Device is enrolled in AE ? " + isDeviceOwner);
            if (isDeviceOwner) {
                DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                ComponentName admin = new ComponentName(context, AdminFunction.class);
                setApplicationState(appPackage, enable, dpm, admin);

            } else {

                EnterpriseKnoxManager mDpm = getEKM(context);
                logger.i("Knox version is 2.3 or above");
                KnoxContainerManager cManager = mDpm.getKnoxContainerManager(id);
                ApplicationPolicy appPol = cManager.getApplicationPolicy();
                setApplicationStateKnox2(context, appPackage, enable, id, appPol);
            }
        } else {
            throw new Exception("No container");
        }
    }

    /**
     * Reads the current state through isAppEnabled first, so an app already in the requested state
     * is only logged. A false answer from the Knox setter throws with the package name.
     */
    static void setApplicationStateKnox2(Context context, String appPackage, boolean enable, int id, ApplicationPolicy appPol) throws Exception {
        if (enable) {
            if (isAppEnabled(context, appPackage, id)) {
                logger.i(appPackage + " is already enabled");
            } else {
                if (appPol.setEnableApplication(appPackage)) {
                    logger.d("successfully enabled " + appPackage);
                } else {
                    throw new Exception("Could not enable " + appPackage);
                }
            }
        } else {
            if (!isAppEnabled(context, appPackage, id)) {
                logger.i(appPackage + " is already disabled");
            } else {
                if (appPol.setDisableApplication(appPackage)) {
                    logger.d("successfully disabled " + appPackage);
                } else {
                    throw new Exception("Could not disable " + appPackage);
                }
            }
        }
    }

    /**
     * On N and later the package is suspended, and on Lollipop up to N it is hidden, both with the
     * inverse of enable; enable=false suspends or hides it. Below Lollipop nothing happens and no
     * error is raised.
     */
    static void setApplicationState(String appPackage, boolean enable, DevicePolicyManager dpm, ComponentName admin) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            logger.d("(OS > N)setting package suspended for : " + appPackage + " to " + enable);
            dpm.setPackagesSuspended(admin, new String[]{appPackage}, !enable);
        } else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)) {
            logger.d("(OS < N)setting package hidden for : " + appPackage + " to " + enable);
            dpm.setApplicationHidden(admin, appPackage, !enable);
        }
    }

    /**
     * Check if an app is installed inside the container
     *
     * @param app The app package name
     * @return Yes if the app is installed
     */
    public static boolean isAppInstalled(Context context, String app) throws Exception {
        // Compares package names exactly. A null inventory gives false, and the "No container"
        // exception from getSoftwareInventory propagates. When the inventory is not empty, app
        // must not be null, because app.equals is called on it.
        String[] inventory = getSoftwareInventory(context);
        if (inventory == null)
            return false;
        for (String installed : inventory) {
            if (app.equals(installed)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Install an app into the container. This method blocks until the app is
     * installed
     * <p>
     *
     * @param app
     * @throws Exception
     */
    public synchronized static void appInstall(Context context, String app) throws Exception {
        // Same owner-or-nonzero-id gate as the other container methods. A false answer from
        // installApplication sends "knoxFailed" and throws before any waiting.
        int containerId = getId(context);
        if ((EMMUtil.isDeviceOwner(context) || (containerId != 0))) {
            EnterpriseKnoxManager mDpm = EnterpriseKnoxManager.getInstance(context);
            KnoxContainerManager container = mDpm.getKnoxContainerManager(containerId);
            ApplicationPolicy appPolicy = container.getApplicationPolicy();
            // Both flags are static and set below from the install's answer. Resetting them here,
            // under the class lock, keeps a previous install's outcome from leaking into this one.
            Container.appInstallDone = false;
            Container.appInstallResult = false;
            if (!appPolicy.installApplication(app, false)) {
                AnalyticsHelper.sendCustomEvent("appInstall", "install", "knoxFailed");
                throw new Exception("Could not install " + app
                        + " into container");
            } else {
                // installApplication answers once the install has ended, as Apps.install takes it
                // on the device, so a true answer completes the install with success.
                Container.appInstallDone = true;
                Container.appInstallResult = true;
                int tries = 0;
                // appInstallDone is already set, so no wait happens; a false appInstallResult
                // would report the install as failed.
                while (!Container.appInstallDone && (tries < 30)) {
                    SHTP.Sleep(1 * 1000);
                    tries++;
                }
                // The logged result is the one checked below; a false value sends "knoxFailed" and
                // throws.
                logger.d(app + " installation result: "
                        + Container.appInstallResult);
                if (!Container.appInstallResult) {
                    AnalyticsHelper.sendCustomEvent("appInstall", "install", "knoxFailed");
                    throw new Exception("Could not install " + app
                            + " into container");
                }
            }
            // Sent only on paths that did not throw, so it marks a finished install.
            AnalyticsHelper.sendCustomEvent("appInstall", "install", "knoxSuccess");
        } else {
            throw new Exception("No container");
        }
    }

    /**
     * Remove an app from the container
     *
     * @param app
     * @throws Exception
     */
    public static void appRemove(Context context, String app) throws Exception {
        // Not synchronized, unlike appInstall, so it can run alongside the locked methods. An app
        // that is not in the inventory returns early with no analytics event.
        int containerId = getId(context);

        if ((EMMUtil.isDeviceOwner(context) || (containerId != 0))) {
            if (!isAppInstalled(context, app)) {
                return;
            }
            EnterpriseKnoxManager mDpm = EnterpriseKnoxManager.getInstance(context);
            KnoxContainerManager container = mDpm.getKnoxContainerManager(containerId);
            ApplicationPolicy appPolicy = container.getApplicationPolicy();
            // Cleared before the uninstall call so a done flag left by an earlier call is not
            // taken as this removal's answer.
            Container.appRemoveDone = false;
            if (!appPolicy.uninstallApplication(app, false)) {
                AnalyticsHelper.sendCustomEvent("appInstall", "uninstall", "knoxFailed");
                throw new Exception("Could not remove " + app
                        + " from container");
            } else {
                // uninstallApplication answers once the removal has ended, as Apps.uninstall takes
                // it on the device, so a true answer completes the removal with success.
                Container.appRemoveDone = true;
                Container.appRemoveResult = true;
                int tries = 0;
                // The result is only checked when the removal finished within the wait time
                while (tries < 30) {
                    if (!Container.appRemoveDone) {
                        SHTP.Sleep(1 * 1000);
                        tries++;
                        continue;
                    }
                    // Cleared before the result is checked, so the next removal starts from a
                    // reset flag even if this one throws.
                    Container.appRemoveDone = false;
                    if (!Container.appRemoveResult) {
                        AnalyticsHelper.sendCustomEvent("appInstall", "uninstall", "knoxFailed");
                        throw new Exception("Could not remove " + app
                                + " from container");
                    }
                    break;
                }

            }
            // Reached once the removal's result was checked; appRemoveDone is set above, so the
            // 30 seconds never pass without it.
            AnalyticsHelper.sendCustomEvent("appInstall", "uninstall", "knoxSuccess");
            // Cleared again on the success path, leaving the flag reset for the next call.
            Container.appRemoveDone = false;

        } else {
            throw new Exception("No container");
        }
    }

    /**
     * Obtain the list of installed apps in the container
     *
     * @return list of apps
     */
    public static String[] getSoftwareInventory(Context context) throws Exception {
        // Returns whatever the Knox policy returns, possibly null. isAppInstalled and setVPN both
        // handle a null array.
        int containerId = getId(context);
        if (EMMUtil.isDeviceOwner(context) || (containerId != 0)) {
            EnterpriseKnoxManager mDpm = EnterpriseKnoxManager.getInstance(context);
            KnoxContainerManager cManager = mDpm.getKnoxContainerManager(containerId);
            ApplicationPolicy appPol = cManager.getApplicationPolicy();
            return appPol.getInstalledApplicationsIDList();
        } else {
            throw new Exception("No container");
        }
    }

    /**
     * Uses the containerId argument instead of getId. It returns null below API level 14 or when
     * any Knox call throws, and otherwise fills size, name, version and version code from the
     * container's ApplicationPolicy.
     */
    public static ContainerApplicationInfo getApplicationInfo(Context context, String app, int containerId) {
        if (Version.getKnoxAPILevel(context) >= 14) {
            try {
                EnterpriseKnoxManager mDpm = EnterpriseKnoxManager.getInstance(context);
                KnoxContainerManager cManager = mDpm.getKnoxContainerManager(containerId);
                ApplicationPolicy appPol = cManager.getApplicationPolicy();
                ContainerApplicationInfo result = new ContainerApplicationInfo();
                result.size = appPol.getApplicationTotalSize(app);
                result.name = appPol.getApplicationName(app);
                result.version = appPol.getApplicationVersion(app);
                result.versionCode = appPol.getApplicationVersionCode(app);
                return result;
            } catch (Exception e) {
                logger.w("getApplicationInfo", e);
            }
        }
        return null;
    }

    /**
     * Obtain the container browser policy
     *
     * @return the browser policy, or null if there is no container
     */
    public static BrowserPolicy getBrowser(Context context) {
        // Same owner-or-nonzero-id gate as getSoftwareInventory, but it returns null instead of
        // throwing when there is no target.
        int containerId = getId(context);
        if (EMMUtil.isDeviceOwner(context) || (containerId != 0)) {
            EnterpriseKnoxManager mDpm = EnterpriseKnoxManager.getInstance(context);
            KnoxContainerManager cManager = mDpm.getKnoxContainerManager(containerId);
            return cManager.getBrowserPolicy();
        }
        return null;
    }

    /**
     * Set the KNOX password policy
     *
     * @param forbiddenStrings strings that may not be used in the password
     * @param maxCharOccurrences the maximum number of occurrences for a character
     * @param maxCharSequenceLength the maximum length of a sequence of characters
     * @param maxFailedForDeviceDisable the maximum number of failed passwords before the device will be disabled
     * @param maxNumericSequenceLength the maximum length of a numeric sequence
     * @param maxTimeToLock the maximum time to lock, in seconds for the container
     * @param minComplexChars the minimum number of complex characters, a value above 0 selects complex password quality, otherwise alphanumeric
     * @param minCharChangeLength the minimum number of characters that must change
     * @param passwordExpires the password expiration setting
     * @param passwordHistory the number of previous passwords that cannot be reused
     * @param visibilityEnabled if the password should be visible
     * @param passwordType not used
     * @param minLength the minimum password length
     * @param maxFailedForWipe the maximum number of failed passwords before a wipe
     * @throws Exception when the policy is refused
     */
    public static void setPasswordPolicyOld(Context context, List<String> forbiddenStrings, int maxCharOccurrences,
                                            int maxCharSequenceLength, int maxFailedForDeviceDisable,
                                            int maxNumericSequenceLength, int maxTimeToLock, int minComplexChars,
                                            int minCharChangeLength, int passwordExpires, int passwordHistory,
                                            boolean visibilityEnabled, String passwordType, int minLength,
                                            int maxFailedForWipe
    ) throws Exception {
        // Throws when there is no target or the agent's admin component is inactive. A device
        // owner then sets quality, wipe count, lock time and length through the Android admin API;
        // otherwise they go through the container's BasePasswordPolicy. The remaining rules go
        // through the Knox PasswordPolicy in both cases.
        int containerId = getId(context);
        if (EMMUtil.isDeviceOwner(context) || (containerId != 0)) {
            EnterpriseKnoxManager mDpm = EnterpriseKnoxManager.getInstance(context);
            DevicePolicyManager mAndroidDPM = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName admin =  new ComponentName(context, AdminFunction.class);

            if (!mAndroidDPM.isAdminActive(admin)) {
                throw new Exception("Agent is not an admin");
            }
            // For example, minComplexChars 2 selects COMPLEX and 0 selects ALPHANUMERIC.
            int passwordQuality = minComplexChars > 0 ? DevicePolicyManager.PASSWORD_QUALITY_COMPLEX : DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC;
            // Device owner sets quality, wipe count, lock time and length through the Android
            // admin API. maxTimeToLock is converted to milliseconds here.
            if(EMMUtil.isDeviceOwner(context)) {
                PasswordPolicy pPolicy = EnterpriseDeviceManager.getInstance(context).getPasswordPolicy();
                mAndroidDPM.setPasswordQuality(admin, passwordQuality);
                mAndroidDPM.setMaximumFailedPasswordsForWipe(admin, maxFailedForWipe);
                // Seconds become milliseconds in long arithmetic, so 300 becomes 300000.
                mAndroidDPM.setMaximumTimeToLock(admin, maxTimeToLock * 1000L);
                mAndroidDPM.setPasswordMinimumLength(admin, minLength);


                // Each checked setter throws with its own name on a false answer. Settings applied
                // before that point stay in effect, and later ones are skipped. The complex-chars,
                // expiry and history calls are not checked.
                if (!pPolicy.setMaximumCharacterOccurrences(maxCharOccurrences))
                    throw new Exception("setMaximumCharacterOccurrences");
                if (!pPolicy.setMaximumCharacterSequenceLength(maxCharSequenceLength))
                    throw new Exception("setMaximumCharacterSequenceLength");
                if (!pPolicy.setMaximumFailedPasswordsForDeviceDisable(maxFailedForDeviceDisable))
                    throw new Exception("setMaximumFailedPasswordsForDeviceDisable");
                if (!pPolicy.setMaximumNumericSequenceLength(maxNumericSequenceLength))
                    throw new Exception("setMaximumNumericSequenceLength");

                pPolicy.setMinPasswordComplexChars(admin, minComplexChars);
                if (!pPolicy.setMinimumCharacterChangeLength(minCharChangeLength))
                    throw new Exception("setMinimumCharacterChangeLength");

                pPolicy.setPasswordExpires(admin, passwordExpires);
                pPolicy.setPasswordHistory(admin, passwordHistory);
                if(!pPolicy.setPasswordVisibilityEnabled(visibilityEnabled))
                    throw new Exception("setPasswordVisibilityEnabled");
                if(!pPolicy.setForbiddenStrings(forbiddenStrings))
                    throw new Exception("setForbiddenStrings");


                logger.d("Password sufficient : " + mAndroidDPM.isActivePasswordSufficient());

                // Checked after all rules are applied, so a password that met the old rules but
                // fails the new ones is forced to change.
                if (!mAndroidDPM.isActivePasswordSufficient()) {
                    logger.w("Enforcing password change");
                    pPolicy.enforcePwdChange();
                } else {
                    logger.i("Current password is sufficient.");
                }

            } else {
                logger.i("Knox Version >= 2.3 and < 3.0");
                // Container path: length, quality, wipe count and lock time go through the base
                // policy, and the quality read back is logged to show what Knox accepted.
                KnoxContainerManager container = mDpm.getKnoxContainerManager(containerId);
                BasePasswordPolicy basePwPolicy = container.getBasePasswordPolicy();

                PasswordPolicy pPolicy = container.getPasswordPolicy();
                basePwPolicy.setPasswordMinimumLength(admin, minLength);
                basePwPolicy.setPasswordQuality(admin, passwordQuality);
                logger.d("Password complexity : " + basePwPolicy.getPasswordQuality(admin));
                basePwPolicy.setMaximumFailedPasswordsForWipe(admin, maxFailedForWipe);


                if (!pPolicy.setMaximumCharacterOccurrences(maxCharOccurrences))
                    throw new Exception("setMaximumCharacterOccurrences");
                if (!pPolicy.setMaximumCharacterSequenceLength(maxCharSequenceLength))
                    throw new Exception("setMaximumCharacterSequenceLength");
                if (!pPolicy.setMaximumFailedPasswordsForDeviceDisable(maxFailedForDeviceDisable))
                    throw new Exception("setMaximumFailedPasswordsForDeviceDisable");
                if (!pPolicy.setMaximumNumericSequenceLength(maxNumericSequenceLength))
                    throw new Exception("setMaximumNumericSequenceLength");
                // Same seconds-to-milliseconds step as the owner branch, done here in int
                // arithmetic, so 300 becomes 300000.
                basePwPolicy.setMaximumTimeToLock(admin, maxTimeToLock * 1000); //Convert to Milliseconds for Knox

                pPolicy.setMinPasswordComplexChars(admin, minComplexChars);
                if (!pPolicy.setMinimumCharacterChangeLength(minCharChangeLength))
                    throw new Exception("setMinimumCharacterChangeLength");

                pPolicy.setPasswordExpires(admin, passwordExpires);
                pPolicy.setPasswordHistory(admin, passwordHistory);
                if(!pPolicy.setPasswordVisibilityEnabled(visibilityEnabled))
                    throw new Exception("setPasswordVisibilityEnabled");
                if(!pPolicy.setForbiddenStrings(forbiddenStrings))
                    throw new Exception("setForbiddenStrings");


                logger.d("Password sufficient : " + basePwPolicy.isActivePasswordSufficient());

                // Uses the container's base policy for the sufficiency check, so only the
                // container password is judged here.
                if (!basePwPolicy.isActivePasswordSufficient()) {
                    logger.i("Enforcing password change");
                    pPolicy.enforcePwdChange();
                } else {
                    logger.i("Current password is sufficient.");
                }
            }

        } else {
            throw new Exception("No container");
        }
    }

    public static boolean setPasswordPolicyForDevice(Context context, List<String> forbiddenStrings, int maxCharOccurrences,
                                                     int maxCharSequenceLength, int maxFailedForDeviceDisable,
                                                     int maxNumericSequenceLength, int minCharChangeLength,
                                                     boolean visibilityEnabled) throws Exception {
        // A non-owner gets false with no exception. Otherwise the device-wide Knox policies are
        // passed on, and the result tells the caller whether a password change is needed; nothing
        // here forces it.
        if (!EMMUtil.isDeviceOwner(context)) {
            logger.e("set aeKnox password policy for device failed, not device owner.");
            return false;
        }
        logger.i("setting aeKnox password policy for device");
        EnterpriseDeviceManager dpm = EnterpriseDeviceManager.getInstance(context);
        BasePasswordPolicy basePasswordPolicy = dpm.getBasePasswordPolicy();
        PasswordPolicy passwordPolicy = dpm.getPasswordPolicy();
        return setPasswordPolicyCommon(basePasswordPolicy, passwordPolicy,
                forbiddenStrings, maxCharOccurrences, maxCharSequenceLength,
                maxFailedForDeviceDisable, maxNumericSequenceLength,
                minCharChangeLength, visibilityEnabled);
    }

    public static boolean setPasswordPolicyForProfile(Context context, List<String> forbiddenStrings, int maxCharOccurrences,
                                                      int maxCharSequenceLength, int maxFailedForDeviceDisable,
                                                      int maxNumericSequenceLength, int minCharChangeLength,
                                                      boolean visibilityEnabled) throws Exception {
        // Only id 0 is rejected, so any nonzero id, negative ones included, goes on to fetch a
        // container manager.
        int containerId = getId(context);
        if (containerId == 0) {
            logger.e("set aeKnox password policy for profile failed, no container.");
            return false;
        }
        logger.i("setting aeKnox password policy for profile");
        KnoxContainerManager containerManager = EnterpriseKnoxManager.getInstance(context).getKnoxContainerManager(containerId);
        BasePasswordPolicy basePasswordPolicy = containerManager.getBasePasswordPolicy();
        PasswordPolicy passwordPolicy = containerManager.getPasswordPolicy();
        return setPasswordPolicyCommon(basePasswordPolicy, passwordPolicy,
                forbiddenStrings, maxCharOccurrences, maxCharSequenceLength,
                maxFailedForDeviceDisable, maxNumericSequenceLength,
                minCharChangeLength, visibilityEnabled);
    }

    /**
     * Applies the Knox password settings.
     *
     * @return true if the current password is not sufficient and has to be changed
     */
    private static boolean setPasswordPolicyCommon(BasePasswordPolicy basePasswordPolicy,
                                                   PasswordPolicy passwordPolicy,
                                                   List<String> forbiddenStrings, int maxCharOccurrences,
                                                   int maxCharSequenceLength, int maxFailedForDeviceDisable,
                                                   int maxNumericSequenceLength, int minCharChangeLength,
                                                   boolean visibilityEnabled) throws Exception {

        // Applies the setters in a fixed order; the first false answer throws with that setter's
        // name and leaves the earlier ones applied. Length, quality, lock time, expiry and history
        // are not set here.
        if(!passwordPolicy.setMaximumCharacterOccurrences(maxCharOccurrences))
            throw new Exception("setMaximumCharacterOccurrences");
        if(!passwordPolicy.setMaximumCharacterSequenceLength(maxCharSequenceLength))
            throw new Exception("setMaximumCharacterSequenceLength");
        if(!passwordPolicy.setMaximumFailedPasswordsForDeviceDisable(maxFailedForDeviceDisable))
            throw new Exception("setMaximumFailedPasswordsForDeviceDisable");
        if(!passwordPolicy.setMaximumNumericSequenceLength(maxNumericSequenceLength))
            throw new Exception("setMaximumNumericSequenceLength");
        if(!passwordPolicy.setMinimumCharacterChangeLength(minCharChangeLength))
            throw new Exception("setMinimumCharacterChangeLength");
        if(!passwordPolicy.setPasswordVisibilityEnabled(visibilityEnabled))
            throw new Exception("setPasswordVisibilityEnabled");
        if(!passwordPolicy.setForbiddenStrings(forbiddenStrings))
            throw new Exception("setForbiddenStrings");

        logger.d("aeKnox Password sufficient: " + basePasswordPolicy.isActivePasswordSufficient());

        // Returns whether a change is needed instead of calling enforcePwdChange, so the caller
        // decides how to prompt the user.
        if (!basePasswordPolicy.isActivePasswordSufficient()) {
            logger.w("aeKnox Enforcing password change.");
            return true;
        } else {
            logger.i("aeKnox Current password is sufficient.");
            return false;
        }
    }
}
