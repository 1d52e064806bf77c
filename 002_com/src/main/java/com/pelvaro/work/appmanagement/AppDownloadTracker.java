/*
 * Static registry from MAM package name to the AppDownloadProgressHandler for that app's tile.
 * Code reporting progress or install results by package name uses it to reach the right handler.
 * Registering again for the same package replaces the earlier handler. Handlers stay until
 * unregistered, which onInstallCompleted does after a successful install. Updates for packages
 * with no handler are dropped and only logged when debug logging is on.
 */
package com.pelvaro.work.appmanagement;

import com.pelvaro.work.log.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppDownloadTracker {
    public static int resolvedColor;

    private static final Logger logger = Logger.getLogger(AppDownloadTracker.class.getSimpleName());

    /**
     * ConcurrentHashMap rejects null keys, which is why registration and removal skip a null
     * package name; a lookup with a null name throws NullPointerException instead.
     */
    public final static Map<String, AppDownloadProgressHandler> map = new ConcurrentHashMap<String, AppDownloadProgressHandler>();

    public static void registerAppDownloadCallback(AppDownloadProgressHandler handler) {
        String pkgName = handler.getApp().getMAMPkgName();

        if (null != pkgName) {
            logger.d("Registering app download callback for " + pkgName);
            map.put(pkgName, handler);
        } else {
            logger.e("Invalid package name " + pkgName);
        }
    }

    public static void updateAppDownloadProgressStatus(String mamPkgName, int progress) {
        IAppInstallProgressCallback appDownloadStatus = map.get(mamPkgName);
        if (appDownloadStatus != null) {
            appDownloadStatus.onUpdateDataProgessValue(progress);
        } else if (Logger.isDebugEnabled()) {
            logger.d("No pending app download found for package: " + mamPkgName);
        }
    }

    public static void updateAppInstallStatus(String mamPkgName, boolean success) {
        IAppInstallProgressCallback appDownloadStatus = map.get(mamPkgName);
        if (appDownloadStatus != null) {
            appDownloadStatus.onInstallCompleted(success);
        } else if (Logger.isDebugEnabled()) {
            logger.d("No pending app install found for package: " + mamPkgName);
        }
    }

    public static void unregisterAppDownloadCallback(String mamPkgName) {
        if (mamPkgName != null)
            map.remove(mamPkgName);
    }
}
