/*
 * Acts as a static front for an agent that manages other installed apps, routing calls to a shared
 * SQLite database, in-memory user and credential dictionaries, and intents sent to those apps.
 * setMDXAgent must run first: it sets the logger, the IMDXAgent implementation, the database
 * helper and the writable database that almost every other method uses. Lifecycle events such as
 * log-off, wipe and access-gateway events become intents sent to a service in each managed
 * package, with a broadcast fallback when the service cannot be started. A wipe alarm, the
 * sign-off flag cache and the package broadcast receiver hold the other shared state.
 */
package com.pelvaro.mdx.agent.subsystem;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;
import com.pelvaro.mdx.agent.Logger;
import com.pelvaro.mdx.agent.interfaces.IMDXAgent;
import com.pelvaro.mdx.agent.interfaces.MDXApplication;
import com.pelvaro.mdx.agent.interfaces.MDXLogSettings;
import com.pelvaro.mdx.agent.subsystem.broadcasts.PackageBroadcast;
import com.pelvaro.mdx.agent.subsystem.database.MASSAndroidDatabaseHelper;
import com.pelvaro.mdx.agent.subsystem.database.dao.DictionaryNotification;
import com.pelvaro.mdx.agent.subsystem.database.dao.MobileAppManagement;
import com.pelvaro.mdx.agent.subsystem.database.helpers.MAMInteractionsTableHelper;
import com.pelvaro.mdx.agent.subsystem.database.helpers.MDXCredentialsDictionary;
import com.pelvaro.mdx.agent.subsystem.database.helpers.MDXSpecialDictionary;
import com.pelvaro.mdx.agent.subsystem.database.helpers.MDXUserDictionary;
import com.pelvaro.mdx.agent.subsystem.database.helpers.MamAppInstallHelper;
import com.pelvaro.mdx.agent.subsystem.database.helpers.MobileAppInstalledSignaturesHelper;
import com.pelvaro.mdx.agent.subsystem.database.helpers.MobileAppManagementHelper;
import com.pelvaro.mdx.agent.vpn.VpnServiceMessenger;
import com.pelvaro.mdx.lib.PolicyParser;
import com.pelvaro.mdx.lib.TunnelWhitelistResolver;
import com.pelvaro.work.MAM.MAMProvider;
import com.pelvaro.work.MAM.ManagedAppHelperService;
import com.pelvaro.worx.sdk.CtxLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Holds only static members, so its state is process-wide and is shared by every caller whatever
 * profile id they pass.
 */
public class MDXAgent {

    public static final String ACTION_AG_CERT_REVOKED = "AGCertRevoked";
    public static final String ACTION_COOKIE_EXPIRED = "AGCookieExpired";

    /**
     * Key names and actions used when talking to PackageBroadcast and other components; some are
     * not referenced anywhere in this class.
     */
    public static final String BROADCAST_PACKAGE_ADDED = "PACKAGE_ADDED";
    public static final String BROADCAST_PACKAGE_REMOVED = "PACKAGE_REMOVED";
    public static final String BROADCAST_PACKAGE_UPGRADEINSTALLER = "PACKAGE_UPGRADE";
    public static final String BROADCAST_PACKAGE_INSTALLER = "PACKAGE_INSTALLER";
    public static final String BROADCAST_TOREMOVE_PKGNAME = "PACKAGE_NAME_TOREMOVE";
    public static final String BROADCAST_TOREMOVE_PROFILEID = "PROFILEID_NAME_TOREMOVE";

