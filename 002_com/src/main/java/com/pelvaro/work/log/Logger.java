/*
 * Sends the app's log output either to the CtxLog backend or, while a direct-boot flag is set, to
 * android.util.Log, and keeps logging flags in the private "LogSettings" preferences file.
 * initialize loads the native libraries, applies stored or first-run levels and targets, and then
 * enables CtxLog according to the persisted disable flag. Instances prefix each message with a
 * name and a colon; the static methods join a caller tag to the message instead, and every record
 * is written under the tag "SecureHub". The debug and verbose checks read CtxLog's current level
 * and can raise it as a side effect. The remaining methods build support-bundle files next to the
 * logs, and apply account or policy settings to the logging, upload and email flags.
 */
package com.pelvaro.work.log;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.UserManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.pelvaro.mdx.lib.PolicyParser;
import com.pelvaro.work.analytics.AnalyticsUtil;
import com.pelvaro.work.crashreporting.CrashReportingHelper;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.deliveryservices.accountservice.parser.AccountInfo;
import com.pelvaro.work.location.geofence.policy.GeofencePolicyManager;
import com.pelvaro.work.vpnutils.VpnDiagnosticHelper;
import com.pelvaro.worx.sdk.CtxLog;
import com.tellelin.R;
import com.tellelin.Util;
import com.tellelin.android.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class Logger {

    public static final String TAG                            = "SecureHub";
    public static final String KEY_DISABLE_LOGGING            = "DISABLE_LOGGING";



    /**
     * Preference keys for level, target, file size and file count; initialize reads all four only
     * when LogLevel is present in LogSettings.
     */
    public static final String KEY_LOG_LEVEL                  = "LogLevel";
    public static final String KEY_LOG_TARGET                 = "LogTarget";
    public static final String KEY_LOG_FILE_SIZE              = "LogFileSize";
    public static final String KEY_LOG_FILE_COUNT             = "LogFileCount";
    public static final int INVALID_LOG_LEVEL                 = -1;

    public static final boolean DEFAULT_DISABLE_LOGGING       = false;
    /**
     * Fallbacks used when LogSettings is empty or lacks an entry; level 4 is also the lowest level
     * at which isInfoEnabled reports true, and the level that resetLoggingAfterAccountCreation
     * restores.
     */
    public static final int DEFAULT_LOG_LEVEL                 = 4;
    public static final int DEFAULT_LOG_TARGET                = 3;
    public static final int DEFAULT_LOG_FILE_SIZE             = 2;
    public static final int DEFAULT_LOG_FILE_COUNT            = 4;

    public static final String LOG_PREFS                      = "LogSettings";
    /**
     * Flags written by the account update methods. Their defaults, false for upload and true for
     * email, are returned when the key is missing or the context is null.
     */
    public static final String KEY_SECURE_DEVICE_LOG          = "DEVICE_LOGS_TO_IT_HELP_DESK";
    public static final boolean DEFAULT_SECURE_LOG            = false;
    public static final String KEY_ON_FAILOVER_USE_EMAIL      = "ON_FAILURE_USE_EMAIL";
    public static final boolean DEFAULT_ON_FAILOVER_USE_EMAIL = true;
    // Keys for storing log settings
    private static final String KEY_LOG_CLEAR                 = "LogClear";
    private static final String KEY_LOG_USE_WORXMAIL          = "UseWorxMail";
    private static final String KEY_LOG_RESET_AFTER_MAIL      = "ResetAfterMail";
    public static final boolean DEFAULT_LOG_RESET_AFTER_MAIL  = false;
    public static final boolean DEFAULT_USE_WORXMAIL          = true;

    /**
     * Entry names in the support bundle. removeSupportBundleFiles drops every one of them.
     * addSupportBundleFiles produces all of them except the WH version entry, which
     * addVersionToSupportBundle deletes before writing the SH one.
     */
    private static final String SUPPORT_BUNDLE_CONFIG_FILE_NAME     = "Configuration.txt";
    private static final String SUPPORT_BUNDLE_PROPERTIES_FILE_NAME = "Properties.txt";
    private static final String SUPPORT_BUNDLE_WH_VERSION_FILE_NAME = "WHVersion.txt";
    private static final String SUPPORT_BUNDLE_SH_VERSION_FILE_NAME = "SHVersion.txt";
    private static final String SUPPORT_BUNDLE_ANR_FILE_NAME        = "traces.txt";

    /**
     * 15 is the highest threshold tested here (isDebug10Enabled), so this level makes every level
     * check pass; setLoggingForFTU applies it.
     */
    public static final int ADVANCED_LOG_LEVEL                = 15;
    /**
     * Becomes true only after initialize finishes outside direct boot. A call made while the user
     * is locked leaves it false, so a later call runs the full setup.
     */
    private static boolean m_isInitialized                    = false;
    /**
     * Logger for this class's own messages, with the prefix "com.pelvaro.work.log.Logger:".
     */
    private static Logger m_logger                            = Logger.getLogger(Logger.class);

    public static final String VPN_CONFIG_XML                 = "VpnConfig.xml";

    private static final int LOG_PREFS_MODE                   = Context.MODE_PRIVATE;
    /**
     * While true, every output method writes to android.util.Log instead of CtxLog. In this class
     * only initialize sets it, and only unsetDirectBoot clears it.
     */
    private static boolean m_isDirectBoot                     = false;

    public static void setDirectBoot()
    {
        m_isDirectBoot = true;
    }

    public static boolean isDirectBoot()
    {
        return m_isDirectBoot;
    }

    public static void unsetDirectBoot()
    {
        m_isDirectBoot = false;
    }

    public static synchronized void initialize(Context context) {
        // With per-user storage encryption and a user who is not yet unlocked (on API levels where
        // Util.ATLEAST_NOUGAT holds), the method only sets the direct-boot flag. It returns before
        // touching preferences or native code and leaves m_isInitialized false.
        if(((DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE)).getStorageEncryptionStatus() == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER) {
            UserManager um = ((UserManager) context.getSystemService(Context.USER_SERVICE));
            if(Util.ATLEAST_NOUGAT && (!um.isUserUnlocked())) {
                setDirectBoot();
                return;
            }
        }
        // Makes repeat calls return early once setup has completed; the synchronized modifier
        // keeps two threads from both passing this check.
        if (m_isInitialized) {
            return;
        }
        SharedPreferences logPrefs = context.getSharedPreferences(LOG_PREFS, LOG_PREFS_MODE);
        // A failure to load either native library is only reported to android.util.Log, and setup
        // continues to CtxLog.initialize anyway.
        try  {
            System.loadLibrary("log4cpp");
            System.loadLibrary("ctxlog");
        } catch (Exception | UnsatisfiedLinkError e) {
            Log.e(TAG, "Failed to load Citrix Logger native libs");
        }
        CtxLog.initialize(context, false);
        try
        {
            // An empty LogSettings file marks a first run. setLoggingForFTU sets level 15 with
            // target 3 and clears the file, and then the default file size 2 and file count 4 are
            // applied.
            if (logPrefs.getAll().isEmpty())
            {
                setLoggingForFTU(context);
                CtxLog.setMaxFileSize(DEFAULT_LOG_FILE_SIZE);
                CtxLog.setMaxFileCount(DEFAULT_LOG_FILE_COUNT);
            }
            else if (logPrefs.contains(KEY_LOG_LEVEL))
            {
                // Pushes the stored values into CtxLog; a missing target falls back to 1 here, not
                // to DEFAULT_LOG_TARGET.
                CtxLog.setLevel(logPrefs.getInt(KEY_LOG_LEVEL, DEFAULT_LOG_LEVEL));
                CtxLog.setTargets(logPrefs.getInt(KEY_LOG_TARGET, 1));
                CtxLog.setMaxFileSize(logPrefs.getInt(KEY_LOG_FILE_SIZE, DEFAULT_LOG_FILE_SIZE));
                CtxLog.setMaxFileCount(logPrefs.getInt(KEY_LOG_FILE_COUNT, DEFAULT_LOG_FILE_COUNT));
                logPrefs.edit().clear();
            }

            // Writes LogClear back with its own value, false if it was absent. After the first-run
            // branch this leaves the file non-empty, so later starts skip that branch. They also
            // skip the LogLevel branch unless that key was stored, which leaves CtxLog's level as
            // it is.
            boolean clear = logPrefs.getBoolean(KEY_LOG_CLEAR, false);
            logPrefs.edit().putBoolean(KEY_LOG_CLEAR, clear).commit();
        } catch (NullPointerException ex)
        {

        }


        m_isInitialized = true;

        // The enable state comes from the persisted disable flag, so a disable set by
        // updateLoggingDisabled still holds after a restart.
        CtxLog.enable(isLoggingEnabled(context));
    }

    /**
     * Level and targets go straight to CtxLog and are not written to LogSettings. Only the three
     * boolean flags are stored, synchronously through commit.
     */
    public static void updateLogSettings(Context context, LogSettings settings) {
        SharedPreferences logPrefs = context.getSharedPreferences(LOG_PREFS, LOG_PREFS_MODE);
        SharedPreferences.Editor editor = logPrefs.edit();

        // Update the log levels
        CtxLog.setLevel(settings.m_logLevel);
        CtxLog.setTargets(settings.m_logTargets);

        // Update settings
        editor.putBoolean(KEY_LOG_CLEAR, settings.m_logClear);
        editor.putBoolean(KEY_LOG_RESET_AFTER_MAIL, settings.m_logReset);
        editor.putBoolean(KEY_LOG_USE_WORXMAIL, settings.m_logUseWorxMail);
        editor.commit();
    }

    /**
     * Level and targets are read live from CtxLog rather than from preferences. Unset flags
     * default to false for clear, true for reset after mail and true for the mail option.
     */
    public static LogSettings getLogSettings(Context context) {
        LogSettings settings = new LogSettings();
        SharedPreferences logPrefs = context.getSharedPreferences(LOG_PREFS, LOG_PREFS_MODE);

        settings.m_logLevel = CtxLog.getLevel();
        settings.m_logTargets = CtxLog.getTargets();
        settings.m_logClear = logPrefs.getBoolean(KEY_LOG_CLEAR, false);
        settings.m_logReset = logPrefs.getBoolean(KEY_LOG_RESET_AFTER_MAIL, true);
        settings.m_logUseWorxMail = logPrefs.getBoolean(KEY_LOG_USE_WORXMAIL, DEFAULT_USE_WORXMAIL);

        return settings;
    }

    //----------------------------------- Non static members -----------------------------------

    private final String m_prefix;

    /**
     * Adds a colon after the prefix. For example, getLogger("Sync") followed by i("done") logs
     * "Sync:done" under the tag SecureHub.
     */
    public Logger(String prefix) {
        m_prefix = prefix + ":";
    }

    public static Logger getLogger(Class c) {
        return new Logger(c.getName());
    }

    public static Logger getLogger(String name) {
        return new Logger(name);
    }

    /**
     * Info counts as enabled at CtxLog level 4 or above; unlike the debug checks, this one never
     * changes the level.
     */
    public static boolean isInfoEnabled() {
        int level = CtxLog.getLevel();
        return (level >= 4);
    }

    /**
     * Level 5 or above means detail output is on. Otherwise, if Android reports TAG loggable at
     * DEBUG (for example through the log.tag.SecureHub system property), CtxLog is raised to level
     * 5 with target 3 and the method returns true. A plain query can therefore change global
     * logging: level 4 with the property set becomes level 5.
     */
    public static boolean isDebugEnabled() {
        int level = CtxLog.getLevel();
        if (level >= 5) {
            return true;
        }
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            CtxLog.setLevel(5);
            CtxLog.setTargets(3);
            return true;
        }
        return false;
    }

    /**
     * Same pattern as isDebugEnabled. Each isDebugNEnabled uses threshold N+5, so isDebug1Enabled
     * needs 6 and isDebug10Enabled needs 15.
     */
    public static boolean isDebug1Enabled() {
        int level = CtxLog.getLevel();
        if (level >= 6) {
            return true;
        }
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            CtxLog.setLevel(6);
            CtxLog.setTargets(3);
            return true;
        }
        return false;
    }

    public static boolean isDebug2Enabled() {
        int level = CtxLog.getLevel();
        if (level >= 7) {
            return true;
        }
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            // Raising the level to 7 also makes the checks for 5 and 6 pass, because every check
            // compares with >=.
            CtxLog.setLevel(7);
            CtxLog.setTargets(3);
            return true;
        }
        return false;
    }

    public static boolean isDebug3Enabled() {
        int level = CtxLog.getLevel();
        if (level >= 8) {
            return true;
        }
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            CtxLog.setLevel(8);
            CtxLog.setTargets(3);
            return true;
        }
        return false;
    }

    public static boolean isDebug4Enabled() {
        int level = CtxLog.getLevel();
        if (level >= 9) {
            return true;
        }
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            CtxLog.setLevel(9);
            CtxLog.setTargets(3);
            return true;
        }
        return false;
    }

    public static boolean isDebug5Enabled() {
        int level = CtxLog.getLevel();
        if (level >= 10) {
            return true;
        }
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            CtxLog.setLevel(10);
            CtxLog.setTargets(3);
            return true;
        }
        return false;
    }

    public static boolean isDebug6Enabled() {
        int level = CtxLog.getLevel();
        if (level >= 11) {
            return true;
        }
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            CtxLog.setLevel(11);
            CtxLog.setTargets(3);
            return true;
        }
        return false;
    }

    public static boolean isDebug7Enabled() {
        int level = CtxLog.getLevel();
        if (level >= 12) {
            return true;
        }
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            CtxLog.setLevel(12);
            CtxLog.setTargets(3);
            return true;
        }
        return false;
    }

    public static boolean isDebug8Enabled() {
        int level = CtxLog.getLevel();
        if (level >= 13) {
            return true;
        }
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            CtxLog.setLevel(13);
            CtxLog.setTargets(3);
            return true;
        }
        return false;
    }

    public static boolean isDebug9Enabled() {
        int level = CtxLog.getLevel();
        if (level >= 14) {
            return true;
        }
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            CtxLog.setLevel(14);
            CtxLog.setTargets(3);
            return true;
        }
        return false;
    }

    public static boolean isDebug10Enabled() {
        int level = CtxLog.getLevel();
        if (level >= 15) {
            return true;
        }
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            CtxLog.setLevel(15);
            CtxLog.setTargets(3);
            return true;
        }
        return false;
    }

    public static boolean isVerboseEnabled() {
        int level = CtxLog.getLevel();
        // Verbose is at the same level as DEBUG1
        if (level >= 6) {
            return true;
        }
        // This asks Android about VERBOSE rather than DEBUG. A property set to DEBUG raises the
        // debug checks but not this one; only a VERBOSE setting triggers it.
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            CtxLog.setLevel(6);
            CtxLog.setTargets(3);
            return true;
        }
        return false;
    }

    /**
     * An instance method, unlike the other checks; warnings count as enabled from level 3 upward.
     */
    public boolean isWarnEnabled() {
        return (CtxLog.getLevel() >= 3);
    }

    /**
     * Errors are written without any level check. The caller's tag is folded into the message, and
     * the tag actually used is always SecureHub.
     */
    public static void e(String tag, String msg) {
        if (m_isDirectBoot) {
            Log.e(TAG, tag + ":" + msg);
        } else {
            CtxLog.Error(Logger.TAG, tag + ":" + msg);
        }
    }

    public static void e(String tag, String msg, Throwable throwable) {
        if (m_isDirectBoot) {
            Log.e(TAG, tag + ":" + msg, throwable);
        } else {
            CtxLog.Error(Logger.TAG, tag + ":" + msg, throwable);
        }
    }

    public static void d(String tag, String msg) {
        // The check runs before the direct-boot branch, so Android output is also filtered by
        // CtxLog's level, and the check may raise that level.
        if (!isDebugEnabled()) return;
        if (m_isDirectBoot) {
            Log.d(TAG, tag + ":" + msg);
        } else {
            CtxLog.Detail(Logger.TAG, tag + ":" + msg);
        }
    }

    public static void v(String tag, String msg) {
        // Verbose records use CtxLog's Debug1 channel, which matches the threshold of 6 in
        // isVerboseEnabled.
        if (!isVerboseEnabled()) return;
        if (m_isDirectBoot) {
            Log.v(TAG, tag + ":" + msg);
        } else {
            CtxLog.Debug1(Logger.TAG, tag + ":" + msg);
        }
    }

    public static void i(String tag, String msg) {
        if (m_isDirectBoot) {
            Log.i(TAG, tag + ":" + msg);
        } else {
            CtxLog.Info(Logger.TAG, tag + ":" + msg);
        }
    }

    public static void w(String tag, String msg) {
        if (m_isDirectBoot) {
            Log.w(TAG, tag + ":" + msg);
        } else {
            CtxLog.Warning(Logger.TAG, tag + ":" + msg);
        }
    }

    /**
     * The instance error, warning and info methods do no level check of their own; they return
     * early in direct boot instead of using an else branch.
     */
    public void e(String msg) {
        if (m_isDirectBoot) {
            Log.e(TAG, m_prefix + msg);
            return;
        }
        CtxLog.Error(Logger.TAG, m_prefix + msg);
    }

    public void e(String msg, Throwable throwable) {
        if (m_isDirectBoot) {
            Log.e(TAG, m_prefix + msg, throwable);
            return;
        }
        CtxLog.Error(Logger.TAG, m_prefix + msg, throwable);
    }

    public void w(String msg) {
        if (m_isDirectBoot) {
            Log.w(TAG, m_prefix + msg);
            return;
        }
        CtxLog.Warning(Logger.TAG, m_prefix + msg);
    }

    public void w(String msg, Throwable throwable) {
        if (m_isDirectBoot) {
            Log.w(TAG, m_prefix + msg, throwable);
            return;
        }
        CtxLog.Warning(Logger.TAG, m_prefix + msg, throwable);
    }

    public void i(String msg) {
        if (m_isDirectBoot) {
            Log.i(TAG, m_prefix + msg);
            return;
        }
        CtxLog.Info(Logger.TAG, m_prefix + msg);
    }

    public void i(String msg, Throwable throwable) {
        if (m_isDirectBoot) {
            Log.i(TAG, m_prefix + msg, throwable);
            return;
        }
        CtxLog.Info(Logger.TAG, m_prefix + msg, throwable);
    }

    public void d(String msg) {
        if (!isDebugEnabled()) return;
        if (m_isDirectBoot) {
            Log.d(TAG, m_prefix + msg);
            return;
        }
        CtxLog.Detail(Logger.TAG, m_prefix + msg);
    }

    public void d1(String msg) {
        // Each dN method checks its own isDebugNEnabled first. In direct boot all of them go to
        // Log.d, so the Android output does not tell the debug levels apart.
        if (!isDebug1Enabled()) return;
        if (m_isDirectBoot) {
            Log.d(TAG, m_prefix + msg);
            return;
        }
        CtxLog.Debug1(Logger.TAG, m_prefix + msg);
    }

    public void d2(String msg) {
        if (!isDebug2Enabled()) return;
        if (m_isDirectBoot) {
            Log.d(TAG, m_prefix + msg);
            return;
        }
        CtxLog.Debug2(Logger.TAG, m_prefix + msg);
    }

    public void d3(String msg) {
        if (!isDebug3Enabled()) return;
        if (m_isDirectBoot) {
            Log.d(TAG, m_prefix + msg);
            return;
        }
        CtxLog.Debug3(Logger.TAG, m_prefix + msg);
    }

    public void d4(String msg) {
        if (!isDebug4Enabled()) return;
        if (m_isDirectBoot) {
            Log.d(TAG, m_prefix + msg);
            return;
        }
        CtxLog.Debug4(Logger.TAG, m_prefix + msg);
    }

    public void d5(String msg) {
        if (!isDebug5Enabled()) return;
        if (m_isDirectBoot) {
            Log.d(TAG, m_prefix + msg);
            return;
        }
        CtxLog.Debug5(Logger.TAG, m_prefix + msg);
    }

    public void d6(String msg) {
        if (!isDebug6Enabled()) return;
        if (m_isDirectBoot) {
            Log.d(TAG, m_prefix + msg);
            return;
        }
        CtxLog.Debug6(Logger.TAG, m_prefix + msg);
    }

    public void d7(String msg) {
        if (!isDebug7Enabled()) return;
        if (m_isDirectBoot) {
            Log.d(TAG, m_prefix + msg);
            return;
        }
        CtxLog.Debug7(Logger.TAG, m_prefix + msg);
    }

    public void d8(String msg) {
        if (!isDebug8Enabled()) return;
        if (m_isDirectBoot) {
            Log.d(TAG, m_prefix + msg);
            return;
        }
        CtxLog.Debug8(Logger.TAG, m_prefix + msg);
    }

    public void d9(String msg) {
        if (!isDebug9Enabled()) return;
        if (m_isDirectBoot) {
            Log.d(TAG, m_prefix + msg);
            return;
        }
        CtxLog.Debug9(Logger.TAG, m_prefix + msg);
    }

    public void d10(String msg) {
        if (!isDebug10Enabled()) return;
        if (m_isDirectBoot) {
            Log.d(TAG, m_prefix + msg);
            return;
        }
        CtxLog.Debug10(Logger.TAG, m_prefix + msg);
    }

    /**
     * The throwable variants mirror the message-only ones and pass the throwable to whichever
     * backend is chosen.
     */
    public void d(String msg, Throwable throwable) {
        if (!isDebugEnabled()) return;
        if (m_isDirectBoot) {
            Log.d(TAG, m_prefix + msg, throwable);
            return;
        }
        CtxLog.Detail(Logger.TAG, m_prefix + msg, throwable);
    }

    public void d1(String msg, Throwable throwable) {
        if (!isDebug1Enabled()) return;
        if (m_isDirectBoot) {
            Log.d(TAG, m_prefix + msg, throwable);
            return;
        }
        CtxLog.Debug1(Logger.TAG, m_prefix + msg, throwable);
    }

    public void d2(String msg, Throwable throwable) {
        if (!isDebug2Enabled()) return;
        if (m_isDirectBoot) {
            Log.d(TAG, m_prefix + msg, throwable);
            return;
        }
        CtxLog.Debug2(Logger.TAG, m_prefix + msg, throwable);
    }

    public void d3(String msg, Throwable throwable) {
        if (!isDebug3Enabled()) return;
        if (m_isDirectBoot) {
            Log.d(TAG, m_prefix + msg, throwable);
            return;
        }
        CtxLog.Debug3(Logger.TAG, m_prefix + msg, throwable);
    }

    public void d4(String msg, Throwable throwable) {
        if (!isDebug4Enabled()) return;
        if (m_isDirectBoot) {
            Log.d(TAG, m_prefix + msg, throwable);
            return;
        }
        CtxLog.Debug4(Logger.TAG, m_prefix + msg, throwable);
    }

    public void d5(String msg, Throwable throwable) {
        if (!isDebug5Enabled()) return;
        if (m_isDirectBoot) {
            Log.d(TAG, m_prefix + msg, throwable);
            return;
        }
        CtxLog.Debug5(Logger.TAG, m_prefix + msg, throwable);
    }

    public void d6(String msg, Throwable throwable) {
        if (!isDebug6Enabled()) return;
        if (m_isDirectBoot) {
            Log.d(TAG, m_prefix + msg, throwable);
            return;
        }
        CtxLog.Debug6(Logger.TAG, m_prefix + msg, throwable);
    }

    public void d7(String msg, Throwable throwable) {
        if (!isDebug7Enabled()) return;
        if (m_isDirectBoot) {
            Log.d(TAG, m_prefix + msg, throwable);
            return;
        }
        CtxLog.Debug7(Logger.TAG, m_prefix + msg, throwable);
    }

    public void d8(String msg, Throwable throwable) {
        if (!isDebug8Enabled()) return;
        if (m_isDirectBoot) {
            Log.d(TAG, m_prefix + msg, throwable);
            return;
        }
        CtxLog.Debug8(Logger.TAG, m_prefix + msg, throwable);
    }

    public void d9(String msg, Throwable throwable) {
        if (!isDebug9Enabled()) return;
        if (m_isDirectBoot) {
            Log.d(TAG, m_prefix + msg, throwable);
            return;
        }
        CtxLog.Debug9(Logger.TAG, m_prefix + msg, throwable);
    }

    public void d10(String msg, Throwable throwable) {
        if (!isDebug10Enabled()) return;
        if (m_isDirectBoot) {
            Log.d(TAG, m_prefix + msg, throwable);
            return;
        }
        CtxLog.Debug10(Logger.TAG, m_prefix + msg, throwable);
    }

    /**
     * Android output uses Log.v, while the CtxLog output shares the Debug1 channel with d1.
     */
    public void v(String msg) {
        if (!isVerboseEnabled()) return;
        if (m_isDirectBoot) {
            Log.v(TAG, m_prefix + msg);
            return;
        }
        CtxLog.Debug1(Logger.TAG, m_prefix + msg);
    }

    public void v(String msg, Throwable throwable) {
        if (!isVerboseEnabled()) return;
        if (m_isDirectBoot) {
            Log.v(TAG, m_prefix + msg, throwable);
            return;
        }
        CtxLog.Debug1(Logger.TAG, m_prefix + msg, throwable);
    }

    /**
     * Critical records skip any level check. In direct boot they go to Log.wtf.
     */
    public static void wtf(String tag, String msg) {
        if (m_isDirectBoot) {
            Log.wtf(TAG, tag + ":" + msg);
            return;
        }
        CtxLog.Critical(Logger.TAG, tag + ":" + msg);
    }


    /**
     * The byte-array overloads format the data with dumpBytes and then log it through the matching
     * text method.
     */
    public void e(byte[] bytes) {
        e(dumpBytes(bytes));
    }

    public void w(byte[] bytes) {
        w(dumpBytes(bytes));
    }
    public void i(byte[] bytes) {
        i(dumpBytes(bytes));
    }
    public void d(byte[] bytes) {
        // The check runs before dumpBytes, so the hex string is not built when debug output is
        // off.
        if (!isDebugEnabled()) return;
        d(dumpBytes(bytes));
    }
    public void v(byte[] bytes) {
        if (!isVerboseEnabled()) return;
        v(dumpBytes(bytes));
    }

    /**
     * Upper-case hex digits, indexed by a nibble value from 0 to 15.
     */
    private final byte[] HEX_CHAR = { (byte) '0', (byte) '1', (byte) '2', (byte) '3', (byte) '4',
            (byte) '5', (byte) '6', (byte) '7', (byte) '8', (byte) '9', (byte) 'A', (byte) 'B',
            (byte) 'C', (byte) 'D', (byte) 'E', (byte) 'F' };
    /**
     * Returns "" for null. Each byte becomes "0x", two digits and a space; masking before the
     * shift keeps the index in 0..15 even for negative bytes. Example: (byte)0xA5 is -91, and
     * (0xA5 & 0xF0) >> 4 = 10 gives 'A' while 0xA5 & 0x0F = 5 gives '5', producing "0xA5 ". A
     * non-empty array's output always ends with a space.
     */
    private final String dumpBytes(byte[] buff) {
        if (buff == null) return "";
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < buff.length; ++i) {
            sb.append("0x");
            sb.append((char) HEX_CHAR[(buff[i] & 0xF0) >> 4]);
            sb.append((char) HEX_CHAR[buff[i] & 0x0F]);
            sb.append(" ");
        }

        return sb.toString();
    }

    /**
     * Dumps the default preferences and a fixed list of named files as "file.key=value" lines. The
     * TreeMap orders the sections by file name, and a name listed twice maps to a single entry.
     */
    public static String collectSharedPrefences(Context ctx) {
        StringBuilder retBuilder = new StringBuilder();

        Map<String, SharedPreferences> prefs = new TreeMap<String, SharedPreferences>();
        prefs.put("default", PreferenceManager.getDefaultSharedPreferences(ctx));
        String[] namedPrefs = new String[] {
                "CLIENT_ID_PREFS",
                "workSettings",
                "FileConn",
                GeofencePolicyManager.SHARED_PREF_GEOFENCE_POLICY,
                "PACKAGE_BROADCAST",
                "FileConfig",
                "FileConn",
                "amazonNoUninstall",
                "managedApp",
                "cxmsi",
                "managedSamsungEAS",
                "AppMonPrefsFile",
                "agCert",
                "amazonMdmcheckPrefs",
                "amazonVpns",
                "PREF_AUTOD",
                "MyPrefsFile",
                "EnrollUtil_prefs",
                "managedHtcEAS",
                "KioskApps",
                "WallpaperSettings",
                "klmsSettings",
                "elmSettings",
                "featureFlagAuxSettings",
                "featureFlagValues"
        };
        for (String namedPref : namedPrefs) {
            // Mode 0 is Context.MODE_PRIVATE. A file that does not exist yet comes back as an
            // empty preferences object and is reported as empty.
            prefs.put(namedPref, ctx.getSharedPreferences(namedPref, 0));
        }

        for (String prefName : prefs.keySet()) {
            SharedPreferences p = prefs.get(prefName);
            if (p != null) {
                Map<String, ?> all = p.getAll();
                // Example: a file "agCert" holding x=1 yields "agCert.x=1" followed by a blank
                // line, while an empty file yields "agCert=empty".
                if (all != null && all.size() > 0) {
                    for (String key : all.keySet()) {
                        if (all.get(key) != null) {
                            retBuilder.append(prefName).append('.').append(key).append('=').append(all.get(key).toString()).append("\n");
                        } else {
                            retBuilder.append(prefName).append('.').append(key).append('=').append("null\n");
                        }
                    }
                } else {
                    retBuilder.append(prefName).append('=').append("empty\n");
                }
            } else {
                retBuilder.append("null\n");
            }
            retBuilder.append('\n');
        }
        return retBuilder.toString();
    }

    /**
     * Runs the getprop command and writes each line that isPrivateInfo does not flag to
     * Properties.txt in CtxLog's logging directory. Errors are only printed, so the file can be
     * left partial.
     */
    public static void addPropertiesToSupportBundle() {
        String path = CtxLog.getLoggingDir();
        File outputFile = new File(path, SUPPORT_BUNDLE_PROPERTIES_FILE_NAME);
        FileOutputStream outs = null;
        BufferedReader programReader = null;
        Process p = null;
        try {
            outs = new FileOutputStream(outputFile);

            p = java.lang.Runtime.getRuntime().exec("getprop");
            programReader = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
            String programLine;
            while ((programLine = programReader.readLine()) != null) {
                if (isPrivateInfo(programLine))
                    continue;
                // getBytes encodes with the platform default charset.
                outs.write(programLine.getBytes());
                outs.write('\n');
            }
            // The streams are closed here and again in finally, where closeQuietly absorbs any
            // error from the second close; the process is destroyed on every path.
            programReader.close();
            outs.flush();
            outs.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(programReader);
            closeQuietly(outs);
            if (p != null) {
                p.destroy();
            }
        }
    }

    /**
     * Close that accepts null and swallows IOException, so cleanup in a finally block cannot
     * throw.
     */
    private static void closeQuietly(java.io.Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Builds the SH version text from four string resources and stores it as SHVersion.txt. Any WH
     * version entry is removed first so it is not left beside the new file.
     */
    private static void addVersionToSupportBundle(Context context) {
        Resources resources = context.getResources();
        String citrixWHVersion = resources.getString(R.string.CITRIX_WH_VERSION);
        String citrixWHJobName = resources.getString(R.string.CITRIX_WH_JOB_NAME);
        String citrixWHBuildNumber = resources.getString(R.string.CITRIX_WH_BUILD_NUMBER);
        String citrixWHBuildDate = resources.getString(R.string.CITRIX_WH_BUILD_DATE);

        //make sure WH version text file does not exist in support bundle
        CtxLog.removeFromSupportBundle(SUPPORT_BUNDLE_WH_VERSION_FILE_NAME);

        String version = "SH Version = " + citrixWHVersion + "\n" +
                "SH Job Name = " + citrixWHJobName + "\n" +
                "SH Build Number = " + citrixWHBuildNumber + "\n" +
                "SH Build Date = " + citrixWHBuildDate + "\n";
        CtxLog.addToSupportBundle(SUPPORT_BUNDLE_SH_VERSION_FILE_NAME, version.getBytes(Charset.defaultCharset()));
    }

    private static boolean isPrivateInfo(String propertiesLineRead) {
        // Upper-cases with Locale.ROOT so the match does not depend on the device locale, then
        // tests plain substrings. For example, "[ro.serialno]: [...]" becomes "[RO.SERIALNO]..."
        // and is dropped, and so is any line that merely contains "mac".
        return (propertiesLineRead.toUpperCase(Locale.ROOT).contains("IMEI") ||
                propertiesLineRead.toUpperCase(Locale.ROOT).contains("MAC") ||
                propertiesLineRead.toUpperCase(Locale.ROOT).contains("PLATFORM") ||
                propertiesLineRead.toUpperCase(Locale.ROOT).contains("TIMEZONE") ||
                propertiesLineRead.toUpperCase(Locale.ROOT).contains("OPERATOR") ||
                propertiesLineRead.toUpperCase(Locale.ROOT).contains("VENDORINFO") ||
                propertiesLineRead.toUpperCase(Locale.ROOT).contains("ISO-COUNTRY") ||
                propertiesLineRead.toUpperCase(Locale.ROOT).contains("SERIALNO") ||
                propertiesLineRead.toUpperCase(Locale.ROOT).contains("BOOTLOADER"));
    }

    public static void addSupportBundleFiles(Context context) {
        //ANR dump (traces.txt) is created in the /data/anr directory. Add it to the support bundle
        CtxLog.addToSupportBundle(new File("/data/anr/", SUPPORT_BUNDLE_ANR_FILE_NAME));

        // The order is ANR traces, version file, system properties, configuration dump, then
        // routing table.
        addVersionToSupportBundle(context);

        addPropertiesToSupportBundle();

        // Configuration from shared preferences and database
        String sharedPrefenceString = collectSharedPrefences(context);
        // Each part is appended with its own header only when it is non-empty; an empty part is
        // noted in the log instead.
        String databaseDumpString = AndroidDatabaseHelper.getHelper(context).dumpDatabase();
        StringBuilder sbConfiguration = new StringBuilder();
        if (!TextUtils.isEmpty(sharedPrefenceString)) {
            sbConfiguration.append("=========SharedPreferences configuration=========\n\n");
            sbConfiguration.append(sharedPrefenceString);
        } else {
            m_logger.i("Could not collect SecureHub SharedPreference configuration");
        }
        if (!TextUtils.isEmpty(databaseDumpString)) {
            sbConfiguration.append("\n\n=========Database configuration=========\n\n");
            sbConfiguration.append(databaseDumpString);
        } else {
            m_logger.i("Could not collect SecureHub Database configuration");
        }
        // When neither part produced text, any older Configuration.txt is removed so the bundle
        // does not keep an outdated snapshot.
        if (sbConfiguration.toString().isEmpty()) {
            m_logger.i("Could not collect SecureHub configuration so trying to remove old file in support bundle");
            CtxLog.removeFromSupportBundle(SUPPORT_BUNDLE_CONFIG_FILE_NAME);
        } else {
            CtxLog.addToSupportBundle(SUPPORT_BUNDLE_CONFIG_FILE_NAME, sbConfiguration.toString().getBytes());
        }

        //Routing table
        VpnDiagnosticHelper.addRoutingTableToSupportBundle(context);
    }

    /**
     * Removes by name each entry that the add methods create, plus the routing table and VPN
     * config entries.
     */
    private static void removeSupportBundleFiles() {
        CtxLog.removeFromSupportBundle(SUPPORT_BUNDLE_ANR_FILE_NAME);
        CtxLog.removeFromSupportBundle(SUPPORT_BUNDLE_CONFIG_FILE_NAME);
        CtxLog.removeFromSupportBundle(SUPPORT_BUNDLE_PROPERTIES_FILE_NAME);
        CtxLog.removeFromSupportBundle(SUPPORT_BUNDLE_WH_VERSION_FILE_NAME);
        CtxLog.removeFromSupportBundle(SUPPORT_BUNDLE_SH_VERSION_FILE_NAME);
        CtxLog.removeFromSupportBundle("RoutingTable.txt");
        CtxLog.removeFromSupportBundle(VPN_CONFIG_XML);
    }

    /**
     * Removes the bundle entries first, then CtxLog's logs, then empties the tmp folder under the
     * logging directory and the app-private MDXLogs directory.
     */
    public static void clearLogs(Context context) {
        removeSupportBundleFiles();
        CtxLog.clearLogs();
        Utils.emptyFolder(new File(CtxLog.getLoggingDir() + "/tmp/"));
        Utils.emptyFolder(context.getDir("MDXLogs", Context.MODE_PRIVATE));
    }

    /**
     * Sets target 1 and level 4 in CtxLog only; LogSettings is left unchanged.
     */
    public static void resetLoggingAfterAccountCreation() {
        CtxLog.setTargets(1);
        CtxLog.setLevel(DEFAULT_LOG_LEVEL);
    }

    /**
     * Sets level 15 and target 3, then clears every LogSettings key, including the disable, upload
     * and email flags, so their getters fall back to the defaults.
     */
    public static void setLoggingForFTU(Context context) {
        CtxLog.setLevel(ADVANCED_LOG_LEVEL);
        CtxLog.setTargets(3);
        context.getSharedPreferences(LOG_PREFS, LOG_PREFS_MODE).edit().clear().commit();
    }

    /**
     * Same as setLoggingForFTU but with a level chosen by the caller; the clear also wipes the
     * stored flags.
     */
    public static void setLoggingLevels(Context context, int advancedLogLevel) {
        CtxLog.setLevel(advancedLogLevel);
        CtxLog.setTargets(3);
        context.getSharedPreferences(LOG_PREFS, LOG_PREFS_MODE).edit().clear().commit();
    }

    public static void updateFromAccountInfo(Context context, AccountInfo accountInfo)
    {
        if (accountInfo != null)
        {
            // Crash reporting is turned on only when both the customer check and the account flag
            // are true. Analytics and the disable, email and upload flags are copied straight from
            // the account.
            CrashReportingHelper.setCrashReportingEnabled(context, (com.pelvaro.work.Utils.isCustomerNonFedRamp(context) && accountInfo.isCrashReportingEnabled()));

            AnalyticsUtil.setAnalyticsEnabled(context, accountInfo.isAnlyticsEnabled());
            updateLoggingDisabled(context, accountInfo.isLoggingDisabled());
            updateIsEmailAllowed(context, accountInfo.isEmailAllowedForLogs());
            updateSecureDeviceLog(context, accountInfo.isSecureDeviceLogEnabled());
        } else
        {
            m_logger.w("null accountInfo, unable to update logger properties");
        }
    }

    public static void updateLoggingDisabled(Context context, boolean disable)
    {
        // The info line is written before the enable state changes, so it reflects the state the
        // logger is moving to.
        m_logger.i("Logging is " + (disable ? "disabled" : "enabled"));

        // CtxLog's enable state is set even when the context is null; only the clearing and the
        // persisted flag need a context.
        CtxLog.enable(!disable);

        if (context != null)
        {
            // Clear all of logs if logging is disabled
            if (disable) {
                // Logs are cleared before the flag is stored, so disabling logging leaves no
                // earlier logs behind.
                clearLogs(context);
            }
            context.getSharedPreferences(LOG_PREFS, LOG_PREFS_MODE)
                    .edit().putBoolean(KEY_DISABLE_LOGGING, disable)
                    .commit();
        } else
        {
            m_logger.w("null context, unable to update enable logging");
        }
    }

    public static boolean isLoggingEnabled(Context context)
    {
        if (context != null)
        {
            // Inverts the stored disable flag. With no stored flag, or with a null context, the
            // result is true.
            return !context.getSharedPreferences(LOG_PREFS, LOG_PREFS_MODE)
                    .getBoolean(KEY_DISABLE_LOGGING, DEFAULT_DISABLE_LOGGING);
        } else
        {
            m_logger.w("isLoggingEnabled got null context so falling back to default value");
            return !DEFAULT_DISABLE_LOGGING;
        }
    }

    public static void updateSecureDeviceLog(Context context, boolean enable)
    {
        m_logger.i("Log upload enabled " + enable);

        if (context != null)
        {
            // Stored synchronously with commit; with a null context only a warning is logged and
            // nothing is stored.
            context.getSharedPreferences(LOG_PREFS, LOG_PREFS_MODE)
                    .edit().putBoolean(KEY_SECURE_DEVICE_LOG, enable)
                    .commit();
        } else
        {
            m_logger.w("null context, unable to update secure device log");
        }
    }

    public static boolean isSecureLogEnabled(Context context)
    {
        if (context != null)
        {
            // Returns the stored upload flag, or false when it is unset or the context is null.
            return context.getSharedPreferences(LOG_PREFS, LOG_PREFS_MODE)
                    .getBoolean(KEY_SECURE_DEVICE_LOG, DEFAULT_SECURE_LOG);
        } else
        {
            m_logger.w("isSecureLogEnabled got null context so falling back to default value");
            return DEFAULT_SECURE_LOG;
        }
    }

    public static void updateIsEmailAllowed(Context context, boolean enable)
    {
        m_logger.i("Logs Email allowed " + enable);

        if (context != null)
        {
            context.getSharedPreferences(LOG_PREFS, LOG_PREFS_MODE)
                    .edit().putBoolean(KEY_ON_FAILOVER_USE_EMAIL, enable)
                    .commit();
        } else
        {
            m_logger.w("null context, unable to update log email allowed");
        }
    }

    public static boolean isEmailAllowed(Context context)
    {
        if (context != null)
        {
            // Returns the stored email flag, or true when it is unset or the context is null.
            return context.getSharedPreferences(LOG_PREFS, LOG_PREFS_MODE)
                    .getBoolean(KEY_ON_FAILOVER_USE_EMAIL, DEFAULT_ON_FAILOVER_USE_EMAIL);
        } else
        {
            m_logger.w("isEmailAllowed got null context so falling back to default value");
            return DEFAULT_ON_FAILOVER_USE_EMAIL;
        }
    }

    public static boolean isMDXAppLoggingDisabled(PolicyParser policy, String policyStr)
    {
        // Returns false when no policy string is given. A null parser is built from the string,
        // while a supplied parser is used as is and the string is then not parsed. Logging counts
        // as disabled when BlockLogs is true or DefaultLoggerLevel is 0 or less; for example,
        // BlockLogs false with DefaultLoggerLevel 0 returns true.
        if (policyStr != null)
        {
            if (policy == null)
            {
                policy = new PolicyParser(policyStr);
            }
            return (policy.getBoolean("BlockLogs") ||
                    policy.getInt("DefaultLoggerLevel") <= 0);
        } else
        {
            return false;
        }
    }
}
