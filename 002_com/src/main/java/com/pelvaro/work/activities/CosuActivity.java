package com.pelvaro.work.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.app.admin.SystemUpdatePolicy;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.UserManager;
import android.provider.Settings;

import com.pelvaro.work.EMM.AndroidWork.AndroidWorkProvider;
import com.pelvaro.work.EMM.EMMUtil;
import com.pelvaro.work.UICallbackActivity;
import com.pelvaro.work.analytics.AnalyticsHelper;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.activities.FTUActivity;
import com.pelvaro.work.common.activities.LauncherActivity;
import com.pelvaro.work.log.Logger;
import com.tellelin.Util;

import java.util.Arrays;

/**
 * Applies COSU kiosk policies from its intent extras as device owner. Policies are applied in
 * onResume, so each resume reapplies the latest extras.
 */
public class CosuActivity extends UICallbackActivity {

    private ComponentName adminComponent;
    private DevicePolicyManager dpm;
    private Bundle extras;

    private final static Logger logger = Logger.getLogger(CosuActivity.class.getSimpleName());

    public static final String EXTRA_DISABLE_STATUS_BAR = "disableStatusBar";
    public static final String EXTRA_DISABLE_KEYGUARD = "disableKeyguard";
    public static final String EXTRA_SET_SELF_AS_LAUNCHER = "setSelfAsLauncher";
    public static final String EXTRA_STAY_WHILE_PLUGGED_IN = "stayWhilePluggedIn";
    public static final String EXTRA_SET_SYSTEM_UPDATE_POLICY = "setSystemUpdate";
    public static final String EXTRA_SET_DEFAULT_USER_RESTRICTIONS = "setDefaultUserRestrictions";
    public static final String EXTRA_ENABLE_LOCK_TASK = "enableLockTask";
    public static final String EXTRA_LOCK_TASK_PACKAGES = "lockTaskPackages";
    public static final String PREFS_COSU = "cosu";



    /**
     * Bitmask of all charge sources: AC 1 | USB 2 | WIRELESS 4 = 7. It is stored as the string "7"
     * because the global setting takes text.
     */
    public static final String Battery_PLUGGED_ANY = Integer.toString(BatteryManager.BATTERY_PLUGGED_AC |
            BatteryManager.BATTERY_PLUGGED_USB | BatteryManager.BATTERY_PLUGGED_WIRELESS);

    /**
     * A zero bitmask means charging never keeps the screen on.
     */
    public static final String DONT_STAY_ON = "0";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Finishing from onCreate skips onStart and onResume, so no policy is applied on
        // unsupported releases or without device ownership.
        if (!Util.ATLEAST_MARSHMALLOW) {
            logger.w("Cosu mode is not applicable for versions less than Marshmallow");
            finish();
            return;
        }

        if (!EMMUtil.isDeviceOwner(this)) {
            logger.e("Installation is not device owner. Not applying COSU policies");
            finish();
            return;
        }

        final Intent intent = getIntent();
        // May be null. parseIntentExtras then decides from the provisioning state.
        extras = intent.getExtras();

        dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        adminComponent = AndroidWorkProvider.getComponentName(this);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the same policies are pushed again each time the activity
        // returns to the foreground.
        parseIntentExtras(extras);
    }

    /**
     * onNewIntent is called by the system when an Activity receives a new Intent, e.g. a new notification was delivered.
     * In order for your activity to see these subsequent intents, you must override the onNewIntent method.
     *
     * @param intent the new intent
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // so that getIntent returns the new intent
        setIntent(intent);
        // Replaces the extras read in onCreate. The onResume that follows applies them.
        extras = intent.getExtras();
    }

    /**
     * enable or disable the kiosk activity, only in COSU mode
     */
    public static void enableComponent(Context context, boolean lockTaskMode) {
        // Does nothing outside COSU mode. In lock mode DeviceOwnerActivity is disabled and
        // KioskActivity enabled. Unlocking only returns KioskActivity to its manifest default and
        // leaves DeviceOwnerActivity disabled. DONT_KILL_APP keeps the process running through the
        // switch.
        if (EMMUtil.isCosuMode(context)) {
            if (lockTaskMode) {
                logger.i("Enabling Cosu Kiosk activity & Disable DO activity");
                logger.d("Setting DeviceOwnerActivity as disabled component");
                context.getPackageManager().setComponentEnabledSetting(new ComponentName(context.getPackageName(),
                        DeviceOwnerActivity.class.getName()), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                AnalyticsHelper.sendCustomEvent("AndroidEnterprise", "KioskMode", "Enabled");
                logger.i("Setting KioskActivity as enabled component");
                context.getPackageManager().setComponentEnabledSetting(new ComponentName(context.getPackageName(),
                        KioskActivity.class.getName()), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            } else {
                logger.i("Disabling Cosu Kiosk activity");
                AnalyticsHelper.sendCustomEvent("AndroidEnterprise", "KioskMode", "Disabled");
                context.getPackageManager().setComponentEnabledSetting(new ComponentName(context.getPackageName(),
                        KioskActivity.class.getName()), PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
            }
        }
    }

    /**
     * Sets every flag to true, turning on the full lock-down. The intent is changed in place and
     * returned for chaining.
     */
    public static Intent setDeviceOwnerPreProvisioningIntentExtras(Intent intent, String[] lockTaskPackages) {
        logger.i("Fetching pre provisioning intent extras for Device Owner mode");
        intent.putExtra(EXTRA_DISABLE_STATUS_BAR, true);
        intent.putExtra(EXTRA_DISABLE_KEYGUARD, true);
        intent.putExtra(EXTRA_ENABLE_LOCK_TASK, true);
        intent.putExtra(EXTRA_SET_SELF_AS_LAUNCHER, true);
        intent.putExtra(EXTRA_STAY_WHILE_PLUGGED_IN, true);
        intent.putExtra(EXTRA_SET_SYSTEM_UPDATE_POLICY, true);
        intent.putExtra(EXTRA_SET_DEFAULT_USER_RESTRICTIONS, true);
        intent.putExtra(EXTRA_LOCK_TASK_PACKAGES, lockTaskPackages);
        return intent;
    }


    /**
     * Turns every flag off. The empty package array makes handleLockTaskMode skip
     * setLockTaskPackages, so the current lock-task allowlist is kept.
     */
    public static Intent setDeviceOwnerPostProvisioningIntentExtras(Intent intent) {
        logger.i("Fetching post provisioning intent extras for Device Owner mode");
        intent.putExtra(EXTRA_DISABLE_STATUS_BAR, false);
        intent.putExtra(EXTRA_DISABLE_KEYGUARD, false);
        intent.putExtra(EXTRA_SET_DEFAULT_USER_RESTRICTIONS, false);
        intent.putExtra(EXTRA_ENABLE_LOCK_TASK, false);
        intent.putExtra(EXTRA_SET_SELF_AS_LAUNCHER, false);
        intent.putExtra(EXTRA_STAY_WHILE_PLUGGED_IN, false);
        intent.putExtra(EXTRA_SET_SYSTEM_UPDATE_POLICY, false);
        intent.putExtra(EXTRA_SET_DEFAULT_USER_RESTRICTIONS, false);
        intent.putExtra(EXTRA_LOCK_TASK_PACKAGES, new String[0]);
        return intent;
    }


    private void parseIntentExtras(Bundle extras) {
        logger.d("Parsing intent extras");
        LockTaskModeHelper lockTaskModeHelper = new LockTaskModeHelper(CosuActivity.this);
        if (extras != null) {
            lockTaskModeHelper.handleLockTaskMode(extras);
        } else if (WorkUtils.isDeviceProvisioningCompleteInDeviceOwnerMode(CosuActivity.this)) {
            logger.i("Device provisioning is complete");
            Bundle mExtras = setDeviceOwnerPostProvisioningIntentExtras(new Intent()).getExtras();
            enableComponent(this, true);
            lockTaskModeHelper.handleLockTaskMode(mExtras);
        } else {
            logger.w("Intent extras are null");
            // With neither extras nor finished provisioning, first-time use restarts without
            // extras.
            lockTaskModeHelper.goToFtu();
        }
    }

    public static void saveProvidedServerUrl(Context context, String server) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_COSU, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("serverURL", server);
        // apply() writes to disk asynchronously. A read right after still sees the new value in
        // memory.
        editor.apply();
    }

    public static String getProvidedServerUrl(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_COSU, Context.MODE_PRIVATE);
        // An empty string means no URL was saved or setLockTask cleared it on unlocking.
        return prefs.getString("serverURL", "");

    }

    /**
     * Applies one bundle of COSU flags through DevicePolicyManager for the admin component of this
     * app.
     */
    public static class LockTaskModeHelper {
        private Context mContext = null;
        private DevicePolicyManager dpm = null;
        private ComponentName adminComponent = null;
        private Bundle mExtras = null;

        public LockTaskModeHelper(Context context) {
            mContext = context;
            dpm = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
            adminComponent = AndroidWorkProvider.getComponentName(mContext);
        }


        /**
         * Handle lock task mode. if extras is null just return.
         * @param extras the extras
         */
        public void handleLockTaskMode(Bundle extras) {
            logger.i("Handling lock task mode");
            // if extras is null, then just return
            if (extras == null) {
                logger.w("Extras for lock task mode is null!");
                return;
            }
            // Kept so navigateNext can forward the same bundle to FTU.
            mExtras = extras;
            // Sets whether the status bar should be disabled on the device. From {@link #Build.VERSION_CODES.M} onwards.
            boolean disabledStatusBar = extras.getBoolean(EXTRA_DISABLE_STATUS_BAR, false);
            logger.i("Status bar state: " + disabledStatusBar);
            setStatusBarDisabled(disabledStatusBar);

            // whether to disable key guard. From {@link #Build.VERSION_CODES.M} onwards.
            boolean disableKeyguard = extras.getBoolean(EXTRA_DISABLE_KEYGUARD, false);
            logger.i("Key guard bar state: " + disableKeyguard);
            setKeyguardDisabled(disableKeyguard);

            // extract the flag whether to set kiosk activity as the launcher or not
            boolean setSelfAsLauncher = extras.getBoolean(EXTRA_SET_SELF_AS_LAUNCHER, false);
            logger.i("Should set self as launcher? " + setSelfAsLauncher);

            boolean setDefaultUserRestrictions = extras.getBoolean(EXTRA_SET_DEFAULT_USER_RESTRICTIONS, false);
            logger.i("Should handle default restrictions: " + setDefaultUserRestrictions);
            // In COSU mode this also sets the launcher, update window and stay-on setting,
            // whatever the matching extras say.
            setDefaultUserRestrictions(setDefaultUserRestrictions);

            // extract flag whether to disable power saving to avoid screen off
            boolean stayWhilePluggedIn = extras.getBoolean(EXTRA_STAY_WHILE_PLUGGED_IN, false);
            logger.i("Should handle screen off? " + stayWhilePluggedIn);


            // extract flag whether to move download option to a specific time
            boolean setSystemUpdate = extras.getBoolean(EXTRA_SET_SYSTEM_UPDATE_POLICY, false);
            logger.i("Should handle system update policy? " + setSystemUpdate);

            // extract flag whether we should go into locked down mode
            boolean enableLockTask = extras.getBoolean(EXTRA_ENABLE_LOCK_TASK, false);
            String[] packages = extras.getStringArray(EXTRA_LOCK_TASK_PACKAGES);

            // Must run before setLockTask, which starts lock task only when isLockTaskPermitted
            // reports this package. A null or empty array keeps the current allowlist.
            if (packages != null && packages.length > 0) {
                logger.d("Should handle lock task package? " + Arrays.toString(packages));
                setLockTaskPackages(packages);
            }
            logger.i("Should set lock task? " + enableLockTask);
            setLockTask(enableLockTask);
            // Navigation happens only after every policy above has been applied.
            navigateNext(enableLockTask, packages);
        }

        /**
         * Navigate to next
         * - FTU - if lock task is set.
         * - Launcher - if lock task is unset.
         *
         * @param enableLockTask whether lock task is enabled or not
         * @param packages       the packages allowed in lock task mode.
         */
        private void navigateNext(boolean enableLockTask, String[] packages) {
            // go into locktask mode
            if (enableLockTask) {
                logger.d("locktask is set, going to FTU");
                goToFtu(mExtras);
            } else if (EMMUtil.getBindDeviceAdminTargetUsers(mContext).size() == 1) {
                // in case of work profile, do nothing
            } else {
                logger.d("locktask is unset, going another way");
                if(EMMUtil.isCosuMode(mContext)) {
                    logger.i("enable Kiosk activity for COSU mode as default launcher...");
                }
                // go to launcher only when its not work profile mode
                logger.d("Launching the default launcher...");
                // The launcher starts in a cleared new task, which replaces this one.
                goToLauncher();
            }
        }


        /**
         * Sets whether the status bar should be disabled on the device. From {@link #Build.VERSION_CODES.M} onwards.
         *
         * @param disabledStatusBar disable or enable the status bar.
         */
        private void setStatusBarDisabled(boolean disabledStatusBar) {
            // from android m onwards (api 23+)
            if (Util.ATLEAST_MARSHMALLOW) {
                dpm.setStatusBarDisabled(adminComponent, disabledStatusBar);

            }
        }

        /**
         * Sets whether the keyguard should be disable on the device. From {@link #Build.VERSION_CODES.M} onwards.
         *
         * @param keyguardDisabled disable or enable the keyguard.
         */
        private void setKeyguardDisabled(boolean keyguardDisabled) {
            // from android m onwards (api 23+)
            if (Util.ATLEAST_MARSHMALLOW) {
                dpm.setKeyguardDisabled(adminComponent, keyguardDisabled);

            }
        }

        /**
         * Make MDM Agent App as default launcher
         *
         * @param addLaunchIntent whether we are setting intent or not.
         */
        private void setSelfAsLauncherPackage(boolean addLaunchIntent) {
            // MAIN with HOME and DEFAULT matches the intent the system sends for the home screen.
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MAIN);
            intentFilter.addCategory(Intent.CATEGORY_HOME);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            if (addLaunchIntent) {
                logger.i("setting preferred activity to KioskActivity....: ");
                // A persistent preferred activity survives reboots and takes precedence over the
                // user's own choice of home app.
                dpm.addPersistentPreferredActivity(adminComponent, intentFilter,
                        new ComponentName(mContext.getPackageName(), KioskActivity.class.getName()));
            } else {
                logger.i("Clearing persisted preferred activity : ");
                // Clears every persistent preferred activity of this package, not only the home
                // filter.
                dpm.clearPackagePersistentPreferredActivities(adminComponent, mContext.getPackageName());
            }

        }

        /**
         * Sets or clears the default user restrictions:
         * safe boot, factory reset, adding users, mounting physical media and adjusting the volume.
         * In COSU mode most of them are always set and the kiosk activity becomes the launcher.
         *
         * @param setDefaultUserRestrictions whether to set/clear restriction.
         */
        private void setDefaultUserRestrictions(boolean setDefaultUserRestrictions) {
            logger.i("Setting default restrictions : " + setDefaultUserRestrictions);
            // if cosu mode, set restriction and cosu settings
            if (EMMUtil.isCosuMode(mContext)) {
                logger.i("Setting default restrictions for COSU");

                // In COSU mode safe boot, add user, physical media and volume are always
                // restricted. Only factory reset follows the flag.
                setUserRestriction(UserManager.DISALLOW_SAFE_BOOT, true);  // hard coded
                setUserRestriction(UserManager.DISALLOW_FACTORY_RESET, setDefaultUserRestrictions);
                setUserRestriction(UserManager.DISALLOW_ADD_USER, true);
                setUserRestriction(UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA, true);
                setUserRestriction(UserManager.DISALLOW_ADJUST_VOLUME, true); // hard coded
                CosuActivity.enableComponent(mContext, true);
                // Clear then add, so after repeated calls exactly one home filter points at
                // KioskActivity.
                setSelfAsLauncherPackage(false);
                setSelfAsLauncherPackage(true);
                setSystemUpdatePolicy(true);
                // enabling stay on while plugged in
                enableStayOnWhilePluggedIn(true);
            } else {
                logger.i("Setting default restrictions for device owner ? " + setDefaultUserRestrictions);
                // Outside COSU every restriction follows the flag, so false removes all five.
                setUserRestriction(UserManager.DISALLOW_SAFE_BOOT, setDefaultUserRestrictions);
                setUserRestriction(UserManager.DISALLOW_FACTORY_RESET, setDefaultUserRestrictions);
                setUserRestriction(UserManager.DISALLOW_ADD_USER, setDefaultUserRestrictions);
                setUserRestriction(UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA, setDefaultUserRestrictions);
                setUserRestriction(UserManager.DISALLOW_ADJUST_VOLUME, setDefaultUserRestrictions);
                boolean shouldDisableComponent = !setDefaultUserRestrictions;
                logger.i("Should we set DeviceOwnerActivity as disabled component ? " + shouldDisableComponent);
                // Dropping the restrictions also drops the kiosk launcher preference and disables
                // DeviceOwnerActivity.
                if (shouldDisableComponent) {
                    setSelfAsLauncherPackage(false);
                    logger.i("Setting DeviceOwnerActivity as disabled component");
                    mContext.getPackageManager().setComponentEnabledSetting(new ComponentName(mContext.getPackageName(),
                            DeviceOwnerActivity.class.getName()), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                }
            }
        }

        /**
         * Sets a windowed system update policy, or clears it so updates install immediately.
         *
         * @param setSystemUpdatePolicy whether to call or not.
         */
        private void setSystemUpdatePolicy(boolean setSystemUpdatePolicy) {
            if (Util.ATLEAST_MARSHMALLOW) {
                if (setSystemUpdatePolicy) {
                    // here 1 hour maintenance window is used
                    dpm.setSystemUpdatePolicy(adminComponent, SystemUpdatePolicy.createWindowedInstallPolicy(60, 120));
                } else {
                    // install immediately
                    dpm.setSystemUpdatePolicy(adminComponent, null);
                }

            } else {
                logger.w("Update policy is not applicable for this OS");
            }
        }

        /**
         * Keeps the device awake while it is plugged in, or restores the default.
         *
         * @param enableStayOnWhilePluggedIn whether to set/clear.
         */
        private void enableStayOnWhilePluggedIn(boolean enableStayOnWhilePluggedIn) {
            if (enableStayOnWhilePluggedIn) {
                // "7" keeps the screen on with any kind of charger. See Battery_PLUGGED_ANY.
                dpm.setGlobalSetting(adminComponent, Settings.Global.STAY_ON_WHILE_PLUGGED_IN, Battery_PLUGGED_ANY);

            } else {
                dpm.setGlobalSetting(adminComponent, Settings.Global.STAY_ON_WHILE_PLUGGED_IN, DONT_STAY_ON);
            }
        }

        /**
         * Set/Clear the user restrictions for the given restriction key to the given enabled value.
         *
         * @param key     restriction key
         * @param enabled set/clear
         */
        private void setUserRestriction(String key, boolean enabled) {
            if (enabled) {
                dpm.addUserRestriction(adminComponent, key);
            } else {
                dpm.clearUserRestriction(adminComponent, key);
            }
        }

        /**
         * Set the package names that are allowed to start in LockTask mode. Needs to call before setLockTaskMode.
         *
         * @param packages the packages to be launched
         */
        private void setLockTaskPackages(String[] packages) {
            // Replaces the whole allowlist rather than adding to it.
            dpm.setLockTaskPackages(AndroidWorkProvider.getComponentName(mContext), packages);

        }

        /**
         * Enable locktask mode for Kiosk activity.
         *
         * @param enableLockTask whether to enable lock task mode or not.
         */
        private void setLockTask(boolean enableLockTask) {
            // startLockTask and stopLockTask exist only on Activity, so any other context changes
            // nothing here.
            if (mContext instanceof Activity) {
                ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
                logger.d("setlocktask?  " + dpm.isLockTaskPermitted(mContext.getPackageName()) + ", " + am.getLockTaskModeState() + ", " + enableLockTask);
                // Starts only when this package is allowed, no lock task is running and one was
                // requested. A call while already locked or pinned does nothing.
                if (dpm.isLockTaskPermitted(mContext.getPackageName()) && am.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_NONE && enableLockTask) {
                    logger.i("Enabling lock task on Secure Hub");
                    AnalyticsHelper.sendCustomEvent("AndroidEnterprise", "LockTask", "Enabled");

                    ((Activity) mContext).startLockTask();
                } else if (!enableLockTask) {
                    logger.i("Disabling lock task on Secure Hub");
                    AnalyticsHelper.sendCustomEvent("AndroidEnterprise", "LockTask", "Disabled");
                    // also reset the server url during unlocking
                    CosuActivity.saveProvidedServerUrl(mContext, "");
                    ((Activity) mContext).stopLockTask();
                }
            }
        }


        /**
         * Entry point without extras, so FTU starts with nothing to apply.
         */
        public void goToFtu() {
            goToFtu(null);
        }

        private void goToFtu(Bundle extras) {
            logger.d("Going to FTU");

            Intent ftuIntent = new Intent(mContext, FTUActivity.class);
            // CLEAR_TASK with NEW_TASK replaces the current task. NEW_TASK also lets a
            // non-Activity context start it.
            ftuIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            if (extras != null) {
                ftuIntent.putExtras(extras);
            }
            mContext.startActivity(ftuIntent);

        }

        private void goToLauncher() {
            logger.d("Staring app again");
            Intent launchIntent = new Intent(mContext, LauncherActivity.class);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            mContext.startActivity(launchIntent);
        }
    }
}