    private static final String BROADCAST_PACKAGE_UNINSTALLER = "PACKAGE_UNINSTALLER";
    public static final String BROADCAST_PACKAGES_LIST = "PACKAGES_LIST";
    public static final String SHARED_PREF_PACKAGEBROADCAST = "PACKAGE_BROADCAST";
    public static final String COMMAND_AG_EVENT = "eventAG";
    public static final String COMMAND_VPN_EVENT = "eventVPN";
    public static final String COMMAND_START_VPN = "startVPN";
    /**
     * Time unit value to convert a negative (testing) policy value, 1 unit means 1 second
     */
    public static final long CONTAINER_SELF_DESTRUCT_POLICY_UNITS_FOR_TESTING = TimeUnit.SECONDS.toMillis(1);
    /**
     * Time unit value to convert the policy value to production value, 1 unit means 1 day
     */
    public static final long CONTAINER_SELF_DESTRUCT_POLICY_UNITS = TimeUnit.DAYS.toMillis(1);
    /**
     * Install-progress codes in ascending order, from the default state up to installed.
     */
    public static final int MAM_APP_DEFAULT = 0;
    public static final int MAM_APP_DOWNLOADING = 1;
    public static final int MAM_APP_DOWNLOADED = 2;
    public static final int MAM_APP_INSTALLING = 3;
    public static final int MAM_APP_INSTALLED = 4;
    /**
     * Starts as an MDXInvalidAgent and is replaced by setMDXAgent.
     */
    public static IMDXAgent agent = new MDXInvalidAgent();
    public static boolean bDebug = false;
    public static boolean bPortraitOnly = false;
    /**
     * Stays null until setMDXAgent runs, so calling any logging method before then throws a
     * NullPointerException.
     */
    private static Logger m_logger = null;
    /**
     * Caches the sign-off flag: bUserSignoffFlagFresh says the cached bWasUserSignedOff has
     * already been loaded or set.
     */
    private static boolean bUserSignoffFlagFresh = false;
    private static boolean bWasUserSignedOff = false;
    private static MASSAndroidDatabaseHelper helper;
    /**
     * Writable handle opened once in setMDXAgent and shared by every database method below.
     */
    private static SQLiteDatabase mDb;

    /**
     * Must run before any other method. The logger is set up first because the lines after it log,
     * and helper and mDb must exist before the dictionaries or database are used. Each call also
     * registers another PackageBroadcast instance for package add, remove and replace events.
     */
    public static void setMDXAgent(Context context, IMDXAgent iagent, boolean bIsDebugging, boolean bIsPortraitOnly) {
        Logger.initialize(context);
        m_logger = Logger.getLogger(MDXAgent.class);
        m_logger.d("MDX Agent running");
        agent = iagent;
        bDebug = bIsDebugging;
        bPortraitOnly = bIsPortraitOnly;
        agent.secretVaultAPIs().upgradeSecretVault(context);
        helper = MASSAndroidDatabaseHelper.getHelper(context);
        mDb = helper.getWritableDatabase();

        MDXSpecialDictionary.initialize(context);

        // Puts fixed build metadata text into the support bundle as MDXVersions.txt, encoded with
        // the platform default charset.
        StringBuilder sb = new StringBuilder();
        sb.append("MDX Version = ").append("21.6.0-379f49aaaa5dd0bc05b86249315c32d86d7f98f4#77786").append("\n");
        sb.append("MDX Job Name = ").append("Android_MDX/Release/Release_21.6.0").append("\n");
        sb.append("MDX Build Number = ").append("7").append("\n");
        sb.append("MDX Build Date = ").append("25-05-2021 25:12:35").append("\n");
        CtxLog.addToSupportBundle("MDXVersions.txt", sb.toString().getBytes(Charset.defaultCharset()));

        TunnelWhitelistResolver.schedule(context, false);


        //Package broadcast registration
        IntentFilter filter = new IntentFilter();
        // Package broadcasts carry a package: data URI, and a filter without this scheme would not
        // match them.
        filter.addDataScheme("package");
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        context.registerReceiver(new PackageBroadcast(), filter);
    }

    // forwards an event from the AG to ManagedAppHelperService
    public static void onAGEvent(Context context, int profileId, String vpnEvent) {
        if (context != null) {
            Intent intent = new Intent();
            intent.setClass(context, ManagedAppHelperService.class);
            intent.setAction(COMMAND_AG_EVENT);
            intent.putExtra("vpnEvent", vpnEvent);
            intent.putExtra("profileId", profileId);
            try {
                context.startService(intent);
            } catch (IllegalStateException e) {
                m_logger.w("Failed to start ManagedAppHelperService after AG Event " + vpnEvent);
            }
        }
    }

