/*
 * Keeps a locked, in-memory queue of requested APK installs and reports how each one ends. request
 * adds an entry, rewriting some private-data paths, and opens the Installer screen, or posts a
 * notification, when Installer is not already processing. The public finished overloads find an
 * entry by name or reference and pass it to the private finished, which checks the device, sends a
 * success (0) or failure (1) Response, and removes the entry. On failure it also resets matching
 * app store buttons and stops the pending thread for that package and version. Apps that install
 * are recorded as managed in the "managedApp" preferences.
 */
package com.tellelin.configuration;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.pelvaro.mdx.agent.subsystem.MDXAgent;
import com.pelvaro.work.EMM.EMMUtil;
import com.pelvaro.work.appmanagement.AppDownloadTracker;
import com.pelvaro.work.common.Constants;
import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.log.Logger;
import com.melveren.npcommon.ServicesEnumeration;
import com.tellelin.R;
import com.tellelin.Util;
import com.tellelin.communication.KernelService;
import com.tellelin.communication.Response;
import com.tellelin.eas.ButtonAppStoreState;
import com.tellelin.gui.NPNotification;
import com.tellelin.monitor.Monitor;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class PackageInstallation {
    private static final String PREFS_MANAGED_APP = "managedApp";
    private static Logger logger = Logger.getLogger("PackageInstallation");
    private static String APPINSTALL_CHANNEL_ID = "appinstallnotificationchannel";
    private static String APPINSTALL_CHANNEL_NAME = "app install channel";
    /**
     * Every search and change is meant to synchronize on this list. The private finished removes
     * entries without locking it itself, because both public finished overloads already hold the
     * lock when they call it.
     */
    public static ArrayList<PackageInstallation> packageInstallList = new ArrayList<>();
    public boolean done;
    public boolean deleteApk;
    public String apkPath;
    public String packageName;
    public String appPackageName;
    public Long reference;
    /**
     * 0 at construction. finished(Context, Long) sets it to 1. determinInstallationResult requires
     * 0 only when the name carries no version part.
     */
    public int status;
    /**
     * False at construction. getFirstPending and both finished overloads branch on it.
     */
    public boolean started;

    public PackageInstallation(String packageName2, Long reference2, String apkPath, boolean deleteApk) {
        this.packageName = packageName2;
        this.appPackageName = getAppPackageName(packageName2);
        this.reference = reference2;
        this.status = 0;
        this.started = false;
        this.done = false;
        this.apkPath = apkPath;
        this.deleteApk = deleteApk;
    }

    /**
     * The cut happens only when ";" comes after index 0. For example, "com.a.b;12" gives
     * "com.a.b", while "com.a.b" and ";12" are returned unchanged.
     */
    static String getAppPackageName(String packageName2) {
        int index = packageName2.indexOf(";");
        if (index > 0) {
            return packageName2.substring(0, index);
        }
        return packageName2;
    }

    public static void erasePackageInstallList() {
        synchronized (packageInstallList) {
            packageInstallList.clear();
        }
    }

    /**
     * Compares with equals, so a null reference2 matches nothing and returns null. The first match
     * in queue order wins.
     */
    public static PackageInstallation get(Long reference2) {
        synchronized (packageInstallList) {
            Iterator<PackageInstallation> it = packageInstallList.iterator();
            while (it.hasNext()) {
                PackageInstallation pi = it.next();
                if (pi.reference.equals(reference2)) {
                    return pi;
                }
            }
            return null;
        }
    }

    /**
     * Matches the whole name, so a bare package name also finds an entry stored as "name;version".
     * The first match in queue order wins.
     */
    public static PackageInstallation get(String packageName2) {
        synchronized (packageInstallList) {
            Iterator<PackageInstallation> it = packageInstallList.iterator();
            while (it.hasNext()) {
                PackageInstallation pi = it.next();
                if (pi.packageName.equals(packageName2) || pi.packageName.startsWith(packageName2 + ";")) {
                    return pi;
                }
            }
            return null;
        }
    }

    /**
     * Returns the oldest entry in queue order whose started flag is false, or null if every entry
     * has started.
     */
    public static PackageInstallation getFirstPending() {
        synchronized (packageInstallList) {
            Iterator<PackageInstallation> it = packageInstallList.iterator();
            while (it.hasNext()) {
                PackageInstallation pi = it.next();
                if (!pi.started) {
                    return pi;
                }
            }
            return null;
        }
    }

    public static PackageInstallation request(Context context, String packageName2, Long reference2, String apkPath, boolean deleteApk) {
        PackageInstallation packageInstallation;
        boolean start;
        synchronized (packageInstallList) {
            KernelService.responseAppInstall = true;
            // Read under the lock so that the queue add and the decision to launch Installer are
            // made together. When the queue is already active, the new entry only waits in the
            // list.
            start = Installer.isProcessing();
            logger.i("Install request for " + packageName2 + ", ref= , queue active " + start);
            // On Nougat and later, an .apk under the app's data directory is pointed at
            // Constants.apkFilePath, keeping only the part of the path from the last "/" onward.
            // For example, ".../cache/a.apk" becomes apkFilePath + "/a.apk".
            if (Util.ATLEAST_NOUGAT && apkPath.startsWith(Monitor.getAppContext().getFilesDir().getParent()) && apkPath.endsWith(".apk")) {
                logger.d("requested file path is in private data area, now change it to private fileDir");
                packageInstallation = new PackageInstallation(packageName2, reference2, Constants.apkFilePath + apkPath.substring(apkPath.lastIndexOf("/")), deleteApk);
            } else {
                packageInstallation = new PackageInstallation(packageName2, reference2, apkPath, deleteApk);
            }
            packageInstallList.add(packageInstallation);
        }
        // Runs outside the lock, so starting the activity or posting a notification does not block
        // other queue users.
        if (!start) {
            Intent i = new Intent(context, Installer.class);
            // Intent.FLAG_ACTIVITY_NEW_TASK is required because context need not be an Activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("reference", reference2);
            TellelinHelper.returnSharedActivityLock();
            // On Android Q, a background app may start the activity directly only if it is in the
            // foreground, is device owner, or may draw overlays. Otherwise the same intent is
            // wrapped in a PendingIntent and shown as a notification.
            if (!Util.ANDROID_Q || Util.isAppOnForeground(context) || EMMUtil.isDeviceOwner(context) || Settings.canDrawOverlays(context)) {
                context.startActivity(i);
            } else {
                logger.d("Putting a notification on Android Q, as background activity start is not allowed");
                PendingIntent pi = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                logger.d("Putting up a notification");
                NPNotification.backgroundActivitystartNotification(pi, 48, context.getString(R.string.InstallApp));
            }
        }
        return packageInstallation;
    }

    private static void finished(Context context, PackageInstallation pi) {
        // Set first, so a second finished call for the same entry returns null instead of
        // reporting the result twice.
        pi.done = true;
        KernelService.responseAppInstall = false;
        if (determinInstallationResult(context, pi)) {
            try {
                // The downloaded APK is deleted only after a confirmed install, and only when the
                // request asked for it. A failed delete is logged and does not change the success
                // response.
                if (pi.deleteApk && pi.apkPath != null) {
                    new File(pi.apkPath).delete();
                }
            } catch (Exception e) {
                logger.w("", e);
            }
            new Response(KernelService.shtp, ServicesEnumeration.NPC_SHELL, 0, pi.reference, true);
            setManaged(context, pi.packageName);
            logger.i(pi.packageName + " installed");
        } else {
            new Response(KernelService.shtp, ServicesEnumeration.NPC_SHELL, 1, pi.reference, true);
            AppDownloadTracker.updateAppInstallStatus(pi.appPackageName, false);
            logger.i(pi.packageName + " not installed");
            // Splits "name;version" into the package part and version part. For example, "com.x;5"
            // gives version "com.x" and versionParameter "5". Without ";", versionParameter stays
            // null.
            int index = pi.packageName.indexOf(";");
            String version = pi.packageName;
            if (index >= 0) {
                version = version.substring(0, index);
            }
            String versionParameter = null;
            if (index >= 0) {
                versionParameter = pi.packageName.substring(index + 1, pi.packageName.length());
            }
            ArrayList<ButtonAppStoreState> listTemp = new ArrayList<>();
            for (ButtonAppStoreState kservice : KernelService.appButtonPendingInstall) {
                if (kservice.getPackageName().equals(version)) {
                    // A button whose version is "X" matches on package name alone. Any other
                    // button must match versionParameter exactly. Either way, its label goes back
                    // to Update or Install, depending on its current state text, and it becomes
                    // clickable again.
                    if (kservice.getVersion().equals("X")) {
                        if (kservice.getStateButton().equals("Updated") || kservice.getStateButton().equals("mettre à jour")) {
                            kservice.getButtonAppStoreState().setText(R.string.listAppTitreUpdate);
                        } else {
                            kservice.getButtonAppStoreState().setText(R.string.listAppTitreInstall);
                        }
                        kservice.getButtonAppStoreState().setClickable(true);
                        kservice.getButtonAppStoreState().setEnabled(true);
                        kservice.getButtonAppStoreState().refreshDrawableState();
                        listTemp.add(kservice);
                    } else if (kservice.getVersion().equals(versionParameter)) {
                        if (kservice.getStateButton().equals("Updated") || kservice.getStateButton().equals("mettre à jour")) {
                            kservice.getButtonAppStoreState().setText(R.string.listAppTitreUpdate);
                        } else {
                            kservice.getButtonAppStoreState().setText(R.string.listAppTitreInstall);
                        }
                        kservice.getButtonAppStoreState().setClickable(true);
                        kservice.getButtonAppStoreState().setEnabled(true);
                        kservice.getButtonAppStoreState().refreshDrawableState();
                        listTemp.add(kservice);
                    }
                }
            }
            // Matching buttons are removed after the loop, not inside the for-each over the same
            // collection.
            Iterator<ButtonAppStoreState> it = listTemp.iterator();
            while (it.hasNext()) {
                KernelService.appButtonPendingInstall.remove(it.next());
            }
            for (int i = 0; i < KernelService.listPocessusPendingInstall.size(); i++) {
                // The thread key is the package part, "_", then the version part. For "com.x;5"
                // the key is "com.x_5". With no version part, string concatenation gives
                // "com.x_null". At most one thread is interrupted and removed.
                Thread t = KernelService.listPocessusPendingInstall.get(version + "" + "_" + versionParameter);
                if (t != null) {
                    t.interrupt();
                    KernelService.listPocessusPendingInstall.remove(version + "" + "_" + versionParameter);
                    break;
                }
            }
        }
        logger.d("Removing pending install app for " + pi.packageName);
        packageInstallList.remove(pi);
    }

    /**
     * The stored key is the name with any ";version" removed. clearManaged and isManaged use their
     * argument as given, so callers must pass the bare package name.
     */
    public static void setManaged(Context context, String packageName2) {
        String packageName3 = getAppPackageName(packageName2);
        AppDownloadTracker.updateAppInstallStatus(packageName3, true);
        SharedPreferences.Editor editor = context.getSharedPreferences("managedApp", Context.MODE_PRIVATE).edit();
        editor.putBoolean(packageName3, true);
        editor.apply();
    }

    public static void clearManaged(Context context, String packageName2) {
        SharedPreferences.Editor editor = context.getSharedPreferences("managedApp", Context.MODE_PRIVATE).edit();
        editor.remove(packageName2);
        editor.apply();
    }

    /**
     * Checks only that the key is present, not the stored boolean.
     */
    public static boolean isManaged(Context context, String packageName2) {
        return context.getSharedPreferences("managedApp", Context.MODE_PRIVATE).contains(packageName2);
    }

    /**
     * Only an entry that has started and is not done is finished. Anything else, including no
     * match, returns null.
     */
    public static PackageInstallation finished(Context context, String packageName2) {
        logger.d(packageName2);
        PackageInstallation pi;
        synchronized (packageInstallList) {
            pi = get(packageName2);
            if (pi != null && pi.started && !pi.done) {
                logger.d("finished " + packageName2);
                finished(context, pi);
            } else {
                pi = null;
            }
        }
        return pi;
    }

    /**
     * An entry that has not started is finished only while Installer.isUnknownSourcesNotChecked is
     * set. That flag is then cleared and status set to 1 before finishing, so one pending failure
     * of this kind closes only one entry.
     */
    public static PackageInstallation finished(Context context, Long reference2) {
        synchronized (packageInstallList) {
            PackageInstallation pi = get(reference2);
            if (pi == null || pi.done) {
                return null;
            }
            if (pi.started) {
                MDXAgent.cleanupMAMInstallerEntries(context, pi.appPackageName);
                finished(context, pi);
                return pi;
            } else if (!Installer.isUnknownSourcesNotChecked) {
                return null;
            } else {
                MDXAgent.cleanupMAMInstallerEntries(context, pi.appPackageName);
                Installer.isUnknownSourcesNotChecked = false;
                pi.status = 1;
                finished(context, pi);
                return pi;
            }
        }
    }

    /**
     * A null name falls back to status alone. For "com.x;7", the text after ";" is parsed with
     * Util.getInteger and only the package part is checked on the device. When a version results,
     * the installed check decides alone. Otherwise status must also be 0.
     */
    private static boolean determinInstallationResult(Context context, PackageInstallation pi) {
        Integer version = null;
        String packageAndVersion = pi.packageName;
        logger.d("determinInstallationResult, pi.status=" + pi.status + ",packageAndVersion:" + packageAndVersion);
        if (packageAndVersion == null) {
            return pi.status == 0;
        }
        int pos = packageAndVersion.indexOf(59);
        if (pos > 0) {
            version = Util.getInteger(packageAndVersion.substring(pos + 1));
            packageAndVersion = packageAndVersion.substring(0, pos);
        }
        boolean installed = Util.isPackageInstalled(context, packageAndVersion, version);
        return version == null ? pi.status == 0 && installed : installed;
    }
}
