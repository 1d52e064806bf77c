/*
 * Turns kiosk mode on or off through the Knox enterprise APIs and keeps the device's kiosk
 * settings in line with what was requested. configure checks the requested apps, changes kiosk
 * mode and waits for it to take effect. It then syncs home-screen shortcuts and applies task
 * manager, system bar, password and wallpaper settings. selectiveWipe reverses those settings, and
 * addToBatteryOptimization exempts this package from force stop and battery optimization. State
 * shared between calls lives in a cached static KioskMode and two private SharedPreferences files:
 * one lists the shortcuts this class added, the other the wallpaper flag and checksum.
 */
package com.tellelin.samsungmdm;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.pelvaro.work.log.Logger;
import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.kiosk.KioskMode;
import com.samsung.android.knox.restriction.RestrictionPolicy;
import com.tellelin.Util;
import com.tellelin.communication.SHTP;
import com.tellelin.configuration.FileTransfer;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class Kiosk {

    static Logger logger = Logger.getLogger(Kiosk.class.getSimpleName());
    /**
     * Shared by every method here and null until getKioskModeInstance or setKioskMode assigns it.
     */
    private static KioskMode mKioskMode = null;
    /**
     * Preferences file whose keys are the packages this class added as kiosk shortcuts; each value
     * is true and only the keys are read.
     */
    public static final String APPS_INVENTORY = "KioskApps";
    /**
     * Preferences file holding the enforcedWallpaper flag and the wallpaperCRC32 checksum of the
     * last wallpaper applied.
     */
    public static final String KIOSK_SETTINGS = "WallpaperSettings";
    /**
     * Result codes of configure: 0 means every step succeeded, and each other value names the step
     * that stopped it.
     */
    static final int ERROR_SUCCESS = 0;
    static final int ERROR_CANNOT_ENABLE = 100;
    static final int ERROR_CANNOT_DISABLE = 101;
    static final int ERROR_TASKMANAGER = 102;
    static final int ERROR_SYSTEMBAR = 103;
    static final int ERROR_ALLOWWALLPAPERCHANGE = 104;
    static final int ERROR_SETWALLPAPER = 105;
    static final int ERROR_NAVIGATIONBAR = 106;
    static final int ERROR_STATUSBAR = 107;
    static final int ERROR_MULTIWINDOW = 108;
    static final int ERROR_PASSWORD = 109;
    static final int ERROR_ADDSHORTCUT = 110;

    /**
     * Replaces the KioskMode instance used by all functions of this class
     * @param kioskMode
     */
    static void setKioskMode(KioskMode kioskMode) {
        // Passing null makes the next getKioskModeInstance call fetch a new instance from the
        // device manager.
        mKioskMode = kioskMode;
    }

    /**
     * Retrieves KioskMode instance used by all functions of this class
     * @param context
     * @return
     */
    static KioskMode getKioskModeInstance(Context context) {
        // The device manager is looked up on every call, even when the cached instance is then
        // reused.
        final EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
        if (mKioskMode == null) mKioskMode = edm.getKioskMode();
        return mKioskMode;
    }

    /**
     * Retrieves RestricionPolicy instance used by all functions of this class
     * @param context
     * @return
     */
    static RestrictionPolicy getRestrictionPolicy(Context context) {
        final EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
        // Not cached, unlike KioskMode: each call asks the device manager for the policy object
        // again.
        return edm.getRestrictionPolicy();
    }

    /**
     * Retrieves ApplicationPolicy instance used by all functions of this class
     * @param context
     * @return
     */
    static ApplicationPolicy getApplicationPolicy(Context context) {
        final EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
        return edm.getApplicationPolicy();
    }

    /**
     * Checks if taskmanager application is installed on the device
     *
     * @return true: if taskmanager is installed
     *         false: if taskmanager is not installed
     */
    private static boolean isTaskManagerInstalled(Context context) {
        // Flag 0 requests plain package entries, and the list is scanned one by one for an exact
        // package-name match.
        List<PackageInfo> appsList = context.getPackageManager().getInstalledPackages(0);
        for (int i = 0; i < appsList.size(); i++) {
            if (appsList.get(i).packageName.equals("com.sec.android.app.taskmanager")) {
                logger.d("taskmanager is installed in the device");
                return true;
            }
        }

        logger.d("taskmanager is not installed in the device");
        return false;
    }

    /**
     * Restore all device settings to default values
     * @param context
     */
    public static void selectiveWipe(Context context) throws SecurityException {
        final KioskMode kioskModeApi = getKioskModeInstance(context);

        // Bars and multi-window are restored only while kiosk mode is still on; if it is already
        // off, this block and disableKioskMode are skipped.
        if (kioskModeApi.isKioskModeEnabled()) {
            // Restore bars and multi-window, then disable kiosk mode
            if (Version.getSdkVersionInt(context) >= 14) {
                try {
                    // Shows navigation and status bars, clears the emergency phone, passes no lock
                    // wallpaper and allows multi-window. Failures are only logged, so
                    // disableKioskMode still runs.
                    KioskV4.configure(context, true, true, "", null, true);
                } catch (Exception ex) {
                    logger.w("selectiveWipe", ex);
                }
            }

            kioskModeApi.disableKioskMode();
        }

        // Clear list of apps added to kiosk
        inventoryClear(context);

        // Allow wallpaper changes
        getRestrictionPolicy(context).allowWallpaperChange(true);
        // The wallpaper is cleared only when configure recorded an enforced one. The stored
        // checksum is kept, but configure ignores it once the flag is false.
        if (isEnforcedWallpaper(context)) {
            final WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
            try {
                wallpaperManager.clear();
            } catch (Exception ex) {
                logger.w("", ex);
            }
            setEnforcedWallpaper(context, false);
        }

        // Allow task manager
        kioskModeApi.allowTaskManager(true);

        // Show system bar
        kioskModeApi.hideSystemBar(false);
        // KioskV4 wipe steps run only at version value 14 or higher, the same guard configure
        // uses.
        if (Version.getSdkVersionInt(context) >= 14) KioskV4.selectiveWipe(context);

        try {
            // A password failure is logged and swallowed, so it cannot abort the wipe at this last
            // step.
            Password.relax(context);
        } catch (Exception ex) {
            logger.w("", ex);
        }
    }

    public static boolean isEnabled(Context context) {
        boolean res = false;
        try {
            // Any exception from the lookup or query is logged and reported as false, so a failure
            // reads the same as kiosk mode being off.
            res = getKioskModeInstance(context).isKioskModeEnabled();
        } catch (Exception ex) {
            logger.w("", ex);
        }
        return res;
    }

    public static boolean addToBatteryOptimization(Context context) {

        // Three preconditions, each returning false before any policy call: the Knox API present,
        // version value at least 14, and kiosk mode already enabled.
        if (!Check.haveSamsungAPI(context)) {
            logger.w("Kiosk mode not applicable for non-samsung devices");
            return false;
        }

        if (Version.getSdkVersionInt(context) < 14) {
            logger.w("Kiosk mode is applicable only for devices running sdk version 5.3 or more");
            return false;
        }

        if (!getKioskModeInstance(context).isKioskModeEnabled()) {
            logger.w("Kiosk mode is not enabled. Not optimizing SH");
            return false;
        }



        final ApplicationPolicy applicationPolicy = getApplicationPolicy(context);
        boolean forceStopAdded = false;
        boolean result = false;

        try {
            final List<String> packageNames = new ArrayList<>();
            packageNames.add(context.getPackageName());
            // An exception here leaves forceStopAdded false, but the doze step below still runs.
            forceStopAdded = applicationPolicy.addPackagesToForceStopBlackList(packageNames);
            logger.i("Added SH to blacklist force stop: " + forceStopAdded);
        }
        catch (Exception ex) {
            logger.e("Exception occurred setting SH in black list for force stop: ", ex);
        }


        // At version value 20 or more, the result reflects only the battery whitelist call, where
        // return code 0 counts as success; below 20 it reflects the force-stop blacklist. Example:
        // blacklist true and whitelist returning -1 at version 20 gives false.
        if (Version.getSdkVersionInt(context) >= 20)
        {
            try {
                logger.i("Adding SH to ignore doze mode");
                AppIdentity app = new AppIdentity();
                app.setPackageName(context.getPackageName());
                int ret = applicationPolicy.addPackageToBatteryOptimizationWhiteList(app);
                logger.i("Result: " + ret);
                result = (ret==0)? true : false;
            } catch (Exception ex) {
                logger.w("Exception occurred adding SH to avoid battery optimization: ", ex);
            }
        }
        else {
            result = forceStopAdded;
        }


        return result;
    }

    /**
     * @param context Activity/Service context
     * @param enable true-> to enter Kiosk mode false -> to exit kiosk mode
     * @param homePackage The package to use as home screen
     * @param showNavigationBar
     * @param showStatusBar
     * @param allowTaskManager
     * @param apps The apps to add to the apps menu
     * @param password The password to protect kiosk settings
     * @param emergencyPhone
     * @param allowMultiWindow
     * @return int Return 0 if success
     */
    public static int configure(Context context,
                                boolean enable,
                                String homePackage,
                                boolean showNavigationBar,
                                boolean showStatusBar,
                                boolean showSystemBar,
                                boolean allowTaskManager,
                                List<String> apps,
                                String password,
                                String emergencyPhone,
                                String wallpaperPath,
                                String lockWallpaperPath,
                                boolean allowMultiWindow) {
        // Steps run in order: verify apps, switch kiosk mode, wait, sync shortcuts, task manager,
        // system bar, password, wallpaper, then KioskV4. A failing step returns its code and
        // leaves the later steps unapplied.
        final KioskMode kioskModeApi = getKioskModeInstance(context);
        final RestrictionPolicy restrictionApi = getRestrictionPolicy(context);
        final ApplicationPolicy applicationPolicy = getApplicationPolicy(context);
        boolean restartLauncher = false;

        if (enable) {

            // Check if apps are installed
            final PackageManager pm = context.getPackageManager();
            // Every requested app must be installed before kiosk mode changes; the first missing
            // one aborts with ERROR_ADDSHORTCUT and nothing is enabled.
            for (String app : apps) {
                try {
                    pm.getPackageInfo(app, 0);
                } catch (PackageManager.NameNotFoundException ex) {
                    logger.e(app + " is not installed");
                    return ERROR_ADDSHORTCUT;
                }
            }

            // Enter kiosk mode
            if (homePackage != null && homePackage.length() > 0) {
                kioskModeApi.enableKioskMode(homePackage);
            }
            else {
                kioskModeApi.enableKioskMode();
                restartLauncher = true;
            }
            // Its result is ignored, so failing to exempt this package does not fail configure.
            addToBatteryOptimization(context);
        } else {
            // Exit kiosk mode
            if (kioskModeApi.isKioskModeEnabled()) kioskModeApi.disableKioskMode();

            // Erase the list of apps added to the kiosk
            inventoryClear(context);
        }

        // Wait for kiosk to be enabled/disabled
        for (int i = 0; i < 20; i++) {
            // Polls up to 20 times with 1000 ms sleeps, about 20 s at most, stopping as soon as
            // the state matches enable. The checks below turn a timeout into ERROR_CANNOT_DISABLE
            // or ERROR_CANNOT_ENABLE.
            if (enable && kioskModeApi.isKioskModeEnabled()) break;
            if (!enable && !kioskModeApi.isKioskModeEnabled()) break;
            SHTP.Sleep(1000);
        }
        if (!enable && kioskModeApi.isKioskModeEnabled()) {
            logger.e("Could not disable kiosk mode");
            return ERROR_CANNOT_DISABLE;
        }
        if (enable && !kioskModeApi.isKioskModeEnabled()) {
            logger.e("Could not enable kiosk mode");
            return ERROR_CANNOT_ENABLE;
        }

        logger.d("Kiosk mode:" + enable);

        // Add the apps to the launcher
        if (enable) {
            // The home package actually in effect. When a specific one was requested and the
            // device reports another, enabling counts as failed.
            final String home = kioskModeApi.getKioskHomePackage();

            if (homePackage != null && homePackage.length() > 0 && !homePackage.equals(home)) {
                logger.e("Could not enable kiosk mode for " + homePackage);
                return ERROR_CANNOT_ENABLE;
            }

            // Add new apps
            final Set<String> oldInventory = inventoryGet(context);
            final ArrayList<String> toAdd = new ArrayList<String>();
            for (String app : apps) {
                if (!oldInventory.contains(app))
                    toAdd.add(app);
            }

            // The pause applies only when the default launcher was chosen and at least one
            // shortcut is to be added.
            if (restartLauncher && !toAdd.isEmpty()) {
                // Give time for kiosk mode to take affect then add the shortcuts
                SHTP.Sleep(2000);
            }

            for (String app : toAdd) {
                // An app is recorded only after its shortcut is added, so a failure midway returns
                // ERROR_ADDSHORTCUT with earlier apps recorded and later ones not.
                if (!applicationPolicy.addHomeShortcut(app, home)) {
                    logger.e("cannot add " + app + " to kiosk");
                    return ERROR_ADDSHORTCUT;
                }
                logger.d("Added " + app + " shortcut to " + home);
                inventoryAdd(context, app);
                // Sleeps between shortcuts but not after the last one; three new apps give two 2 s
                // pauses, 4 s in all.
                if (toAdd.size() > 1 && toAdd.indexOf(app) < toAdd.size() - 1) {
                    // Give time for shortcuts to be added in sequence otherwise
                    // previous shortcut will be merged/added inside
                    // previous shortcut's folder.
                    SHTP.Sleep(2000);
                }
            }

            // Remove removed apps
            for (String app : inventoryGet(context)) {
                // The inventory is read again after the additions. An app missing from apps is
                // dropped from the inventory even when deleteHomeShortcut fails, which is only
                // logged.
                if (!apps.contains(app)) {
                    if (!applicationPolicy.deleteHomeShortcut(app, home)) {
                        logger.w("cannot remove " + app + " from kiosk");
                    }
                    logger.d("Removed " + app + " shortcut from " + home);
                    inventoryRemove(context, app);
                }
            }
        }

        // Task manager permission is applied only when that package is installed; otherwise
        // allowTaskManager is never called.
        if (isTaskManagerInstalled(context)) {
            final boolean isAllowedTaskManager = kioskModeApi.allowTaskManager(allowTaskManager);
            if (!isAllowedTaskManager) {
                logger.e("allowTaskManager");
                return ERROR_TASKMANAGER;
            }
        }

        // Allow system bar
        if (!kioskModeApi.hideSystemBar(!showSystemBar)) {
            // hideSystemBar takes the inverse of showSystemBar; a false return stops configure
            // before password and wallpaper are applied.
            logger.e("allowSystemBar");
            return ERROR_SYSTEMBAR;
        }

        // Configure password
        try {
            // An empty password relaxes the password policy and any other value enforces it. Any
            // exception, including a null password failing the length call, returns
            // ERROR_PASSWORD.
            if (password.length() == 0) {
                Password.relax(context);
            } else {
                Password.enforce(context, password);
            }
        } catch (Exception ex) {
            logger.e("password", ex);
            return ERROR_PASSWORD;
        }

        final String SEPERATOR = java.io.File.separator;

        // Apply wallpaper
        final WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
        // Changes are re-allowed before any wallpaper step, since an earlier configure may have
        // forbidden them; they stay allowed when wallpaperPath is null.
        restrictionApi.allowWallpaperChange(true);
        if (wallpaperPath != null) {
            try {
                // Create input stream from picture
                File f = new File(wallpaperPath);
                // Relative names resolve under the app data folder. Example: wallpaperPath bg.jpg
                // becomes <data dir>/data/<package>/bg.jpg.
                if (!f.isAbsolute()) {
                    // File name is local if kiosk engine is running in SHTP
                    f = new File(Environment.getDataDirectory().getAbsolutePath() + "/data/" +
                        Util.getPackageName(context) + SEPERATOR + wallpaperPath);
                }

                // The stream is set unless a wallpaper is enforced and its stored checksum equals
                // this file's. Example: enforced true and equal checksums give differentFile
                // false, so the image is not rewritten.
                final long crc = new FileTransfer(context).checkSum(f.getAbsolutePath());
                final boolean differentFile = isEnforcedWallpaper(context) && crc == getWallpaperCRC32(context) ? false : true;
                if (differentFile) {
                    try (FileInputStream in = new FileInputStream(f)) {
                        wallpaperManager.setStream(in);
                    }
                    // Stored only after setStream returns, so a failed write keeps the old
                    // checksum and the next call tries again.
                    setWallpaperCRC32(context, crc);
                }
            } catch (Exception ex) {
                logger.e("wallpaper", ex);
                return ERROR_SETWALLPAPER;
            }


            // Samsung home screen wallpaper changes are forbidden while a wallpaper is enforced
            if (restrictionApi.allowWallpaperChange(false)) {
                setEnforcedWallpaper(context, true);
            } else {
                logger.e("Cannot forbid changing Samsung home wallpaper");
                return ERROR_ALLOWWALLPAPERCHANGE;
            }
        } else {
            // A null wallpaperPath clears only a wallpaper this class enforced, then drops the
            // flag.
            if (isEnforcedWallpaper(context)) {
                try {
                    wallpaperManager.clear();
                } catch (Exception ex) {
                    logger.w("", ex);
                }
                setEnforcedWallpaper(context, false);
            }
        }

        if (Version.getSdkVersionInt(context) >= 14) {
            // At version value 14 or more, KioskV4's code becomes configure's result; below that,
            // all steps are done here and 0 is returned.
            return KioskV4.configure(context,
                    showNavigationBar,
                    showStatusBar,
                    emergencyPhone,
                    lockWallpaperPath,
                    allowMultiWindow);
        }

        return ERROR_SUCCESS;
    }

    /**
     * Shared preferences is used to list items added to the kiosk so that they can be cleaned later
     * in case we want to remove them
     */
    private static void inventoryClear(Context context) {
        // Removes every recorded shortcut name. apply writes to disk in the background, but reads
        // in this process see the change at once.
        SharedPreferences.Editor editor = context.getSharedPreferences(APPS_INVENTORY, Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.apply();
    }

    private static Set<String> inventoryGet(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(APPS_INVENTORY, Context.MODE_PRIVATE);
        // Keys are the package names; values are ignored.
        return preferences.getAll().keySet();
    }

    private static void inventoryAdd(Context context, String item) {
        SharedPreferences.Editor editor = context.getSharedPreferences(APPS_INVENTORY, Context.MODE_PRIVATE).edit();
        editor.putBoolean(item, true);
        editor.apply();
    }

    private static void inventoryRemove(Context context, String item) {
        SharedPreferences.Editor editor = context.getSharedPreferences(APPS_INVENTORY, Context.MODE_PRIVATE).edit();
        editor.remove(item);
        editor.apply();
    }

    private static void setEnforcedWallpaper(Context context, boolean hasEnforcedWallpaper) {
        // Skips the write when the stored flag already matches.
        if (hasEnforcedWallpaper == isEnforcedWallpaper(context)) return;
        SharedPreferences.Editor editor = context.getSharedPreferences(KIOSK_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putBoolean("enforcedWallpaper", hasEnforcedWallpaper);
        editor.apply();
    }

    private static boolean isEnforcedWallpaper(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(KIOSK_SETTINGS, Context.MODE_PRIVATE);
        // Defaults to false, so a device never configured counts as having no enforced wallpaper.
        return preferences.getBoolean("enforcedWallpaper", false);
    }

    private static void setWallpaperCRC32(Context context, long newCRC32) {
        // Skips the write when the value is unchanged.
        if (newCRC32 == getWallpaperCRC32(context)) return;
        SharedPreferences.Editor editor = context.getSharedPreferences(KIOSK_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putLong("wallpaperCRC32", newCRC32);
        editor.apply();
    }

    private static long getWallpaperCRC32(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(KIOSK_SETTINGS, Context.MODE_PRIVATE);
        // Defaults to 0 when nothing is stored; configure compares against it only while the
        // enforced flag is set.
        return preferences.getLong("wallpaperCRC32", 0);
    }

}