    /**
     * Reads from the shared database, so setMDXAgent must already have opened mDb.
     */
    public static long getLastUserInteraction(Context context, int profileId) {
        m_logger.d("getLastUserInteraction: " + profileId);
        return MAMProvider.getLastUserInteraction(context, mDb, profileId);
    }

    public static void setLastUserInteraction(Context context, int profileId) {
        m_logger.d("setLastUserInteraction: " + profileId);
        MAMProvider.updateLastUserInteraction(mDb, profileId);
    }

    public static void setValidClock(Context context){
        m_logger.d("setValidClock");
        MAMProvider.updateValidClock(mDb);
    }

    /**
     * The lookup is done by MAMDBHelper over the shared database, using the given PackageManager.
     */
    public static int getProfileId(Context context, PackageManager pkgManager, String packageName) {
        m_logger.d("getProfileId");
        return MAMDBHelper.getProfileId(mDb, pkgManager, packageName);
    }

    /**
     * @param context
     * @param userName    - username of the one whose logging on
     * @param profile     - container profile id
     * @param result      - mamappinfo.authresult should be returned back to MAM HP
     * @param userChallen - was te user challenged for this experience?
     */
    public static Intent getOfflineAuthResultIntent(Context context, String userName, int profile, MAMAppInfo.AuthResult result, boolean userChallen) {
        // Only a CANCELLED result adds LoggedOn=false. All other results leave that key out, and
        // the name, profile and context arguments are not placed in the bundle.
        m_logger.d("getOfflineAuthResultIntent");
        Intent i = new Intent();
        Bundle b = new Bundle();
        b.putSerializable("AuthenticationType", MAMAppInfo.AuthenticationType.OFFLINE);
        b.putSerializable("AuthResult", result);
        b.putBoolean("userChallenged", userChallen);
        if (result == MAMAppInfo.AuthResult.CANCELLED) {
            b.putBoolean("LoggedOn", false);
        }

        i.putExtras(b);
        return i;
    }

    /**
     * Builds an explicit intent for the MAMUpgrade component in this package. The icon Bitmap goes
     * in as a Parcelable extra.
     */
    public static Intent getUpgradeIntent(Context context, String inAppFile, String pkgName, Bitmap icon, String appName) {
        m_logger.d("getUpgradeIntent");
        Intent i = new Intent();
        i.setClassName(context.getPackageName(), MAMUpgrade.class.getName());
        i.putExtra("apkFile", inAppFile);
        i.putExtra("pkgname", pkgName);
        i.putExtra("icon", icon);
        i.putExtra("appName", appName);
        return i;
    }

    /**
     * A returned row id of zero or below is treated as failure and only logged, so callers are not
     * told about it.
     */
    public static void setInstallingApp(Context context, MDXApplication app, int state) {
        m_logger.d("setInstallingApp: " + app + " --> " + state);
        long row = MamAppInstallHelper.updateOrInsertMAMInstallerPackage(mDb, app, state);
        if (row <= 0) {
            m_logger.e("setInstallingApp: failed");
        }
    }

    public static void updateInstallingAppState(Context context, String appName, String iconPath, int state,
                                                String locationReturned) {
        m_logger.d("updateInstallingAppState: " + appName + " " + state);
        long row = MamAppInstallHelper.updateInstallingAppState(mDb, appName, iconPath, state, locationReturned);
        if (row <= 0) {
            m_logger.e("updateInstallingAppState: failed");
        }
    }

    /**
     * Returns the row id from the helper unchanged, so callers can test for failure with row <= 0
     * themselves.
     */
    public static long insertPackageSignature(Context context, String pkgName, int profileId, String signature) {
        m_logger.d("insertPackageSignature: " + pkgName + " = " + profileId);
        long row = MobileAppInstalledSignaturesHelper.insertInstallingPackageSignature(mDb, pkgName, profileId, signature);
        if (row <= 0) {
            m_logger.e("insertPackageSignature: failed");
        }
        return row;
    }

