/*
 * Activity that installs queued PackageInstallation entries one at a time through the system
 * package installer. onCreate looks up the entry named by the "reference" extra, sends the user to
 * CheckForUnknownSourcesActivity when installs from unknown sources are not allowed, and otherwise
 * calls launchAppInstall, which uses the entry's reference as the request code. onActivityResult
 * handles both kinds of result and checks an install result after 30 seconds, while a 3-minute
 * timer covers installs that never report. processPendingAppInstall moves to the next pending
 * entry, or returns the shared activity lock, clears processing and finishes.
 */
package com.tellelin.configuration;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.pelvaro.work.activities.CheckForUnknownSourcesActivity;
import com.pelvaro.work.analytics.AnalyticsHelper;
import com.pelvaro.work.appmanagement.AppDownloadProgressHandler;
import com.pelvaro.work.appmanagement.AppDownloadTracker;
import com.pelvaro.work.common.Constants;
import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.database.Dao.Application;
import com.pelvaro.work.log.Logger;
import com.tellelin.Util;
import com.tellelin.communication.KernelService;
import com.tellelin.monitor.Monitor;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Installer extends Activity {
   private final Logger logger = Logger.getLogger(getClass().getSimpleName());
   /**
    * 3 minutes, 180000 ms, before an install that has not been confirmed is checked directly.
    */
   private final int APP_INSTALL_TIMEOUT = 1000 * 60 * 3;
   /**
    * 30 seconds, 30000 ms, from an install result to checking whether the package is present.
    */
   private final int APP_INSTALL_RESULT_TIMEOUT = 1000 * 30;
   /**
    * Set in onCreate and cleared only when the queue empties or the user declines; it is exposed
    * through isProcessing.
    */
   private static boolean processing;
   /**
    * Set to true when the user cancels or unknown sources stay disabled; nothing in this class
    * clears it.
    */
   public static boolean isUnknownSourcesNotChecked;
   /**
    * Request code for the unknown-sources screen, so it must not equal any install reference used
    * as a request code.
    */
   private final int UNKNOWN_SOURCES_REFERENCE_ID = 9999;
   boolean isNonPlayStoreApp = false;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      logger.i("Installer activity launched");
      long ref = getIntent().getLongExtra("reference", 0);
      final PackageInstallation pi = PackageInstallation.get(ref);
      processing = true;
      // Entries that have already started are not launched again; the activity moves on to the
      // next pending one.
      if(pi != null && !pi.started) {
         try {
            if (Util.ATLEAST_OREO) {
               // From Oreo on, the check is this app's per-app permission; before that, it is the
               // global INSTALL_NON_MARKET_APPS setting, where 1 means allowed.
               isNonPlayStoreApp = getApplicationContext().getPackageManager().canRequestPackageInstalls();
            } else {
               isNonPlayStoreApp = (Settings.Secure.getInt(getApplicationContext()
                     .getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS) == 1);
            }
            if (!isNonPlayStoreApp) {
               Intent intent = new Intent();
               intent.setClass(this, CheckForUnknownSourcesActivity.class);
               intent.putExtra("ReferenceName", ref);
               startActivityForResult(intent, UNKNOWN_SOURCES_REFERENCE_ID);
            } else {
               launchAppInstall(pi);
            }
         } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
         }
      } else {
         logger.d("not installing " + pi);
         processPendingAppInstall();
      }
   }

   private void launchAppInstall(final PackageInstallation pi) {
      pi.started = true;
      processing = true;
      logger.i("installing " + pi.packageName);
      final Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
      intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);

      File file = new File(pi.apkPath);
      if (file.exists()) {
         // On Nougat or later, an apk in the private apk directory is shared through the
         // FileProvider with a read grant; any other file goes as a file URI with the apk MIME
         // type.
         if (Util.ATLEAST_NOUGAT && pi.apkPath.startsWith(Constants.apkFilePath)) {
            intent.setData(FileProvider.getUriForFile(Monitor.getAppContext(), "com.tellelin.fileprovider", file));
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
         } else {
            intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
         }
         // The reference, cast to int, comes back as the request code, and onActivityResult uses
         // it to look the entry up again.
         startActivityForResult(intent, (int) (pi.reference).longValue());
         scheduleAppInstallCompletionTask(pi);
      } else {
         // packageName may take the form "id;version"; for example, "com.a;12" gives the appId
         // "com.a".
         String appId;
         int pos = pi.packageName.indexOf(";");
         if (pos < 0) {
            appId = pi.packageName;
         } else {
            appId = pi.packageName.substring(0, pos);
         }
         // A missing apk for an app that is already installed and no longer installing counts as a
         // duplicate request, so the entry is dropped without being reported as finished.
         if (isAppPackageInstalled(appId)) {
            AppDownloadProgressHandler appDownloadProgressHandler = AppDownloadTracker.map.get(appId);
            if (appDownloadProgressHandler != null) {
               Application app = appDownloadProgressHandler.getApp();
               if (app != null && !app.m_isInstalling) {
                  logger.d("This is duplicate install request for " + pi.appPackageName + " !!!!");
                  PackageInstallation.packageInstallList.remove(pi);
                  processPendingAppInstall();
                  return;
               }
            }
         }
         logger.w("App installation failed, apk file " + pi.apkPath + " does not exists!");
         // Status 1 marks the install as failed before it is reported as finished.
         pi.status = 1;
         PackageInstallation.finished(KernelService.getContext(), pi.reference);
         processPendingAppInstall();
      }
   }

   private void scheduleAppInstallCompletionTask(final PackageInstallation pi) {
      final Timer timerObj = new Timer();
      timerObj.schedule(new TimerTask() {
         public void run() {
            timerObj.cancel();
            // Fires once; status 2 means onActivityResult is already checking this entry, so the
            // timer leaves it alone.
            if (pi != null && !pi.done && pi.status != 2) {
               // If package is already installed in device, finish the installation.
               logger.w("Timing out app installation for " + pi.packageName + " reference " + pi.reference);
               int pos = pi.packageName.indexOf(";");
               Integer versionCode = null;
               // The test is pos > 0 rather than >= 0, so a leading ';' gives no version;
               // "com.a;12" checks for version 12.
               if (pos > 0) {
                  versionCode = Util.getInteger(pi.packageName.substring(pos + 1));
               }
               if (Util.isPackageInstalled(KernelService.getContext(), pi.appPackageName, versionCode)) {
                  logger.i("already installed, now finish");
                  PackageInstallation.finished(KernelService.getContext(), pi.reference);
               } else {
                  // Clearing started lets a relaunched Installer try this entry again.
                  pi.started = false;
               }
               // start the next pending installation
               processPendingAppInstall(true);
            } else {
               logger.d("App install already processed.");
            }
         }
      }, APP_INSTALL_TIMEOUT);
   }

   @Override
   protected void onActivityResult(final int ref, int resultCode, Intent data) {
      if (ref == UNKNOWN_SOURCES_REFERENCE_ID) {
         Bundle extras = data != null ? data.getExtras() : null;
         // The reference is read from the result extras first, falling back to the intent that
         // started this activity.
         long referenceVal = extras != null ? extras.getLong("ReferenceName") : getIntent().getLongExtra("reference", 0);
         // Even after RESULT_OK the permission is checked again, since the user may have returned
         // without turning it on.
         if (resultCode == RESULT_OK) {
            try {
               logger.d("Putting a check for atleast Android O");
               if (Util.ATLEAST_OREO) {
                  isNonPlayStoreApp = getApplicationContext().getPackageManager().canRequestPackageInstalls();
               } else {
                  isNonPlayStoreApp = (Settings.Secure.getInt(getApplicationContext()
                        .getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS) == 1);
               }

            } catch (Settings.SettingNotFoundException e) {
               e.printStackTrace();
            }
            // Declining ends the whole session here; other pending entries are not processed.
            if (!isNonPlayStoreApp) {
               isUnknownSourcesNotChecked = true;
               logger.d("Unknown sources disabled. Clearing the app");
               PackageInstallation.finished(KernelService.getContext(), referenceVal);
               AnalyticsHelper.sendCustomEvent("appInstall", "install", "appInstallFailed");
               TellelinHelper.returnSharedActivityLock();
               processing = false;
               finish();
            } else {
               launchAppInstall(PackageInstallation.get(referenceVal));
            }
         } else {
            isUnknownSourcesNotChecked = true;
            logger.d("Action cancelled. Clearing the app");
            AnalyticsHelper.sendCustomEvent("appInstall", "install", "appInstallCancelled");
            PackageInstallation.finished(KernelService.getContext(), referenceVal);
            TellelinHelper.returnSharedActivityLock();
            processing = false;
            finish();
         }
      } else {
         PackageInstallation pi = PackageInstallation.get((long) ref);
         boolean skipProcessing = false;
         if (pi != null) {
            if (resultCode != RESULT_OK) {
               logger.d("installer might have failed to install : " + pi.appPackageName);
            }
            logger.i("onActivityResult " + pi.packageName + " status " + pi.status + " ref " + ref);
            int status = pi.status;
            // A negative status is treated as an install that already timed out: it is reset to 0
            // and the queue is not advanced. Status 2 means a second result for the same
            // reference, which is taken as confirmation of success.
            if (status < 0 || status == 2) {
               // already timed out app install or confirmed
               pi.status = 0;
               if (status >= 0) {
                  logger.i("Confirm install " + pi.packageName);
                  AnalyticsHelper.sendCustomEvent("appInstall", "install", "appInstallSuccess");
                  PackageInstallation.finished(this, Long.valueOf(ref));
               } else {
                  logger.w("Already timed out app install " + pi.packageName);
                  skipProcessing = true;
               }
            } else {
               // verify the installation after a delay
               pi.status = 2;
               final Timer resultTimer = new Timer();
               resultTimer.schedule(new TimerTask() {
                  @Override
                  public void run() {
                     resultTimer.cancel();
                     PackageInstallation pi = PackageInstallation.get((long) ref);
                     if (pi != null) {
                        String appId = PackageInstallation.getAppPackageName(pi.packageName);
                        logger.d("timeout! pi != null; Check if APM detects package : " + appId);
                        if (isAppPackageInstalled(appId)) {
                           logger.d("installation successful");
                           AnalyticsHelper.sendCustomEvent("appInstall", "install", "appInstallSuccess");
                           pi.status = 0;
                        } else {
                           logger.e("APM could not find package. Installation failed");
                           AnalyticsHelper.sendCustomEvent("appInstall", "install", "appInstallFailed");
                           pi.status = 1;
                        }
                        logger.d("PackageInstallation finished with status code " + pi.status);
                        PackageInstallation.finished(KernelService.getContext(),
                              (long) ref);
                     } else {
                        logger.d("time schedule pi = null");
                     }
                  }
               }, APP_INSTALL_RESULT_TIMEOUT);
            }
         }
         if (!skipProcessing) {
            processPendingAppInstall();
         }
      }
   }

   private void processPendingAppInstall() {
      processPendingAppInstall(false);
   }

   /**
    * After a timeout the Installer is relaunched with CLEAR_TOP and the next reference; otherwise
    * the next entry is launched directly.
    */
   private void processPendingAppInstall(boolean appInstallTimeOut) {
      final PackageInstallation nextPi = PackageInstallation.getFirstPending();
      logger.i("Processing pending app install because of timeout? " + appInstallTimeOut);
      if (nextPi != null) {
         if (appInstallTimeOut) {
            logger.i("Relaunching installer class");

            Intent intent = new Intent(this, Installer.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("reference", nextPi.reference);
            startActivity(intent);
         } else {
            logger.d("Launching app install screen from OS");
            launchAppInstall(nextPi);
         }
      } else {
         logger.d("Returning the shared activity lock");
         TellelinHelper.returnSharedActivityLock();
         processing = false;
         finish();
      }
   }

   /**
    * Linear scan of installed applications by exact package name; the version is not checked.
    */
   public boolean isAppPackageInstalled(String packageName) {
      PackageManager pm = getPackageManager();
      boolean installed = false;
      List<ApplicationInfo> packages = pm.getInstalledApplications(0);
      for (ApplicationInfo packageInfo : packages) {
         if (packageInfo.packageName.equals(packageName)) {
            installed = true;
            break;
         }
      }
      return installed;
   }

   public static boolean isProcessing() {
      return processing;
   }
}
