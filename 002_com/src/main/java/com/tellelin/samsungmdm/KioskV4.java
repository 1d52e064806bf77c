package com.tellelin.samsungmdm;

import android.content.Context;
import android.os.Environment;

import com.pelvaro.work.log.Logger;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.kiosk.KioskMode;
import com.samsung.android.knox.lockscreen.LockscreenOverlay;
import com.tellelin.Util;

import java.io.File;

/**
 * Navigation bar, status bar, multi-window and lockscreen overlay settings; Kiosk calls this only
 * on SDK level 14 or above.
 */
public class KioskV4 {

    static Logger logger = Logger.getLogger("KioskV4");

    /**
     * Use this method to restore the navigation bar, status bar and lockscreen overlay to defaults
     * @param context
     */
    public static void selectiveWipe(Context context) throws SecurityException {
        final EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
        // A fresh KioskMode from the device manager, not the instance cached in Kiosk, so
        // Kiosk.setKioskMode does not affect this class.
        final KioskMode kioskModeApi = edm.getKioskMode();
        final LockscreenOverlay lockscreenOverlay = edm.getLockscreenOverlay();

        kioskModeApi.hideNavigationBar(false);
        kioskModeApi.hideStatusBar(false);

        lockscreenOverlay.resetAll();
    }

    /**
     * Use this method to configure other settings
     * @param context
     * @param showNavigationBar
     * @param showStatusBar
     */
    public static int configure(Context context, boolean showNavigationBar, boolean showStatusBar, String emergencyPhone, String lockWallpaperPath, boolean allowMultiWindow) {
        final EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
        final KioskMode kioskModeApi = edm.getKioskMode();
        final LockscreenOverlay lockscreenOverlay = edm.getLockscreenOverlay();


        // Show navigation bar
        if (!kioskModeApi.hideNavigationBar(!showNavigationBar)) {
            logger.e("hideNavigationBar");
            return Kiosk.ERROR_NAVIGATIONBAR;
        }

        // Show status bar
        if (!kioskModeApi.hideStatusBar(!showStatusBar)) {
            logger.e("hideStatusBar");
            return Kiosk.ERROR_STATUSBAR;
        }

        // Allow or disallow mutli-windows
        if (!kioskModeApi.allowMultiWindowMode(allowMultiWindow)) {
            logger.e("allowMultiWindowMode");
            return Kiosk.ERROR_MULTIWINDOW;
        }

        // Configure emergency phone to be shown at the lockscreen
        if (emergencyPhone.length() > 0) {
            lockscreenOverlay.setEmergencyPhone(emergencyPhone);
        } else {
            lockscreenOverlay.removeEmergencyPhone();
        }

        // Apply wallpaper
        if (lockWallpaperPath != null) {

            final String SEPERATOR = java.io.File.separator;

            // Create file object from picture
            File f = new File(lockWallpaperPath);
            // A relative name resolves under the app data directory, as in Kiosk.configure.
            if (!f.isAbsolute()) {
                // File name is local if kiosk engine is running in SHTP
                f = new File(Environment.getDataDirectory().getAbsolutePath() + "/data/" +
                        Util.getPackageName(context) + SEPERATOR + lockWallpaperPath);
            }

            int error = lockscreenOverlay.setWallpaper(f.getAbsolutePath());
            // Any nonzero result from setWallpaper is treated as failure.
            if (error != 0) {
                logger.e("Cannot configure Samsung lock wallpaper. Error " + error);
                return Kiosk.ERROR_SETWALLPAPER;
            }
        } else {
            // A null path resets the lock wallpaper to the default.
            lockscreenOverlay.resetWallpaper();
        }

        return Kiosk.ERROR_SUCCESS;
    }
}