    /**
     * Synchronized on the class, so two install-success reports are handled one after the other.
     */
    public static synchronized void onAppInstallSuccess(Context context, MDXApplication app) {
        m_logger.d("onAppInstallSuccess: " + app.pkgName);
        MAMDBHelper.onAppInstallSuccess(context, mDb, app);
    }

    /**
     * Only logs and leaves the database unchanged.
     */
    public static void onAppUninstallCalled(Context context, String pkgName, int profileId) {
        m_logger.d("onAppUninstallCalled");
    }

    public static void onAppDataRefreshed(Context context, MDXApplication appData) {
        MobileAppManagementHelper.onApplicationUpdated(context, mDb, appData);
    }

    public static void cleanupMAMInstallerEntries(Context context, String pkgName) {
        m_logger.d("cleanupMAMInstallerEntries");
        MAMDBHelper.cleanupMAMInstallerEntries(mDb, pkgName);
    }

    /**
     * The running-package list can be null on API levels above M, because getRunningPkgs(Context)
     * returns null there. MAMDBHelper gets it exactly as returned.
     */
    public static void onMAMVaultUnlocked(Context context, int profileId) {
        m_logger.d("onMAMVaultUnlocked");
        ArrayList<String> appPackageNames = MobileAppManagementHelper.getAllPackageNames(mDb);
        ArrayList<String> runningPackageNames = getRunningPkgs(context);
        MAMDBHelper.onMAMVaultUnlocked(context, mDb, profileId, appPackageNames, runningPackageNames);
    }

    public static int getApplicationInfo(Context context, String pkgName, Bundle appInfo) {
        m_logger.d("getApplicationInfo");
        return MAMDBHelper.getApplicationInfo(context, pkgName, mDb, appInfo);
    }

    public static ArrayList<String> getVpnAllowedApps(Context context, int profileId, String controlApp) {
        m_logger.d("getVpnAllowedApps");

        return MAMDBHelper.getVpnAllowedApps(context, mDb, profileId, controlApp);
    }

    public static MAMAppState getMAMAppState(Context context, String pkgName, int profileId) {
        m_logger.d("getMAMAppState");
        return MAMDBHelper.getMAMAppState(context, mDb, pkgName, profileId);
    }

    /**
     * Asks the VpnServiceMessenger singleton and logs the answer before returning it.
     */
    public static boolean isVpnConnected() {
        boolean b = VpnServiceMessenger.instance().isConnected();
        m_logger.d("isVpnConnected = " + b);
        return b;
    }

    /**
     * get the internal id of the store app based on package name
     *
     * @param context
     * @param pkgName
     * @return this internal id
     */
    public static String getPackageId(Context context, String pkgName) {
        return MobileAppManagementHelper.getPackageId(mDb, pkgName);
    }

    /**
     * Lock all MAM apps
     *
     * @param context
     */
    public static void lockAllApps(Context context, int profileId) {
        m_logger.d("lockAllApps");
        // Stores the LOCK ordinal as the lock state for every app of the profile, so reordering
        // DeviceState would change what is stored.
        MobileAppManagementHelper.setMAMAppLockState(mDb, profileId, MAMAppInfo.DeviceState.LOCK.ordinal());
    }

    /**
     * Wipe all MAM apps
     *
     * @param context
     */
    public static void wipeAllApps(Context context, int profileId, boolean fromWipeOnLock) {
        // With fromWipeOnLock true, only apps whose WipeDataOnAppLock policy equals "true" (case
        // ignored) are wiped. Otherwise every non-null package of the profile is wiped.
        m_logger.d("wipeAllApps");
        ArrayList<String> toWipeApps = new ArrayList<String>();

        ArrayList<String> pkgNames = MobileAppManagementHelper.getAllPackageNames(mDb, profileId);
        for (String app : pkgNames) {
            if (app != null) {
                if (fromWipeOnLock) {
                    String policies = MobileAppManagement.getAppPolicies(context, app);
                    PolicyParser pp = new PolicyParser(policies);
                    String s = pp.getString("WipeDataOnAppLock");
                    if ("true".equalsIgnoreCase(s)) {
                        toWipeApps.add(app);
                    }
                } else {
                    toWipeApps.add(app);
                }
            }
        }

        for (String app : toWipeApps) {
            Intent intent = new Intent();
            intent.setClassName(app, "com.pelvaro.MAM.Android.ManagedApp.CtxAppManager");
            intent.setAction("com.pelvaro.MAM.intent.action.WIPE");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                // On Android O and later, a background service start can throw
                // IllegalStateException, so the same intent is then sent as a broadcast. On older
                // versions the exception is swallowed.
                context.getApplicationContext().startService(intent);
            } catch (IllegalStateException e) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.getApplicationContext().sendBroadcast(intent);
                }
            }

            // The locked reason is set to WIPE even if neither the service start nor the broadcast
            // reached the app.
            MobileAppManagementHelper.setMAMAppLockedReason(mDb, app, MAMAppInfo.DeviceState.WIPE.ordinal());
        }
    }

    public static void onDeleteProfile(Context context, int profileId) {
        m_logger.d("onDeleteProfile");
        helper.onDeleteProfile(profileId);
    }

    /**
     * Empty or null policies give false without parsing. Otherwise the result is the parser's
     * boolean for WipeDataOnAppLock.
     */
    public static boolean isWipeOnLockEnabled(Context context, String pkgName) {
        m_logger.d("isWipeOnLockEnabled: " + pkgName);
        String policies = MobileAppManagement.getAppPolicies(context, pkgName);
        boolean ret = false;
        if (!TextUtils.isEmpty(policies)) {
            PolicyParser pp = new PolicyParser(policies);
            ret = pp.getBoolean("WipeDataOnAppLock");
        }
        return ret;
    }

    public static void migrateToAvatar(Context context) {
        m_logger.d("migrateToAvatar");
        MobileAppManagement.migrateMAMToAvatar(context);
    }

    public static MDXLogSettings getLogSettings(Context context, String appPackageName){
        return MobileAppManagementHelper.getLogSettings(mDb, appPackageName);
    }

    public static void setLogSettings(Context context, String appPackageName, MDXLogSettings logSettings){
        MobileAppManagementHelper.setLogSettings(mDb, appPackageName, logSettings);
    }

    /**
     * Enable / disable the package broadcast receiver.
     *
     * @param context
     * @param enable
     */
    public static void changePackageBroadcastReceiver(Context context, int enable) {
        // enable is passed directly as a PackageManager component state, and DONT_KILL_APP keeps
        // the app running while the setting changes.
        ComponentName componentName = new ComponentName(context, PackageBroadcast.class);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(componentName, enable, PackageManager.DONT_KILL_APP);
    }


    /**
     * Returns an in-memory snapshot cursor built by the helper, which migrateMAMApps can take on
     * another side.
     */
    public static MatrixCursor getMAMApps(Context context) {
        return MobileAppManagementHelper.getApps(mDb);
    }

    public static MatrixCursor getMAMAppSignatures(Context context) {
        return MobileAppInstalledSignaturesHelper.getSignatures(mDb);
    }

    public static void migrateMAMApps(Context context, Cursor c) {
        MobileAppManagementHelper.migrate(mDb, c);
    }


    public static void migrateMAMSignatures(Context context, Cursor c) {
        MobileAppInstalledSignaturesHelper.migrate(mDb, c);
    }

    /**
     * Runs "toolbox ps", drops the header line and keeps the last whitespace-separated column of
     * each row as the name. For example, a row ending in "com.example.app" adds "com.example.app".
     * IO or interrupt errors are ignored, so a partial or empty list can come back, and the child
     * process is always destroyed in finally.
     */
    private static ArrayList<String> getRunningPkgs() {
        ArrayList<String> list = new ArrayList<String>();
        Process p = null;
        try {

            ProcessBuilder pb = new ProcessBuilder("toolbox", "ps");
            pb.redirectErrorStream(true);
            p = pb.start();

            BufferedReader b = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String currentLine;
            // The first ps line is column headings, so it is read and discarded before the loop.
            b.readLine();// header
            while ((currentLine = b.readLine()) != null) {
                String[] segments = currentLine.split("\\s+");
                if (segments.length > 0) {
                    list.add(segments[segments.length - 1]);
                }
            }
            b.close();
            p.waitFor();
        } catch (IOException e) {
        } catch (InterruptedException e) {
        } finally {
            if (p != null) {
                p.destroy();
            }
        }

        return list;
    }

    /**
     * Above API 23 (M) it returns null, meaning unknown. API 22 and 23 use the ps scan. API 21 and
     * below collect each package in the pkgList of every running process from ActivityManager,
     * with repeats possible when processes share packages.
     */
    public static ArrayList<String> getRunningPkgs(Context context) {

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            return null;
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            return getRunningPkgs();
        } else {
            ArrayList<String> list = new ArrayList<String>();

            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> proc = am.getRunningAppProcesses();
            if (proc != null) {
                for (ActivityManager.RunningAppProcessInfo p : proc) {
                    list.addAll(Arrays.asList(p.pkgList));
                }
            }
            return list;
        }
    }

    /**
     * Sends the cookie-expired action to the manager service of each of the profile's packages
     * that is running. When the running list is null, every package is notified.
     */
    public static void onLogOff(Context context, int profileId) {
        m_logger.i("onLogOff");
        ArrayList<String> appPackageNames = MobileAppManagementHelper.getAllPackageNames(mDb, profileId);
        ArrayList<String> runningPackageNames = getRunningPkgs(context);

        for (String packageName : appPackageNames) {

            // A null list cannot rule any package out, so the skip happens only when a known list
            // lacks the package.
            if ((runningPackageNames != null) && !runningPackageNames.contains(packageName)) {
                continue;
            }
            m_logger.i("Notifying " + packageName + " of cookie expiration");
            Intent intent = new Intent();
            intent.setClassName(packageName, "com.pelvaro.MAM.Android.ManagedApp.CtxAppManager");
            intent.setAction(ACTION_COOKIE_EXPIRED);
            try {
                context.startService(intent);
            } catch (IllegalStateException e) {
                // Same fallback as in wipeAllApps: broadcast on O and later when a background
                // start is refused. A SecurityException is only logged.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.sendBroadcast(intent);
                }
            } catch (SecurityException e) {
                m_logger.w("Failed to start " + packageName + " Service, process is bad.");
            }
        }
    }

    /**
     * A positive policy counts days from now, and zero or a negative value counts its absolute
     * value in seconds, so 0 fires at once. The alarm's PendingIntent uses request code 0 and the
     * same component and action on every call, so a new call replaces the earlier alarm and
     * FLAG_UPDATE_CURRENT swaps in the new extras.
     */
    public static void setDeviceCheckAlarm(Context context, long selfDestructPolicyValue, int profileId) {
        m_logger.d("setDeviceAlarmCheck");
        long selfDestructInMills;
        if (selfDestructPolicyValue > 0) {
            selfDestructInMills = System.currentTimeMillis() + (CONTAINER_SELF_DESTRUCT_POLICY_UNITS * selfDestructPolicyValue);
        } else {
            selfDestructInMills = System.currentTimeMillis() + ((-selfDestructPolicyValue) * CONTAINER_SELF_DESTRUCT_POLICY_UNITS_FOR_TESTING);
        }
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final Intent intent = new Intent(context, PackageBroadcast.class);
        intent.putExtra("ProfileId", profileId);
        intent.putExtra("AlarmSetupTime", System.currentTimeMillis());
        intent.putExtra("ContainerSelfDestructPeriod", selfDestructPolicyValue);
        intent.setAction("com.pelvaro.MAM.intent.action.WIPE");
        am.set(AlarmManager.RTC_WAKEUP, selfDestructInMills, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public static void setSharedDeviceMode(boolean b) {
        MDXUserDictionary.setSharedDeviceMode(b);
    }

    /**
     * Writes the flag for the profile to the database and also updates the process-wide cache, so
     * the next getUserSignedOff does not hit the database.
     */
    public static void setUserSignedOff(boolean b, int profileId) {
        MAMInteractionsTableHelper.setUserSignedOff(mDb, profileId, b);
        bWasUserSignedOff = b;
        bUserSignoffFlagFresh = true;
    }

    /**
     * The database is read only when the cache holds false and has not been loaded yet. After
     * that, the cached value is returned for any profileId.
     */
    public static boolean getUserSignedOff(int profileId) {
        if (!bWasUserSignedOff && !bUserSignoffFlagFresh) {
            bWasUserSignedOff = MAMInteractionsTableHelper.getUserSignedOff(mDb, profileId);
            bUserSignoffFlagFresh = true;
        }
        return bWasUserSignedOff;
    }


    /**
     * The last-interaction time is updated only for a non-empty user name and a profile id other
     * than -1. The user name is stored and every managed app is notified either way.
     */
    public static void onUserChanged(Context context, String userName, int profileId) {
        if (!TextUtils.isEmpty(userName) && (profileId != -1)) {
            setLastUserInteraction(context, profileId);
        }
        MDXUserDictionary.setUserName(userName);
        //--Notify all managed apps of userdatadictionary
        DictionaryNotification.sendUserDictionaryNotifications(context, mDb);
    }

    public static void setLdapAttributes(String data) {
        MDXUserDictionary.setLdapAttributes(data);
    }

    public static void setLDCustomerId(final String customerId) {
        MDXUserDictionary.setLDCustomerId(customerId);
    }

    public static void setLDUserId(final String userId) {
        MDXUserDictionary.setUserId(userId);
    }

    public static void setLDDeviceId(final String deviceId) {
        MDXUserDictionary.setLDDeviceId(deviceId);
    }

    /**
     * A non-null password is stored as a copy, so later changes to the caller's array do not reach
     * the dictionary. null is passed through.
     */
    public static void setADPasswordInMDXCredentialsDictionary(final byte[] ad_pwd) {
        if (ad_pwd != null) {
            byte[] copy = Arrays.copyOf(ad_pwd, ad_pwd.length);
            MDXCredentialsDictionary.setPassword(copy);
        } else {
            MDXCredentialsDictionary.setPassword(ad_pwd);
        }

    }

    private static void setAGCertInMDXCredentialsDictionary(final byte[] cert) {
        MDXCredentialsDictionary.setGatewayCert(cert);
    }

    private static void setAGCertPasswordInMDXCredentialsDictionary(final char[] cert_password) {
        MDXCredentialsDictionary.setGatewayCertPassword(cert_password);
    }

    /**
     * Clears both the certificate and its password, so neither is left behind alone.
     */
    public static void clearAGCertInMDXCredentialsDictionary() {
        MDXCredentialsDictionary.setGatewayCert(null);
        MDXCredentialsDictionary.setGatewayCertPassword(null);
    }

    /**
     * A null bundle changes nothing. A bundle missing either key stores null for that value,
     * because Bundle returns null for absent arrays.
     */
    public static void updateAGCertInMDXCredentialsDictionary(Bundle b) {
        if (b != null) {
            byte[] cert = b.getByteArray("CertBlob");
            char[] certPassword = b.getCharArray("CertPassword");

            MDXAgent.setAGCertInMDXCredentialsDictionary(cert);
            MDXAgent.setAGCertPasswordInMDXCredentialsDictionary(certPassword);
        }
    }

    public static byte[] getADPasswordFromMDXCredentialsDictionary() {
        return MDXCredentialsDictionary.getPassword();
    }

    public static void setEnrollmentUserNameInMDXUserDictionary(String enrollmentUserName) {
        MDXUserDictionary.setEnrollmentUserName(enrollmentUserName);
    }

    /**
     * A null map is ignored. A missing TUNNEL_EXCLUDE_DOMAINS entry passes null to the resolver,
     * and a non-String value would make the cast throw ClassCastException.
     */
    public static void handleClientPropertyUpdate(Map clientProps) {
        if (clientProps == null) {
            return;
        }

        m_logger.d("Handling new client properties from SH: " + clientProps.toString());

        // Check for tunneling domains update
        String tunnelExclusionDomainsString = (String) clientProps.get("TUNNEL_EXCLUDE_DOMAINS");
        TunnelWhitelistResolver.updateWhitelist(tunnelExclusionDomainsString);
    }
}
