/*
 * Implements the EMMProvider contract for Android Enterprise work-profile, device-owner and COPE
 * setups by driving DevicePolicyManager through the AdminFunction admin component. Server commands
 * arrive as index-aligned name and value string lists. setPassword turns them into password
 * constraints for the work profile or its parent, and applyRestrictions maps allow-flags onto user
 * restrictions, global settings and DevicePolicyManager calls. saveAppRestrictions either
 * delegates managed configurations to Google Play or stores them in GenericSecretVault, and
 * checkAndSetAppRestrictions later rebuilds that data into a Bundle. Provisioning hands off to
 * AddAccountActivity or ManageProvisioningActivity, while selectiveWipe cancels jobs, clears
 * vendor MDM state, acknowledges over SHTP and then wipes the profile.
 */
package com.pelvaro.work.EMM.AndroidWork;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.UserManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.pelvaro.work.EMM.EMMProvider;
import com.pelvaro.work.EMM.EMMUtil;
import com.pelvaro.work.activities.CosuActivity;
import com.pelvaro.work.analytics.AnalyticsHelper;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.common.androidkeystore.crypto.Utils;
import com.pelvaro.work.common.discover.multimode.utils.ProvisionInfo;
import com.pelvaro.work.job.AndroidWorkPasswordComplianceJob;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.security.GenericSecretVault;
import com.evernote.android.job.JobManager;
import com.google.android.apps.work.dpcsupport.ManagedConfigurationsSupport;
import com.melveren.npcommon.ServicesEnumeration;
import com.tellelin.R;
import com.tellelin.Util;
import com.tellelin.android.util.Base64;
import com.tellelin.communication.KernelService;
import com.tellelin.communication.Response;
import com.tellelin.communication.SHTP;
import com.tellelin.configuration.AdminFunction;
import com.tellelin.configuration.AdminUtil;
import com.tellelin.gui.NPNotification;
import com.tellelin.samsungmdm.Apps;
import com.tellelin.samsungmdm.Check;
import com.tellelin.samsungmdm.Container;
import com.tellelin.samsungmdm.ExchangeActiveSync;
import com.tellelin.samsungmdm.Kiosk;
import com.tellelin.samsungmdm.Knox2Restriction;
import com.tellelin.samsungmdm.KnoxFirewall;
import com.tellelin.samsungmdm.KnoxLicense;
import com.tellelin.samsungmdm.OsUpdate;
import com.tellelin.samsungmdm.Restriction;
import com.tellelin.samsungmdm.Security;
import com.tellelin.samsungmdm.Version;
import com.tellelin.samsungmdm.Vpn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Holds no per-instance state; callers reach it through getInstance, and the shared data lives in
 * public static fields such as PIM_CERT_ALIAS, IS_CERT_PRESENT and DEVICE_IDENTIFIER_VALUE.
 */
public class AndroidWorkProvider implements EMMProvider {

    /**
     * This and the following allow keys are the names that the switch in applyRestrictions
     * matches; a value of exactly "1" means allowed, and any other value, including null, means
     * disallowed.
     */
    public static final String KEY_USB_DEBUGGING = "allowUsbDebuggingWork";
    public static final String KEY_NON_MARKET_APPS_INSTALL = "allowNonMarketAppsInstallWork";
    public static final String KEY_SCREEN_CAPTURE = "allowScreenCaptureWork";
    public static final String KEY_VERIFY_APPS = "allowVerifyAppsWork";
    public static final String KEY_COPY_PASTE = "allowCopyPasteWork";
    public static final String KEY_APP_MODIFICATION = "allowAppsModificationWork";
    public static final String KEY_CONTACT_SHARING = "allowContactSharingWork";
    public static final String KEY_ALLOW_USER_ADD_PROFILES = "allowUserAddProfiles";
    public static final String KEY_ALLOW_PRINTING = "allowPrinting";

    /**
     * Many keys in this block, such as cellular data, roaming, SD card and factory reset, act only
     * when EMMUtil.isDeviceOwner is true; for other owners applyRestrictions logs them and skips
     * them.
     */
    public static final String KEY_ALLOW_CELLULAR_DATA = "allowCellularData";
    public static final String KEY_ALLOW_BACKUP = "allowBackup";
    public static final String KEY_ALLOW_BLUETOOTH = "allowBluetooth";
    public static final String KEY_ALLOW_BLUETOOTH_SHARING = "allowBluetoothSharing";
    public static final String KEY_ALLOW_FACTORY_RESET = "allowFactoryReset";
    public static final String KEY_ALLOW_ROAMING_DATA = "allowRoamingData";
    public static final String KEY_ALLOW_USB_MASS_STORAGE = "allowUsbMassStorage";
    /**
     * Controls DISALLOW_UNMUTE_MICROPHONE in every mode, with no owner or COPE check in
     * applyRestrictions.
     */
    public static final String KEY_ALLOW_USB_MICROPHONE = "allowMicrophone";
    public static final String KEY_ALLOW_SDCARD = "allowSdCard";
    public final static String KEY_ALLOW_LOCATION = "allowLocation";
    public static final String KEY_ALLOW_APP_UNINSTALL = "allowAppUninstall";
    /**
     * Inverted compared with the other allow keys: a value of "1" adds DISALLOW_OUTGOING_CALLS in
     * device-owner mode instead of clearing it.
     */
    public static final String KEY_ALLOW_EMERGENCY_CALL_ONLY = "allowEmergencyCallOnly";
    public static final String KEY_ALLOW_WIFI_STATE_CHANGE_ALLOWED = "allowWifiStateChangeAllowed";
    public static final String KEY_ALLOW_CONFIG_CREDENTIALS = "allowConfigCredentials";
    public static final String KEY_ALLOW_DATE_TIME_CHANGE_ENABLED = "allowDateTimeChangeEnabled";
    /**
     * Its value is not a flag but the VPN package name, which handleVpnAlwaysOn passes unchanged
     * to setAlwaysOnVpnPackage on N and above.
     */
    public final static String ENABLE_ALWAYS_ON = "alwaysOnVpn";

    /**
     * Applied through setCameraDisabled in every mode, with the allow flag negated, so "1" enables
     * the camera.
     */
    public static final String KEY_ALLOW_CAMERA = "allowCameraWork";
    //disable apps - allowDisableApps (True = your disable apps list retrieved from setting will be applied) - disable the apps which are there in the app list present under allowDisableApps - (appList)
    public static final String KEY_ALLOW_DISABLE_APPS = "allowDisableApps";
    /**
     * Outside COPE this key switches whitelistSystemApps on or off; the list of apps itself
     * travels under KEY_SYSTEM_APP_WHITELIST in the same request.
     */
    public static final String KEY_ALLOW_WHITELIST_SYSTEM_APPS = "allowWhitelistSystemApps";
    public static final String KEY_ALLOW_MULTI_USERS = "allowMultiUsers";
    public static final String KEY_ALLOW_WIDGET_SHARING = "allowWidgetSharingWork";
    /**
     * The value is a JSON array of objects, each naming a widget provider package under
     * KEY_WIDGETS_ALLOWED_APP, for example [{"allowedApps":"com.example.app"}].
     */
    public static final String KEY_WIDGETS_TO_SHARE = "widgetsToShare";
    public static final String KEY_WIDGETS_ALLOWED_APP = "allowedApps";
    public static final String KEY_ALLOW_STATUS_BAR = "allowStatusBarWork";
    public static final String KEY_ALLOW_KEYGUARD = "allowKeyGuardWork";
    public static final String KEY_ALLOW_SMS = "allowSmsWork"; //SMS work
    public static final String KEY_ALLOW_ENABLE_GOOGLE_APPS = "allowEnableGoogleApps";
    public static final String KEY_ALLOW_SCREEN_ON = "allowScreenOnWork";
    public static final String KEY_ALLOW_LOCATION_SHARING = "allowLocationSharingWork";
    public static final String KEY_ALLOW_ACCOUNT_MANAGEMENT = "allowAccountManagement";
    public static final String KEY_ALLOW_ANDROID_BEAM = "allowAndroidBeam";
    /**
     * The tethering and USB file transfer keys take effect only for a device owner; COPE mode does
     * not change how they are handled.
     */
    public static final String KEY_TETHERING = "allowTetheringWork";
    public static final String KEY_USB_FILE_TRANSFER = "allowUsbFileTransferWork";

    /**
     * These companion entries hold JSON string arrays. They are not cases in the applyRestrictions
     * switch, so they reach its default branch; getDisableAppsList and getSystemAppWhitelist read
     * them instead by scanning the whole name list.
     */
    public static final String KEY_DISABLE_APP_LIST = "appList";
    public static final String KEY_SYSTEM_APP_WHITELIST = "systemAppWhitelist";

    // Email configs
    public final static String CERT_ALIAS = "LoginCertificateAlias";

    /**
     * Keys of the managed configuration Bundle that provisionFromPolicy hands to the work email
     * package; UNIQUE_KEY carries the account password.
     */
    public final static String EMAIL_ADDRESS = "EmailAddress";
    public final static String UNIQUE_KEY = "Password";
    public final static String IS_SSL_REQUIRED = "RequireSSL";
    public final static String EMAIL_MAX_ATTACHMENT_SIZE = "EmailMaxAttachmentSize";
    public final static String ENABLE_TASK = "EnableTasks";
    public final static String USERNAME = "Username";
    public final static String HOST = "Host";
    /**
     * Holds the same string as KEY_TRUST_ALL_CERT, so the two puts in provisionFromPolicy write a
     * single Bundle entry.
     */
    public final static String TRUST_ALL_CERTIFICATES = "TrustAllCertificates";

    /********************* STATIC STRINGS /KEYS **********************/
    private static final String DELEGATE_MANAGED_CONFIGURATIONS = "delegateManagedConfigurations";
    public static final String DEVICE_IDENTIFIER_KEY = "DeviceIdentifier";
    /**
     * Null until provisionFromPolicy runs; that method then sets it to the text of
     * DEVICE_IDENTIFIER_KEY itself and sends it in the Bundle.
     */
    public static String DEVICE_IDENTIFIER_VALUE; //used later for initializing the defined value
    public static final String KEY_TRUST_ALL_CERT = "TrustAllCertificates";
    /**
     * Suffixes added to a package name to form the two GenericSecretVault keys; for example,
     * com.example.app gives com.example.appnameArray and com.example.appvalueArray.
     */
    private static final String NAME_APPENDER = "nameArray";
    private static final String VALUE_APPENDER = "valueArray";
    /**
     * Separator inside m+ restriction values. getRestrictionsBundle passes it through
     * Pattern.quote because it contains $ and ., which are regex syntax.
     */
    public static final String MULTI_DELMITER = "#$!.!$#";
    /**
     * Alias of the last private-key entry that installPIMCert tried to install;
     * provisionFromPolicy copies it into the Bundle under CERT_ALIAS only when installation
     * reports success.
     */
    public static String PIM_CERT_ALIAS;
    /**
     * provisionFromPolicy reads this to decide whether to install the PKCS#12 certificate; nothing
     * in this class assigns it after initialization, so it stays false unless it is set from
     * outside.
     */
    public static boolean IS_CERT_PRESENT = false;

    public static final int ANDROID_WORK_OS_UPDATE_AUTOMATIC = 0;
    public static final int ANDROID_WORK_OS_UPDATE_WINDOWED = 1;
    public static final int ANDROID_WORK_OS_UPDATE_POSTPONE = 2;

    /**
     * When KEY_ALLOW_ENABLE_GOOGLE_APPS is processed, the loop skips these three packages, so it
     * never hides or unhides them; the Play package is also the delegate target in
     * saveAppRestrictions.
     */
    private static final String GOOGLE_PLAY_PACKAGE_NAME = "com.android.vending";
    private static final String GOOGLE_SERVICE_FRAMEWORK_PACKAGE_NAME = "com.google.android.gsf";
    private static final String GOOGLE_SERVICE_FRAMEWORK_LOGIN_PACKAGE_NAME = "com.google.android.gsf.login";

    /**
     * Same value as the platform's DevicePolicyManager.PASSWORD_QUALITY_COMPLEX;
     * isActivePasswordInsufficient compares the quality sent by the server against it.
     */
    private static final int PASSWORD_QUALITY_COMPLEX = 0x00060000;

    private static final Logger logger = Logger.getLogger(AndroidWorkProvider.class.getSimpleName());
    /**
     * Created on the first getInstance call and reused afterwards; the private constructor stops
     * other classes from making their own instance.
     */
    private static AndroidWorkProvider singletonInstance;

    private AndroidWorkProvider() {
    }

    /**
     * Names the AdminFunction receiver in this app's package. Every admin-scoped
     * DevicePolicyManager call in this class passes this component or an equal one built from the
     * same class.
     */
    public static ComponentName getComponentName(Context context) {
        return new ComponentName(context.getApplicationContext(), AdminFunction.class);
    }

    /**
     * Returns the shared instance and creates it on the first call.
     */
    public static AndroidWorkProvider getInstance() {
        logger.d("getInstance");
        if (null == singletonInstance) {
            singletonInstance = new AndroidWorkProvider();
        }
        return singletonInstance;
    }

    /**
     * This provider does no work when initialised.
     */
    @Override
    public void initialize(Activity activity) {
    }

    /**
     * Unpacks the ProvisionInfo into its enrollment map and config bundle and follows the same
     * path as the map-based overload; the mode is only logged and never used to choose a branch.
     */
    @Override
    public void provision(Activity activity, ProvisionInfo provisionInfo) {
        logger.d("provision() called with: provisionInfo mode = [" + provisionInfo.getMode() + "]");
        this.provision(activity, provisionInfo.getEnrollmentMap(), provisionInfo.getConfigBundle());
    }

    /**
     * Starts the provisioning. There are two paths:
     * If the agent is already enrolled (and not in COPE mode), it adds the accounts via AddAccountActivity.
     * Otherwise it starts the ManageProvisioningActivity to create the work profile first and continues from there.
     *
     * @param map    Map containing the provisioning details and add account details
     * @param bundle Bundle containing the provisioning details
     */
    @Override
    public void provision(Activity activity, Map<String, String> map, Bundle bundle) {
        // COPE mode always takes the ManageProvisioningActivity branch, even if EMMUtil reports an
        // existing work-profile enrollment; only a non-COPE agent that is already enrolled goes
        // straight to adding accounts.
        logger.i("Provisioning AE profile...");
        if (!EMMUtil.isCopeMode(activity) && EMMUtil.isAFWEnrolled(activity)) {
            if (null != map) {
                logger.d("Starting AddAccountActivity");
                Intent intent = new Intent(activity, AddAccountActivity.class);
                intent.putExtras(bundle);
                // The cast requires the caller to pass a HashMap; any other Map implementation
                // throws ClassCastException here.
                intent.putExtra("silentEnrollmentMap", (HashMap<String, String>) map);
                // NEW_TASK together with CLEAR_TASK replaces the whole task, and finish() then
                // closes the calling activity as well.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
                activity.finish();
            } else {
                // With a null map, nothing is started and the calling activity stays open; the
                // same holds in the provisioning branch below.
                logger.d("Map for adding account is empty");
            }
        } else {
            logger.i("Starting ManageProvisioningActivity");
            Intent intent = new Intent(activity, ManageProvisioningActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The bundle extras are added before the map, so an entry named silentEnrollmentMap in
            // the bundle is overwritten by the map.
            intent.putExtras(bundle);
            if (null != map) {
                intent.putExtra("silentEnrollmentMap", (HashMap<String, String>) map);
                activity.startActivity(intent);
                activity.finish();
            } else {
                logger.d("Provisioning map is empty");
            }
        }
    }

    /**
     * Remove the profile from the device.
     * Cancels all the jobs so that no passcode check is expected.
     */
    @Override
    public void selectiveWipe(SHTP shtp, Context context, final boolean isSelectiveRemove) {
        // Delegates to the four-argument overload with launchLockActivity set to true.
        selectiveWipe(shtp, context, isSelectiveRemove, true);
    }

    /**
     * Cancels the pending jobs, disables managed configurations support, removes the Samsung Knox settings
     * and, if the agent is profile owner, sends the acknowledgement and wipes the profile.
     */
    @Override
    public void selectiveWipe(SHTP shtp, Context context, final boolean isSelectiveRemove, boolean launchLockActivity) {
        logger.i("Starting selectiveWipe : " + isSelectiveRemove);
        AnalyticsHelper.sendCustomEvent("SecurityPolicy", "StartSelectiveWipe");
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        // Jobs are cancelled first, so the password compliance job that setPassword schedules
        // cannot run while the profile is being removed.
        cancelAllJobs();
        logger.i("Disabling managed configurations support from Play");
        // Turns off the managed-configurations link with Play that saveAppRestrictions enables
        // when configurations are delegated.
        ManagedConfigurationsSupport managedConfigurationsSupport = new ManagedConfigurationsSupport(context, getComponentName(context));
        managedConfigurationsSupport.disableManagedConfigurations();

        // Vendor cleanup runs before the profile-owner check, so it also happens in modes that
        // never reach wipeData, as long as AdminUtil reports the device as capable.
        if (AdminUtil.isAndroidEnterpriseKnoxCapable(context)) {
            logger.i("Removing Samsung Knox stuff....");
            checkAndWipeSamsungStuff(context);
        }

        // Only a profile owner sends the SHTP acknowledgement, wipes and disables the app; in any
        // other mode the method returns after cleanup with the connection still open.
        final boolean isProfileOwner = dpm.isProfileOwnerApp(context.getApplicationContext().getPackageName());
        if (isProfileOwner) {
            // The acknowledgement goes out before wipeData, because for a profile owner wipeData
            // removes the managed profile in which this app instance runs.
            sendResponseAndDisconnectSHTP(shtp, isSelectiveRemove);
            logger.i("calling wipe data.");
            // The wipeData overload that takes a reason string exists from API 28, so the Pie
            // check chooses between the two overloads.
            if (Util.ATLEAST_PIE) {
                logger.d("P or above, send some message ");
                dpm.wipeData(0, "Wiping profile");
            } else {
                logger.d("OS less than P");
                dpm.wipeData(0);
            }
            logger.i("Killing app silently");
            // Flags 0 means DONT_KILL_APP is not set, so disabling its own package also stops this
            // app's process.
            context.getPackageManager().setApplicationEnabledSetting(context.getPackageName(), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        }
    }

    /**
     * Clears each vendor MDM area in turn. Most steps sit inside their own try block, so a failure
     * is logged and the next area is still cleared; nothing happens unless Check.haveSamsungAPI is
     * true.
     */
    private void checkAndWipeSamsungStuff(final Context context) {
        logger.d1("Samsung checkAPI ?");
        if (Check.haveSamsungAPI(context)) {
            logger.d1("Samsung checkAPI true");
            // Kiosk state is cleared only when this app is device owner and
            // Version.getSdkVersionInt reports at least 14.
            if (EMMUtil.isDeviceOwner(context)) {
                if (Version.getSdkVersionInt(context) >= 14) {
                    try {
                        logger.d1("Samsung Kiosk selective wiping");
                        Kiosk.selectiveWipe(context);
                        logger.d1("Samsung Kiosk selective wiped");
                    } catch (Exception ex) {
                        logger.w("", ex);
                    }
                }
            }

            try {
                logger.d1("Samsung restriction selective wiping");
                Restriction.selectiveWipe(context);
                logger.d1("Samsung restriction selective wiped");
            } catch (Exception ex) {
                logger.w("", ex);
            }
            try {
                logger.d1("Samsung firewall selective wiping");
                KnoxFirewall.selectiveWipe(context);
                logger.d1("Samsung firewall selective wiped");
            } catch (Exception ex) {
                logger.w("", ex);
            }
            try {
                logger.d1("Samsung VPN selective wiping");
                Vpn.selectiveWipe(context);
                logger.d1("Samsung VPN selective wiped");
            } catch (Exception ex) {
                logger.w("", ex);
            }
            try {
                logger.d1("Samsung VPN Generic selective wiping");
                new Vpn.SelectiveWipeGenericRunnable(context).run();
                logger.d1("Samsung VPN Generic selective wiped");
            } catch (Exception ex) {
                logger.w("", ex);
            }
            try {
                logger.d1("Samsung security policy selective wiping");
                Security.selectiveWipe(context);
                logger.d1("Samsung security policy selective wiped");
            } catch (Exception ex) {
                logger.w("", ex);
            }
            try {
                logger.d1("Samsung Exchange ActiveSync selective wiping");
                ExchangeActiveSync.selectiveWipe(context);
                logger.d1("Samsung Exchange ActiveSync selective wiped");
            } catch (Exception ex) {
                logger.w("", ex);
            }
            try {
                logger.d1("Samsung apps selective wiping");
                Apps.selectiveWipe(context);
                logger.d1("Samsung apps selective wiped");
            } catch (Exception ex) {
                logger.w("", ex);
            }
            (new OsUpdate(context)).selectiveWipe();
            try {
                // The container is wiped only if Container.exists reports one; the success flag is
                // logged but not acted on.
                boolean exists = Container.exists(context);
                logger.d1("Samsung container exists: " + exists);
                if (exists) {
                    logger.d1("Samsung wiping container ");
                    boolean success = Container.selectiveWipe(context);
                    logger.d1("Samsung wiping container success ? " + success);
                }
            } catch (Exception ex) {
                logger.w("", ex);
            }
            // License cleanup depends on Check.isKLMSOnDevice and is not wrapped in a try block.
            if (Check.isKLMSOnDevice(context)) {
                KnoxLicense.selectiveWipe(context);
                logger.d1("Samsung KNOX license selective wiped");
            }
            logger.d1("++++ clearing samsung mdm flag state...");
            // Clears the flag state that Check keeps, after all the wipe steps above have run.
            Check.resetState();
        }
    }

    /**
     * Cancels every job known to JobManager, not only the password compliance jobs.
     */
    private void cancelAllJobs() {
        logger.i("Cancel all pending jobs...");
        JobManager.instance().cancelAll();
    }

    /**
     * Locks the device, setting the given password quality and new password first where possible.
     */
    @Override
    public boolean lock(Context context, final String newPin, Integer policy) {
        try {
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName adminComponent = getComponentName(context);
            logger.d("mDeviceAdmin: " + adminComponent.toString());
            // When the admin is not active, the else branch throws and the catch below turns that
            // into a false return.
            if (dpm.isAdminActive(adminComponent)) {
                // A null policy leaves the current password quality as it is; otherwise the
                // quality is set before the new PIN, so the PIN must meet it.
                if (null != policy) {
                    dpm.setPasswordQuality(adminComponent, policy);
                }

                // An empty or null PIN is only logged; the device is still locked with its
                // existing password and the method returns true.
                if (newPin == null || (newPin != null && newPin.length() == 0)) {
                    logger.w("password is empty in lock command.");
                }
                String status = "success";
                // On O and above, a non-empty PIN can be set only with the reset-password token.
                // The token is read from direct-boot storage while the device is in direct boot,
                // and from GenericSecretVault otherwise.
                if (Util.ATLEAST_OREO && (null != newPin && newPin.length() > 0)) {
                    byte[] token = null;
                    if (WorkUtils.isDirectBoot(context)) {
                        token = Utils.getLargeByte(Utils.getDirectbootSharedPref(), "resetDevicePasswordToken", null);
                    } else {
                        token = GenericSecretVault.getValue(context, "resetDevicePasswordToken");
                    }
                    // When the token is missing or inactive, the password stays unchanged and
                    // control falls through to lockNow, so the lock still succeeds.
                    if ((token == null) || (!dpm.isResetPasswordTokenActive(new ComponentName(context, AdminFunction.class)))) {
                        logger.e("Token not active or null. Cannot set the new password.");
                    }
                    if ((token != null) && (dpm.isResetPasswordTokenActive(new ComponentName(context, AdminFunction.class)))) {
                        logger.i("Token is active . Set the new password.");
                        try {
                            // RESET_PASSWORD_REQUIRE_ENTRY stops other admins from changing the
                            // password again until the user has entered it.
                            boolean isPasswordChanged = dpm.resetPasswordWithToken(new ComponentName(context, AdminFunction.class), newPin, token, DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);
                            logger.i("Did password changed? " + isPasswordChanged);
                            if (!isPasswordChanged) {
                                status = "failed";
                            }
                            AnalyticsHelper.sendCustomEvent("SecurityPolicy", "ResetPasswordWithToken", status);
                        } catch (SecurityException e) {
                            Logger.e("resetPasswordWithToken failed: Not device or profile owner in AndroidWorkProvider!! Continue to attempt locking the device.", e.getMessage());
                            AnalyticsHelper.sendCustomEvent("SecurityPolicy", "ResetPasswordWithToken", "failed");
                        } catch (IllegalStateException e) {
                            Logger.e("resetPasswordWithToken failed: Token not valid. Set token and prompt user again.:", e.getMessage());
                            AnalyticsHelper.sendCustomEvent("SecurityPolicy", "ResetPasswordWithToken", "failed");
                        }
                    }
                } else if (Util.ATLEAST_NOUGAT || (!Util.ATLEAST_NOUGAT && EMMUtil.isDeviceOwner(context))) {
                    if (newPin != null && newPin.length() > 0) {
                        // A rejected PIN still locks the screen; the exception thrown next is
                        // caught below, and the method returns false.
                        if (!dpm.resetPassword(newPin, DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY)) {
                            AnalyticsHelper.sendCustomEvent("DeviceEvents", "DeviceOwnerLockPasswordReset", "failed");
                            dpm.lockNow();
                            throw new Exception("Could not set password");
                        }
                    }
                    // The success event is also sent when the PIN was empty and no reset was
                    // attempted.
                    AnalyticsHelper.sendCustomEvent("DeviceEvents", "DeviceOwnerLockPasswordReset", "success");
                }
                dpm.lockNow();
                return true;
            } else {
                throw new Exception("Could not lock (agent is not an admin)");
            }
        } catch (Exception e) {
            logger.e("", e);
            return false;
        }
    }

    /**
     * Set the profile password policies.
     * Depending on the context (a) device OS version, and (b) profile owner/device owner mode set the correct system setting (regarding the password policy)
     * A job is scheduled to check for password compliance.
     * If the password does not meet the security policy try to open the password change activity.
     *
     * @return 0 on success, 1 on failure, or the result of launching the password change activity
     */
    @Override
    public int setPassword(Context context, List<String> sequence, List<String> values, Logger logger) {
        // returnVal becomes false only when the admin is inactive; an exception returns 1
        // directly, and a launched password screen returns the launch result instead.
        boolean returnVal = true;

        // Each forbidden-string list collects every entry whose key starts with its prefix, so
        // keys such as forbiddenStringsForDevice1 and forbiddenStringsForDevice2 build one list in
        // request order.
        List<String> forbiddenStringsForDevice = new ArrayList<String>();
        List<String> forbiddenStringsForProfile = new ArrayList<String>();

        // Ownership is read once at the start; both the policy branches and the launch decision
        // after the try use these values.
        boolean isProfileOwner = EMMUtil.isProfileOwner(context);
        boolean isDeviceOwner = EMMUtil.isDeviceOwner(context);

        boolean needToLaunchPasswordActivityForWorkProfile = false;
        boolean needToLaunchPasswordActivityForParentProfileAfterN = false;

        try {
            logger.d("setPassword");

            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName adminComponent = getComponentName(context);
            if (!dpm.isAdminActive(adminComponent)) {
                logger.w("We are not device admins. Cannot enforce password restrictions");
                returnVal = false;
            } else {
                logger.i("Secure hub is device admin. Checking password compliance");
                /*
                 * The admin exists. Apply the password polices.
                 */
                //profile policies
                boolean forcePinForProfile = false;
                boolean enableOneLock = false;

                // A zero default means no constraint for each DevicePolicyManager setter, so any
                // key missing from the request clears that constraint when the policy is written.
                int maxFailedPasswordsForWipeProfile = 0;
                long maximumTimeToLockProfile = 0L;
                int passwordQualityProfile = 0;
                int passwordMinimumLengthProfile = 0;
                int passwordHistoryLengthProfile = 0;
                int passwordMinimumLowerCaseProfile = 0;
                int passwordMinimumUpperCaseProfile = 0;
                int passwordMinimumNumericProfile = 0;
                int passwordMinimumNonLetterProfile = 0;
                int passwordMinimumLettersProfile = 0;
                int passwordMinimumSymbolsProfile = 0;
                long passwordExpirationTimeoutProfile = 0;
                boolean passwordVisibilityEnabledForProfile = true;

                int passwordMinimumCharacterChangeLengthProfile = 0;
                int maximumCharacterOccurrencesProfile = 0;
                int maximumNumericSequenceLengthProfile = 0;
                int maximumCharacterSequenceLengthProfile = 0;
                int maximumFailedPasswordsForDeviceDisableProfile = 0;

                //device policies
                boolean forcePin = false;
                boolean passwordVisibilityEnabledForDevice = true;

                // Device-side counterparts. They are applied to the parent profile instance for a
                // profile owner on N and above, and to dpm itself for a device owner or a profile
                // owner below N.
                int maxFailedPasswordsForWipeDevice = 0;
                long maximumTimeToLockDevice = 0L;
                int passwordQualityDevice = 0;
                int passwordMinimumLengthDevice = 0;
                int passwordHistoryLengthDevice = 0;
                int passwordMinimumLowerCaseDevice = 0;
                int passwordMinimumUpperCaseDevice = 0;
                int passwordMinimumNumericDevice = 0;
                int passwordMinimumNonLetterDevice = 0;
                int passwordMinimumLettersDevice = 0;
                int passwordMinimumSymbolsDevice = 0;
                long passwordExpirationTimeoutDevice = 0;

                //Device policies
                int passwordMinimumCharacterChangeLengthDevice = 0;
                int maximumCharacterOccurrencesDevice = 0;
                int maximumNumericSequenceLengthDevice = 0;
                int maximumCharacterSequenceLengthDevice = 0;
                int maximumFailedPasswordsForDeviceDisableDevice = 0;

                // sequence and values must be index-aligned; if values is shorter, this throws and
                // the method returns 1 before any password policy is written.
                for (int i = 0; i < sequence.size(); i++) {
                    String key = sequence.get(i);
                    String value = values.get(i);

                    //device policies
                    if (key.startsWith("forbiddenStringsForDevice")) {
                        forbiddenStringsForDevice.add(value);
                        continue;
                    } else if (key.startsWith("forbiddenStringsForProfile")) {
                        forbiddenStringsForProfile.add(value);
                        continue;
                    }
                    // Each numeric value goes through Integer.parseInt or Long.valueOf, so a
                    // non-numeric value throws NumberFormatException and the catch returns 1; keys
                    // with no case are ignored.
                    switch (key) {
                        case "forcePin":
                            // A flag counts as true only when it parses to exactly 1; 0, 2 or any
                            // other number gives false.
                            forcePin = ((Integer.parseInt(value) == 1)) ? true : false;
                            break;
                        // This value and the sequence, change-length, visibility and
                        // device-disable values reach only Container.setPasswordPolicyForDevice;
                        // the platform setters in isActivePasswordInsufficient never see them.
                        case "maximumCharacterOccurrences":
                            maximumCharacterOccurrencesDevice = Integer.parseInt(value);
                            break;
                        case "maximumCharacterSequenceLength":
                            maximumCharacterSequenceLengthDevice = Integer.parseInt(value);
                            break;
                        case "maximumNumericSequenceLength":
                            maximumNumericSequenceLengthDevice = Integer.parseInt(value);
                            break;
                        case "minimumCharacterChangeLength":
                            passwordMinimumCharacterChangeLengthDevice = Integer.parseInt(value);
                            break;
                        case "passwordVisibilityEnabled":
                            passwordVisibilityEnabledForDevice = ((Integer.parseInt(value) == 1)) ? true : false;
                            break;
                        case "passwordMinimumLength":
                            passwordMinimumLengthDevice = Integer.parseInt(value);
                            break;
                        case "minLetters":
                            passwordMinimumLettersDevice = Integer.parseInt(value);
                            break;
                        case "minLowerCase":
                            passwordMinimumLowerCaseDevice = Integer.parseInt(value);
                            break;
                        case "minNonLetter":
                            passwordMinimumNonLetterDevice = Integer.parseInt(value);
                            break;
                        case "minNumeric":
                            passwordMinimumNumericDevice = Integer.parseInt(value);
                            break;
                        case "minSymbols":
                            passwordMinimumSymbolsDevice = Integer.parseInt(value);
                            break;
                        case "minUpperCase":
                            passwordMinimumUpperCaseDevice = Integer.parseInt(value);
                            break;
                        // The key is matched literally with the spelling historyLenght, and the
                        // profile key below uses the same spelling.
                        case "historyLenght":
                            passwordHistoryLengthDevice = Integer.parseInt(value);
                            break;
                        // A raw platform quality constant from the server;
                        // isActivePasswordInsufficient may downgrade the complex value before
                        // applying it.
                        case "passwordQuality":
                            passwordQualityDevice = Integer.parseInt(value);
                            break;
                        case "expirationTimeout":
                            // Parsed as an int and widened to long. The unit is days, which
                            // isActivePasswordInsufficient converts to milliseconds.
                            passwordExpirationTimeoutDevice = Integer.parseInt(value);
                            break;
                        case "maximumFailedPasswordsForDeviceDisable":
                            maximumFailedPasswordsForDeviceDisableDevice = Integer.parseInt(value);
                            break;
                        case "maximumFailedPasswordsForWipe":
                            maxFailedPasswordsForWipeDevice = Integer.parseInt(value);
                            break;
                        case "maximumTimeToLock":
                            // Passed unchanged to setMaximumTimeToLock, which takes milliseconds;
                            // 0 means no limit.
                            maximumTimeToLockDevice = Long.valueOf(value);
                            break;
                        // showApps is stored at once through WorkUtils instead of being collected,
                        // so it is kept even if a later entry fails to parse.
                        case "showApps":
                            boolean showAppsWhenNewPasswordPolicyIsNotCompliant = Integer.parseInt(value) == 1;
                            WorkUtils.setShowAppsWhenPasswordIsNotCompliant(context, showAppsWhenNewPasswordPolicyIsNotCompliant);
                            break;
                        //Profile policies
                        case "maximumCharacterOccurrencesForProfile":
                            // Profile counterparts with a ForProfile suffix; only the branch for a
                            // profile owner on N and above uses them.
                            maximumCharacterOccurrencesProfile = Integer.parseInt(value);
                            break;
                        case "maximumCharacterSequenceLengthForProfile":
                            maximumCharacterSequenceLengthProfile = Integer.parseInt(value);
                            break;
                        case "maximumNumericSequenceLengthForProfile":
                            maximumNumericSequenceLengthProfile = Integer.parseInt(value);
                            break;
                        case "minimumCharacterChangeLengthForProfile":
                            passwordMinimumCharacterChangeLengthProfile = Integer.parseInt(value);
                            break;
                        case "passwordVisibilityEnabledForProfile":
                            passwordVisibilityEnabledForProfile = ((Integer.parseInt(value) == 1)) ? true : false;
                            break;
                        case "forcePinForProfile":
                            forcePinForProfile = ((Integer.parseInt(value) == 1)) ? true : false;
                            break;
                        case "passwordMinimumLengthForProfile":
                            passwordMinimumLengthProfile = Integer.parseInt(value);
                            break;
                        case "minLettersForProfile":
                            passwordMinimumLettersProfile = Integer.parseInt(value);
                            break;
                        case "minLowerCaseForProfile":
                            passwordMinimumLowerCaseProfile = Integer.parseInt(value);
                            break;
                        case "minNonLetterForProfile":
                            passwordMinimumNonLetterProfile = Integer.parseInt(value);
                            break;
                        case "minNumericForProfile":
                            passwordMinimumNumericProfile = Integer.parseInt(value);
                            break;
                        case "minSymbolsForProfile":
                            passwordMinimumSymbolsProfile = Integer.parseInt(value);
                            break;
                        case "minUpperCaseForProfile":
                            passwordMinimumUpperCaseProfile = Integer.parseInt(value);
                            break;
                        case "historyLenghtForProfile":
                            passwordHistoryLengthProfile = Integer.parseInt(value);
                            break;
                        case "passwordQualityForProfile":
                            passwordQualityProfile = Integer.parseInt(value);
                            break;
                        case "expirationTimeoutForProfile":
                            passwordExpirationTimeoutProfile = Integer.parseInt(value);
                            break;
                        case "maximumFailedPasswordsForDeviceDisableForProfile":
                            maximumFailedPasswordsForDeviceDisableProfile = Integer.parseInt(value);
                            break;
                        case "maximumFailedPasswordsForWipeForProfile":
                            maxFailedPasswordsForWipeProfile = Integer.parseInt(value);
                            break;
                        case "maximumTimeToLockForProfile":
                            maximumTimeToLockProfile = Long.valueOf(value);
                            break;
                        case "enableOneLock":
                            // enableOneLock is later passed as handleRestriction's remove flag, so
                            // 1 clears DISALLOW_UNIFIED_PASSWORD and allows one lock, while 0 adds
                            // the restriction.
                            enableOneLock = (Integer.parseInt(value) == 1);
                            break;

                    }
                }

                logger.d("SDK version: " + Util.SDK_VERSION);
                logger.d("Force Pin: " + forcePin);
                logger.d("Force Pin for Profile: " + forcePinForProfile);


                // A profile owner on N and above splits the policy: profile values go to dpm and
                // device values go to the parent instance. Below N, the device values go to dpm,
                // the only target.
                if (isProfileOwner) {
                    if (Util.ATLEAST_NOUGAT) {
                        if (forcePinForProfile) {
                            logger.i("Setting passcode restrictions for profile running > N");

                            // DISALLOW_UNIFIED_PASSWORD exists from API 28, so one-lock control is
                            // applied only on Pie and above.
                            if (Util.ATLEAST_PIE) {
                                logger.d("Using one lock is not allowed. Setting this restriction on the device");
                                handleRestriction(context, dpm, UserManager.DISALLOW_UNIFIED_PASSWORD, enableOneLock);
                            }
                            // This call writes the profile constraints and also reports whether
                            // the current profile password falls short of them.
                            needToLaunchPasswordActivityForWorkProfile = isActivePasswordInsufficient(maxFailedPasswordsForWipeProfile, maximumTimeToLockProfile, passwordMinimumLengthProfile, passwordQualityProfile, passwordHistoryLengthProfile,
                                    passwordMinimumLettersProfile, passwordMinimumLowerCaseProfile, passwordMinimumNonLetterProfile, passwordMinimumNumericProfile, passwordMinimumSymbolsProfile,
                                    passwordMinimumUpperCaseProfile, passwordExpirationTimeoutProfile, dpm, adminComponent);

                            // The extra vendor constraints need the Knox API, Knox version 3 or
                            // later and the vendor API together. Whenever
                            // Container.setPasswordPolicyForProfile returns true, a password
                            // change is requested regardless of the platform check.
                            if (Check.isKnoxAPIOnDevice(context) && AdminUtil.isKnoxVersionAtLeast3(context) && Check.haveSamsungAPI(context)) {
                                logger.i("aeKnox Setting passcode restrictions for profile running > N");
                                if (Container.setPasswordPolicyForProfile(context,
                                        forbiddenStringsForProfile,
                                        maximumCharacterOccurrencesProfile,
                                        maximumCharacterSequenceLengthProfile,
                                        maximumFailedPasswordsForDeviceDisableProfile,
                                        maximumNumericSequenceLengthProfile,
                                        passwordMinimumCharacterChangeLengthProfile,
                                        passwordVisibilityEnabledForProfile)) {
                                    needToLaunchPasswordActivityForWorkProfile = true;
                                }
                            }
                            AnalyticsHelper.sendCustomEvent("XMLPolicy", "AfwPasscode");
                        } else {
                            logger.i("Password policy is to not set password for profile");
                        }

                        // The parent-profile policy is skipped whenever
                        // EMMUtil.getBindDeviceAdminTargetUsers returns any user, even if forcePin
                        // is set.
                        if (forcePin && EMMUtil.getBindDeviceAdminTargetUsers(context).size() == 0) {
                            logger.i("Setting passcode restrictions for device running > N");


                            // The parent instance's password setters and sufficiency check act on
                            // the personal parent user instead of the work profile.
                            DevicePolicyManager parentDpm = dpm.getParentProfileInstance(adminComponent);
                            needToLaunchPasswordActivityForParentProfileAfterN = isActivePasswordInsufficient(maxFailedPasswordsForWipeDevice, maximumTimeToLockDevice, passwordMinimumLengthDevice, passwordQualityDevice, passwordHistoryLengthDevice,
                                    passwordMinimumLettersDevice, passwordMinimumLowerCaseDevice, passwordMinimumNonLetterDevice, passwordMinimumNumericDevice, passwordMinimumSymbolsDevice, passwordMinimumUpperCaseDevice, passwordExpirationTimeoutDevice, parentDpm, adminComponent);

                            // Here the vendor device policy needs device-owner status and
                            // Check.haveKnoxAPI, a different condition from the one in the profile
                            // branch above.
                            if (isDeviceOwner && Check.haveKnoxAPI(context)) {
                                logger.i("aeKnox Setting passcode restrictions for device owner running > N");
                                if (Container.setPasswordPolicyForDevice(context,
                                        forbiddenStringsForDevice,
                                        maximumCharacterOccurrencesDevice,
                                        maximumCharacterSequenceLengthDevice,
                                        maximumFailedPasswordsForDeviceDisableDevice,
                                        maximumNumericSequenceLengthDevice,
                                        passwordMinimumCharacterChangeLengthDevice,
                                        passwordVisibilityEnabledForDevice)) {
                                    needToLaunchPasswordActivityForParentProfileAfterN = true;
                                }
                            }
                            AnalyticsHelper.sendCustomEvent("XMLPolicy", "AfwPasscodeForProfile");
                        } else {
                            logger.i("Password policy is to not set password for device");
                        }
                    } else if (forcePin) {
                        logger.i("Setting passcode restrictions for device running < N");
                        needToLaunchPasswordActivityForWorkProfile = isActivePasswordInsufficient(maxFailedPasswordsForWipeDevice, maximumTimeToLockDevice, passwordMinimumLengthDevice, passwordQualityDevice, passwordHistoryLengthDevice,
                                passwordMinimumLettersDevice, passwordMinimumLowerCaseDevice, passwordMinimumNonLetterDevice, passwordMinimumNumericDevice, passwordMinimumSymbolsDevice, passwordMinimumUpperCaseDevice, passwordExpirationTimeoutDevice, dpm, adminComponent);
                        AnalyticsHelper.sendCustomEvent("XMLPolicy", "AfwPasscode");
                    } else {
                        logger.i("Password policy is to not set password for device");
                    }
                } else if (isDeviceOwner) {
                    if (forcePin) {
                        logger.i("Setting passcode restrictions for device in device owner mode");

                        needToLaunchPasswordActivityForWorkProfile = isActivePasswordInsufficient(maxFailedPasswordsForWipeDevice, maximumTimeToLockDevice, passwordMinimumLengthDevice, passwordQualityDevice, passwordHistoryLengthDevice,
                                passwordMinimumLettersDevice, passwordMinimumLowerCaseDevice, passwordMinimumNonLetterDevice, passwordMinimumNumericDevice, passwordMinimumSymbolsDevice, passwordMinimumUpperCaseDevice, passwordExpirationTimeoutDevice, dpm, adminComponent);
                        if (Check.isKnoxAPIOnDevice(context) && AdminUtil.isKnoxVersionAtLeast3(context) && Check.haveSamsungAPI(context)) {
                            logger.i("aeKnox Setting passcode restrictions for device in device owner mode");
                            if (Container.setPasswordPolicyForDevice(context,
                                    forbiddenStringsForDevice,
                                    maximumCharacterOccurrencesDevice,
                                    maximumCharacterSequenceLengthDevice,
                                    maximumFailedPasswordsForDeviceDisableDevice,
                                    maximumNumericSequenceLengthDevice,
                                    passwordMinimumCharacterChangeLengthDevice,
                                    passwordVisibilityEnabledForDevice)) {
                                needToLaunchPasswordActivityForWorkProfile = true;
                            }
                        }
                        AnalyticsHelper.sendCustomEvent("XMLPolicy", "AfwPasscode");
                    } else {
                        logger.i("Password policy is to not set password for device in device owner mode");
                    }
                }

                logger.i("Should launch password activity for work profile? " + needToLaunchPasswordActivityForWorkProfile);
                logger.i("Should launch password activity for parent profile? " + needToLaunchPasswordActivityForParentProfileAfterN);
                logger.i("Scheduling immediate job as well as 15min job to check for password compliance");
                // Both jobs are scheduled whenever the admin is active, even if no policy branch
                // ran: one runs now, and the other is scheduled with 15L, which the log above
                // calls the 15-minute check.
                AndroidWorkPasswordComplianceJob.scheduleOneTimeJob();
                AndroidWorkPasswordComplianceJob.scheduleJob(15L);
            }
        } catch (Exception e) {
            // Any exception returns 1 at once and skips the launch decisions below.
            logger.e("Exception occurred during setting password policy. ", e);
            return 1;
        }

        // The work-profile request takes priority: when both flags are set, only
        // ACTION_SET_NEW_PASSWORD is launched, and the parent request is not launched in this
        // call.
        if (isProfileOwner) {
            if (Util.ATLEAST_NOUGAT) {
                if (needToLaunchPasswordActivityForWorkProfile) {
                    logger.i("Requesting password change for work profile in profile owner mode");
                    return launchPasswordChangeActivity(context, logger, DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
                }
                if (needToLaunchPasswordActivityForParentProfileAfterN) {
                    logger.i("Requesting password change for parent profile in profile owner mode");
                    return launchPasswordChangeActivity(context, logger, DevicePolicyManager.ACTION_SET_NEW_PARENT_PROFILE_PASSWORD);
                }
            } else if (needToLaunchPasswordActivityForWorkProfile) {
                logger.i("Requesting password change for device in profile owner mode");
                return launchPasswordChangeActivity(context, logger, DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
            }
        } else if (isDeviceOwner && needToLaunchPasswordActivityForWorkProfile) {
            logger.i("Requesting password change for device in device owner mode");
            return launchPasswordChangeActivity(context, logger, DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
        }

        // Reached only when no password screen was needed: 0 if the admin was active, 1 if it was
        // not.
        return returnVal ? 0 : 1;
    }

    /**
     * Opens password change activity depending on the source profile.
     * Note: After N the actions to open password change activity differ for device or profile.
     */
    private int launchPasswordChangeActivity(Context context, Logger logger, String activity) {
        // Returns 2 when the activity was started or the notification was posted, and 1 if either
        // step threw; a caller of setPassword therefore gets 1 for a parse failure and for a
        // failed launch alike.
        int fail =0x1;

        try {
            logger.i("Launching password change activity with action: "+activity);
            Intent passwordChangeIntent = new Intent(activity);
            passwordChangeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // On Q, when the app is in the background, is not device owner and cannot draw
            // overlays, the intent is wrapped in a PendingIntent and passed to NPNotification for
            // the user to tap instead of being started.
            if (Util.ANDROID_Q && !Util.isAppOnForeground(context) && !EMMUtil.isDeviceOwner(context) && !Settings.canDrawOverlays(context)) {
                    logger.d("User needs to click notification to proceed");
                    logger.d("Andoid Q and background , showing notification instead of starting activity");
                // FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take this intent's
                // extras instead of keeping the old ones.
                PendingIntent pendingIntent = PendingIntent.getActivity(context,0,passwordChangeIntent,PendingIntent.FLAG_UPDATE_CURRENT);
                NPNotification.backgroundActivitystartNotification(pendingIntent,45,context.getString(R.string.passwordchangeactivitytext));
            } else {
                logger.d("Not Android Q, or app is in foreground, so starting the activity");
                context.startActivity(passwordChangeIntent);
            }
            fail =0x2;
        } catch (Exception e) {
            logger.e("", e);
        }

        return fail;
    }

    /**
     * Reports which password screen is needed without changing any policy. It checks the parent
     * first, then this admin's own password, and returns an empty string when neither needs
     * changing.
     */
    public String getPasswordLaunchActivityAction(Context context) {
        String activity = "";

        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        if (Util.ATLEAST_NOUGAT) {
            if (EMMUtil.isProfileOwner(context)) {
                DevicePolicyManager parentDpm = dpm.getParentProfileInstance(getComponentName(context));
                // A parent quality of 0 means no parent policy was set, so the personal password
                // is not judged at all.
                if (parentDpm.getPasswordQuality(getComponentName(context)) != 0 && !parentDpm.isActivePasswordSufficient()) {
                    logger.i("Device password is not according to password policy rules");
                    return DevicePolicyManager.ACTION_SET_NEW_PARENT_PROFILE_PASSWORD;
                }
            }
        }

        if (!dpm.isActivePasswordSufficient()) {
            logger.i("Profile password is not according to password policy rules");
            activity = DevicePolicyManager.ACTION_SET_NEW_PASSWORD;
        }

        return activity;
    }


    /**
     * Applies the password policy to the given admin and checks the active password against it.
     *
     * @param passwordExpirationTimeout expiration timeout in days
     * @return true if the active password does not meet the policy
     */
    private boolean isActivePasswordInsufficient(int maxFailedPasswordsForWipe, Long maximumTimeToLock, int passwordMinimumLength, int passwordQuality, int passwordHistoryLength,
                                                 int passwordMinimumLetters,
                                                 int passwordMinimumLowerCase, int passwordMinimumNonLetter, int passwordMinimumNumeric,
                                                 int passwordMinimumSymbols, int passwordMinimumUpperCase, long passwordExpirationTimeout
                                                 , DevicePolicyManager dpm, ComponentName adminComponent
    ) {
        // Each setter writes to whichever manager was passed in, so the same routine sets policy
        // on the work profile or, through a parent instance, on the personal side.
        dpm.setMaximumFailedPasswordsForWipe(adminComponent, maxFailedPasswordsForWipe);
        dpm.setMaximumTimeToLock(adminComponent,
                maximumTimeToLock);
        // Days become milliseconds in long arithmetic because the parameter is long: 30 days gives
        // 2,592,000,000 ms, which is above Integer.MAX_VALUE. A value of 0 keeps expiration off.
        dpm.setPasswordExpirationTimeout(adminComponent, passwordExpirationTimeout * 24 * 60 * 60 * 1000);
        dpm.setPasswordMinimumLength(adminComponent, passwordMinimumLength);
        dpm.setPasswordHistoryLength(adminComponent, passwordHistoryLength);
        dpm.setPasswordMinimumLetters(adminComponent, passwordMinimumLetters);
        dpm.setPasswordMinimumLowerCase(adminComponent, passwordMinimumLowerCase);
        dpm.setPasswordMinimumNumeric(adminComponent, passwordMinimumNumeric);
        dpm.setPasswordMinimumNonLetter(adminComponent, passwordMinimumNonLetter);
        dpm.setPasswordMinimumSymbols(adminComponent, passwordMinimumSymbols);
        dpm.setPasswordMinimumUpperCase(adminComponent, passwordMinimumUpperCase);

        // A complex quality with no character rules is downgraded: quality 0x60000 with all six
        // minimums at 0 and history 3 becomes PASSWORD_QUALITY_NUMERIC, and with history 0 it
        // becomes PASSWORD_QUALITY_SOMETHING. Any other input passes through unchanged.
        int finalPasswordQuality = 0;
            /*Check if value passed for passwordQuality is complex, and value of individual constraints are zero.
            If value of individual constraints are zero, passwordQuality will be set as PASSWORD_QUALITY_NUMERIC or PASSWORD_QUALITY_SOMETHING
            */
        if (passwordQuality == PASSWORD_QUALITY_COMPLEX && (passwordMinimumLetters + passwordMinimumLowerCase + passwordMinimumNonLetter + passwordMinimumNumeric + passwordMinimumSymbols + passwordMinimumUpperCase == 0)) {
            //check history length
            if (passwordHistoryLength > 0) {
                finalPasswordQuality = DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
            } else {
                finalPasswordQuality = DevicePolicyManager.PASSWORD_QUALITY_SOMETHING;
            }
        } else {
            finalPasswordQuality = passwordQuality;
        }

        dpm.setPasswordQuality(adminComponent, finalPasswordQuality);

        // Sufficiency is read after every setter has run, so it reflects the full policy just
        // written.
        boolean isActivePasswordSufficient = dpm.isActivePasswordSufficient();
        return !isActivePasswordSufficient;
    }


    /**
     * Walks the index-aligned lists once and maps each known key onto a user restriction, a global
     * or secure setting, or a direct DevicePolicyManager call. Null lists return false; otherwise
     * the method returns true once the loop finishes, and failures inside handleRestriction are
     * only logged.
     */
    public boolean applyRestrictions(Context context, DevicePolicyManager dpm, ComponentName adminComponent, ArrayList<String> names, ArrayList<String> values) {
        boolean returnVal = true;
        if (null != names && null != values) {
            // hasWorkProfile is true only in COPE mode; many cases then force the restriction on
            // this side back to its default instead of applying the server value.
            boolean hasWorkProfile = EMMUtil.isCopeMode(context);
            boolean isDeviceOwner = EMMUtil.isDeviceOwner(context);
            for (int i = 0; i < names.size(); i++) {
                String key = names.get(i);
                // Only the exact string "1" enables; "0", "true" or a null entry all count as
                // false.
                boolean value = Objects.equals(values.get(i), "1") ? true : false;
                logger.d("Name: " + key + " Value: " + values.get(i));

                switch (key) {
                    case KEY_USB_DEBUGGING:
                        // handleRestriction's last argument means remove: an allowed feature
                        // clears the DISALLOW restriction, and a disallowed one adds it.
                        handleRestriction(context, dpm, UserManager.DISALLOW_DEBUGGING_FEATURES, value);
                        break;
                    case KEY_USB_FILE_TRANSFER:
                        // Device-owner-only keys such as this one are logged and skipped for a
                        // profile owner; COPE mode does not change that.
                        if (isDeviceOwner) {
                            handleRestriction(context, dpm, UserManager.DISALLOW_USB_FILE_TRANSFER, value);
                        } else {
                            logger.i("Managing USB file transfer is not applicable in Profile owner mode");
                        }
                        break;
                    case KEY_TETHERING:
                        if (isDeviceOwner) {
                            handleRestriction(context, dpm, UserManager.DISALLOW_CONFIG_TETHERING, value);
                        } else {
                            logger.i("Managing tethering is not applicable in Profile owner mode");
                        }
                        break;
                    case KEY_NON_MARKET_APPS_INSTALL:
                        if (hasWorkProfile) {
                            logger.i("In COPE mode: Disallow installation from unknown sources is set to default on the device/personal side.");
                            // COPE passes true, which clears DISALLOW_INSTALL_UNKNOWN_SOURCES on
                            // this side whatever the server sent; the other COPE branches that
                            // pass true work the same way.
                            handleRestriction(context, dpm, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES, true);
                            break;
                        }
                        handleRestriction(context, dpm, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES, value);
                        break;
                    case KEY_COPY_PASTE:
                        if (hasWorkProfile) {
                            logger.i("In COPE mode: Disallow cross profile copy paste is set to default on the device/personal side.");
                            handleRestriction(context, dpm, UserManager.DISALLOW_CROSS_PROFILE_COPY_PASTE, true);
                            break;
                        }
                        handleRestriction(context, dpm, UserManager.DISALLOW_CROSS_PROFILE_COPY_PASTE, value);
                        break;
                    case KEY_VERIFY_APPS:
                        if (hasWorkProfile) {
                            logger.i("In COPE mode: Ensure verify apps is set to default on the device/personal side.");
                            handleRestriction(context, dpm, UserManager.ENSURE_VERIFY_APPS, true);
                            break;
                        }
                        handleRestriction(context, dpm, UserManager.ENSURE_VERIFY_APPS, value);
                        break;
                    case KEY_APP_MODIFICATION:
                        if (hasWorkProfile) {
                            logger.i("In COPE mode: Disallow Apps control is set to default on the device/personal side.");
                            handleRestriction(context, dpm, UserManager.DISALLOW_APPS_CONTROL, true);
                            break;
                        }
                        handleRestriction(context, dpm, UserManager.DISALLOW_APPS_CONTROL, value);
                        break;
                    case KEY_SCREEN_CAPTURE:
                        // The allow flag is negated because the platform call takes a disabled
                        // flag, so a value of 1 allows screen capture.
                        dpm.setScreenCaptureDisabled(adminComponent, !value);
                        break;
                    case KEY_CONTACT_SHARING:
                        // Cross-profile contact search is managed only by a profile owner on N and
                        // above; the flag is negated for the same reason as for screen capture.
                        if (Util.ATLEAST_NOUGAT && EMMUtil.isProfileOwner(context)) {
                            dpm.setCrossProfileContactsSearchDisabled(adminComponent, !value);
                        } else {
                            logger.i("Device running <N. Not setting contact sharing restriction");
                        }
                        break;
                    case KEY_ALLOW_WIDGET_SHARING:
                        // Turning sharing off removes every registered cross-profile widget
                        // provider; turning it on adds none, because KEY_WIDGETS_TO_SHARE supplies
                        // the list.
                        if (!value) {
                            logger.i("Disallowed widget sharing. Removing all previously added widgets");
                            List<String> availableWidgets = dpm.getCrossProfileWidgetProviders(adminComponent);
                            for (String widget : availableWidgets) {
                                dpm.removeCrossProfileWidgetProvider(adminComponent, widget);
                            }
                        }
                        break;
                    case KEY_WIDGETS_TO_SHARE:
                        if(EMMUtil.isProfileOwner(context)) {
                            String appList = values.get(i);
                            try{
                               JSONArray apps = new JSONArray(appList);
                               // Syncs providers with the server list. For example, registered [a,
                               // b] and server [b, c] adds c, keeps b, and then removes a in the
                               // clean-up loop.
                               List<String> availableWidgets = dpm.getCrossProfileWidgetProviders(adminComponent);
                               for(int j=0; j<apps.length();j++) {
                                  String appToShare = apps.getJSONObject(j).getString(KEY_WIDGETS_ALLOWED_APP);
                                  if(availableWidgets.contains(appToShare)) {
                                      availableWidgets.remove(appToShare);
                                  } else {
                                      dpm.addCrossProfileWidgetProvider(adminComponent,appToShare);
                                  }
                               }

                               //Clean up if apps were not sent by server but providers available
                               for(String availableWidget : availableWidgets) {
                                   logger.i("Removing widget for: "+availableWidget);
                                   dpm.removeCrossProfileWidgetProvider(adminComponent,availableWidget);
                               }
                            }catch (JSONException e) {
                                // A malformed list stops the sync partway: providers added before
                                // the failure stay, and the clean-up loop is skipped.
                                logger.e("Exception occurred while parsing apps to share widgets: ", e);
                            }
                        } else {
                            logger.d("Widget sharing is available only for Profile Owners");
                        }
                        break;
                    case KEY_ALLOW_CAMERA:
                        logger.i("Camera allowed ? " + value);
                        dpm.setCameraDisabled(adminComponent, !value);
                        logger.i("Is Camera disabled ? " + dpm.getCameraDisabled(adminComponent));
                        break;
                    case KEY_ALLOW_STATUS_BAR:
                        // The status bar, and the keyguard below, can be toggled only on M and
                        // above. COPE forces the feature back to enabled, a device owner follows
                        // the value, and any other case only logs.
                        if (Util.ATLEAST_MARSHMALLOW && hasWorkProfile) {
                            logger.i("In COPE mode: Status bar is set to default on the device/personal side.");
                            dpm.setStatusBarDisabled(adminComponent, false);
                        } else if (Util.ATLEAST_MARSHMALLOW && isDeviceOwner) {
                            logger.i("Status bar allowed ? " + value);
                            boolean isStatusBarDisabled = dpm.setStatusBarDisabled(adminComponent, !value);
                            logger.i("Is status bar disabled ? " + isStatusBarDisabled);
                        } else {
                            logger.w("Status bar cannot be disabled on this device.");
                        }
                        break;
                    case KEY_ALLOW_KEYGUARD:
                        if (Util.ATLEAST_MARSHMALLOW && hasWorkProfile) {
                            logger.i("In COPE mode: Keyguard is set to default on the device/personal side.");
                            dpm.setKeyguardDisabled(adminComponent, false);
                        } else if (Util.ATLEAST_MARSHMALLOW && isDeviceOwner) {
                            logger.i("Keyguard allowed ? " + value);
                            boolean isKeyguardDisabled = dpm.setKeyguardDisabled(adminComponent, !value);
                            logger.i("Is keyguard disabled ? " + isKeyguardDisabled);
                        } else {
                            logger.w("Keyguard cannot be disabled on this device.");
                        }
                        break;
                    case KEY_ALLOW_ACCOUNT_MANAGEMENT:
                        logger.i("Account management allowed ? " + value);
                        if (hasWorkProfile) {
                            logger.i("In COPE mode: Account management is set to default on the device/personal side.");
                            handleRestriction(context, dpm, UserManager.DISALLOW_MODIFY_ACCOUNTS, true);
                            break;
                        }
                        handleRestriction(context, dpm, UserManager.DISALLOW_MODIFY_ACCOUNTS, value);
                        break;
                    case KEY_ALLOW_LOCATION_SHARING:
                        logger.i("Location sharing allowed ? " + value);
                        handleRestriction(context, dpm, UserManager.DISALLOW_SHARE_LOCATION, value);
                        // When location sharing is allowed, a device owner also switches location
                        // on in high-accuracy mode; disallowing does not change the mode.
                        if (value && isDeviceOwner) {
                            dpm.setSecureSetting(adminComponent, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY + "");
                        }
                        break;
                    case KEY_ALLOW_SCREEN_ON:
                        // COPE is checked before device ownership, so in COPE mode stay-on is
                        // always written as off.
                        if (hasWorkProfile) {
                            logger.i("In COPE mode: Screen on is set to default on the device/personal side.");
                            enableStayOnWhilePluggedIn(dpm, adminComponent, false);
                        } else if (isDeviceOwner) {
                            logger.i("Screen on allowed ? " + value);
                            enableStayOnWhilePluggedIn(dpm, adminComponent, value);
                        } else {
                            logger.i("Screen on not allowed for work profile.");
                        }
                        break;
                    case KEY_ALLOW_CELLULAR_DATA:
                        if (isDeviceOwner) {
                            handleRestriction(context, dpm, UserManager.DISALLOW_CONFIG_MOBILE_NETWORKS, value);
                        } else {
                            logger.i("Allow Cellular data is not applicable in Profile owner mode");
                        }
                        break;
                    case KEY_ALLOW_BACKUP:
                        // Backup control needs O: in COPE the backup service is forced on, and for
                        // a device owner it follows the value.
                        if (hasWorkProfile && Util.ATLEAST_OREO) {
                            logger.i("In COPE mode: Backup Service is set to default on the device/personal side.");
                            dpm.setBackupServiceEnabled(adminComponent, true);
                        } else if (isDeviceOwner && Util.ATLEAST_OREO) {
                            dpm.setBackupServiceEnabled(adminComponent, value);
                        } else {
                            logger.i("Backup Service requires Device owner and API 26 or above");
                        }
                        break;
                    case KEY_ALLOW_BLUETOOTH://split configs for Bluetooth and bluetooth sharing
                        if (isDeviceOwner) {
                            // O and above use DISALLOW_BLUETOOTH, which blocks Bluetooth itself;
                            // older versions only have DISALLOW_CONFIG_BLUETOOTH, which covers its
                            // settings.
                            if (Util.ATLEAST_OREO) {
                                handleRestriction(context, dpm, UserManager.DISALLOW_BLUETOOTH, value);
                            } else {
                                handleRestriction(context, dpm, UserManager.DISALLOW_CONFIG_BLUETOOTH, value);
                            }
                        } else {
                            logger.i("Disallow Bluetooth requires Device owner");
                        }
                        break;
                    case KEY_ALLOW_BLUETOOTH_SHARING://split configs for Bluetooth and bluetooth sharing
                        if (isDeviceOwner && Util.ATLEAST_OREO) {
                            handleRestriction(context, dpm, UserManager.DISALLOW_BLUETOOTH_SHARING, value);
                        } else {
                            logger.i("Disallow Bluetooth sharing requires Device owner and API level should be at least 26.");
                        }
                        break;
                    case KEY_ALLOW_FACTORY_RESET:
                        if (hasWorkProfile) {
                            logger.i("In COPE mode: Disallow factory reset is set to default on the device/personal side.");
                            // COPE clears DISALLOW_FACTORY_RESET; a plain profile owner does not
                            // set it here and is only logged.
                            handleRestriction(context, dpm, UserManager.DISALLOW_FACTORY_RESET, true);
                            break;
                        } else if (isDeviceOwner) {
                            handleRestriction(context, dpm, UserManager.DISALLOW_FACTORY_RESET, value);
                        } else {
                            logger.i("Disallow factory reset requires Device owner");
                        }
                        break;
                    case KEY_ALLOW_ROAMING_DATA:
                        if (isDeviceOwner) {
                            handleRestriction(context, dpm, UserManager.DISALLOW_DATA_ROAMING, value);
                        } else {
                            logger.i("Disallow Roaming Data requires Device owner");
                        }
                        break;
                    case KEY_ALLOW_USB_MASS_STORAGE:
                        if (hasWorkProfile) {
                            logger.i("In COPE mode: Disallow USB mass storage is set to default on the device/personal side.");
                            // USB mass storage is a global setting written as the text "true" or
                            // "false", not a user restriction; COPE forces "true".
                            dpm.setGlobalSetting(adminComponent, Settings.Global.USB_MASS_STORAGE_ENABLED, "true");
                        } else if (isDeviceOwner) {
                            dpm.setGlobalSetting(adminComponent, Settings.Global.USB_MASS_STORAGE_ENABLED, new Boolean(value).toString());
                        } else {
                            logger.i("Disallow USB mass storage requires Device owner");
                        }
                        break;
                    case KEY_ALLOW_USB_MICROPHONE:
                        handleRestriction(context, dpm, UserManager.DISALLOW_UNMUTE_MICROPHONE, value);
                        break;
                    case KEY_ALLOW_LOCATION:
                        // DISALLOW_CONFIG_LOCATION exists from API 28; below that, this key is
                        // ignored without a log line.
                        if (Util.ATLEAST_PIE) {
                            handleRestriction(context, dpm, UserManager.DISALLOW_CONFIG_LOCATION, value);
                        }
                        break;
                    case KEY_ALLOW_SDCARD:
                        if (isDeviceOwner) {
                            handleRestriction(context, dpm, UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA, value);
                        } else {
                            logger.i("allow sdcard requires Device owner");
                        }
                        break;
                    case KEY_ALLOW_DISABLE_APPS:
                        // Passes the full lists because the app list itself sits under
                        // KEY_DISABLE_APP_LIST elsewhere in the same request, so the order of keys
                        // does not matter.
                        handleDisableApps(context, dpm, adminComponent, names, values, value);
                        break;
                    case KEY_ALLOW_WHITELIST_SYSTEM_APPS:
                        if (hasWorkProfile) {
                            logger.i("In COPE mode: Allow all system Apps on the device/personal side.");
                            // In COPE mode every launcher-visible system app is enabled and the
                            // stored whitelist is replaced, whatever the server flag says.
                            enableAllSystemApps(context, dpm, adminComponent);
                        } else {
                            whitelistSystemApps(context, dpm, adminComponent, names, values, value);
                        }
                        break;
                    case KEY_ALLOW_MULTI_USERS:
                        if (hasWorkProfile) {
                            logger.i("In COPE mode: Disallow adding user is set to default on the device/personal side.");
                            handleRestriction(context, dpm, UserManager.DISALLOW_ADD_USER, true);
                            break;
                        } else if (isDeviceOwner) {
                            handleRestriction(context, dpm, UserManager.DISALLOW_ADD_USER, value);
                        } else {
                            logger.i("allow multi users requires Device owner");
                        }
                        break;
                    case KEY_ALLOW_ANDROID_BEAM:
                        if (hasWorkProfile) {
                            logger.i("In COPE mode: Disallow outgoing beam is set to default on the device/personal side.");
                            handleRestriction(context, dpm, UserManager.DISALLOW_OUTGOING_BEAM, true);
                            break;
                        }
                        handleRestriction(context, dpm, UserManager.DISALLOW_OUTGOING_BEAM, value);
                        break;
                    case KEY_ALLOW_ENABLE_GOOGLE_APPS:
                        // Hides each package in Knox2Restriction.GOOGLEAPPS when the value is not
                        // 1 and unhides it when it is 1, skipping the Play Store and both Google
                        // Services Framework packages.
                        for (String gApp : Knox2Restriction.GOOGLEAPPS) {
                            if (gApp.equals(GOOGLE_PLAY_PACKAGE_NAME) || gApp.equals(GOOGLE_SERVICE_FRAMEWORK_PACKAGE_NAME)
                                    || gApp.equals(GOOGLE_SERVICE_FRAMEWORK_LOGIN_PACKAGE_NAME)) {
                                continue;
                            } else {
                                dpm.setApplicationHidden(adminComponent, gApp, !value);
                            }
                        }
                        break;
                    case KEY_ALLOW_EMERGENCY_CALL_ONLY:
                        if (isDeviceOwner) {
                            // The flag is negated: allowing emergency-only calls adds
                            // DISALLOW_OUTGOING_CALLS, and non-device-owner modes leave calls
                            // untouched.
                            handleRestriction(context, dpm, UserManager.DISALLOW_OUTGOING_CALLS, !value);
                        }
                        break;
                    case KEY_ALLOW_USER_ADD_PROFILES:
                        if (hasWorkProfile) {
                            logger.i("In COPE mode: Disallow config VPN is set to default on the device/personal side.");
                            handleRestriction(context, dpm, UserManager.DISALLOW_CONFIG_VPN, true);
                            break;
                        } else if (isDeviceOwner || Util.ATLEAST_MARSHMALLOW) {
                            handleRestriction(context, dpm, UserManager.DISALLOW_CONFIG_VPN, value);
                        }
                        break;
                    case KEY_ALLOW_WIFI_STATE_CHANGE_ALLOWED:
                        // The Wi-Fi, SMS and date/time keys are ignored without a log line outside
                        // device-owner mode; date/time also needs API 28.
                        if (isDeviceOwner) {
                            handleRestriction(context, dpm, UserManager.DISALLOW_CONFIG_WIFI, value);
                        }
                        break;
                    case KEY_ALLOW_DATE_TIME_CHANGE_ENABLED:
                        if (isDeviceOwner && Util.ATLEAST_PIE) {
                            handleRestriction(context, dpm, UserManager.DISALLOW_CONFIG_DATE_TIME, value);
                        }
                        break;
                    case KEY_ALLOW_CONFIG_CREDENTIALS:
                        if (hasWorkProfile) {
                            logger.i("In COPE mode: Disallow config credentials is set to default on the device/personal side.");
                            handleRestriction(context, dpm, UserManager.DISALLOW_CONFIG_CREDENTIALS, true);
                            break;
                        }
                        handleRestriction(context, dpm, UserManager.DISALLOW_CONFIG_CREDENTIALS, value);
                        break;
                    case KEY_ALLOW_SMS:
                        if (isDeviceOwner) {
                            handleRestriction(context, dpm, UserManager.DISALLOW_SMS, value);
                        }
                        break;
                    case ENABLE_ALWAYS_ON:
                        if (Util.ATLEAST_NOUGAT) {
                            // The raw value is the package name; below N the key is ignored.
                            handleVpnAlwaysOn(adminComponent, dpm, values.get(i));
                        }
                        break;
                    case KEY_ALLOW_PRINTING:
                        if (Util.ATLEAST_PIE) {
                            // DISALLOW_PRINTING exists from API 28; in COPE it is cleared, and
                            // otherwise it follows the value.
                            if (hasWorkProfile) {
                                logger.i("In COPE mode: Disallow printing is set to default on the device/personal side.");
                                handleRestriction(context, dpm, UserManager.DISALLOW_PRINTING, true);
                                break;
                            } else {
                                handleRestriction(context, dpm, UserManager.DISALLOW_PRINTING, value);
                            }
                        } else {
                            logger.w("Policy " + KEY_ALLOW_PRINTING + " requires API 28 and above but current version is: " + Build.VERSION.SDK_INT);
                        }
                        break;
                    case KEY_ALLOW_APP_UNINSTALL:
                        if (hasWorkProfile) {
                            logger.i("In COPE mode: DISALLOW_UNINSTALL_APPS is set to default on the device/personal side.");
                            handleRestriction(context, dpm, UserManager.DISALLOW_UNINSTALL_APPS, true);
                        } else {
                            handleRestriction(context, dpm, UserManager.DISALLOW_UNINSTALL_APPS, value);
                        }
                        break;
                    default:
                        // Unrecognised keys, including companion entries such as appList and
                        // systemAppWhitelist, only produce this warning.
                        logger.w("This restriction is not supported by this version: " + key);
                        break;

                }
            }
        } else {
            // Both lists must be non-null; otherwise no restriction is touched and false is
            // returned.
            logger.e("No Restrictions found. Null is not right");
            returnVal = false;
        }
        return returnVal;
    }

    private void handleVpnAlwaysOn(ComponentName adminComponent, DevicePolicyManager dpm, String packages) {
        try {
            // With lockdown false, apps can still reach the network while the VPN is not
            // connected; any exception, such as for an unknown package, is logged and swallowed.
            dpm.setAlwaysOnVpnPackage(adminComponent, packages, false/*lockdown disabled*/);
        } catch (Exception e) {
            logger.e("Exception while configuring the alwaysOn for the vpn App", e);
        }
    }

    private void enableStayOnWhilePluggedIn(DevicePolicyManager dpm, ComponentName adminComponent, boolean enable) {
        //DEFAULT AC is 0x1, USB is 0X2, wireless can have 0X4, MASK ALL is 7
        String dataToSet = CosuActivity.Battery_PLUGGED_ANY;
        // STAY_ON_WHILE_PLUGGED_IN is a global setting that only a device owner may write through
        // setGlobalSetting; disabling writes "0".
        if (enable) {
            dpm.setGlobalSetting(adminComponent, Settings.Global.STAY_ON_WHILE_PLUGGED_IN, dataToSet);
        } else {
            dataToSet = "0";
            dpm.setGlobalSetting(adminComponent, Settings.Global.STAY_ON_WHILE_PLUGGED_IN, dataToSet);
        }
    }


    /**
     * Compares the stored hidden-app set with the new list. For example, stored {a, b} and new [b,
     * c] unhides a, hides c if it is not already hidden, and stores {b, c}.
     */
    private boolean handleDisableApps(Context context, DevicePolicyManager dpm, ComponentName adminComponent, List<String> names, List<String> values, boolean enabled) {
        boolean retVal = true;
        try {
            Set<String> oldAppList = WorkUtils.getDisabledAppsList(context);
            List<String> newAppList = getDisableAppsList(names, values);
            logger.d("handleDisableApps: oldList = " + oldAppList);
            logger.d("handleDisableApps: newList = " + newAppList);
            // An enabled flag with an empty list falls to the else branch, so it unhides
            // everything previously hidden, just as turning the policy off does.
            if (enabled && newAppList.size() > 0) {
                if (oldAppList != null) {
                    for (String oldApp : oldAppList) {
                        if (!newAppList.contains(oldApp)) {
                            logger.i("handleDisableApps: enabling " + oldApp);
                            dpm.setApplicationHidden(adminComponent, oldApp, false);
                        }
                    }
                }
                for (String newApp : newAppList) {
                    if (!dpm.isApplicationHidden(adminComponent, newApp)) {
                        logger.i("handleDisableApps: disabling " + newApp);
                        dpm.setApplicationHidden(adminComponent, newApp, true);
                    }
                }
                // The stored set is replaced only after hiding, so an exception partway leaves the
                // previous set stored and returns false.
                WorkUtils.setDisabledAppsList(context, new HashSet<String>(newAppList));

            } else if (oldAppList != null && oldAppList.size() > 0) {
                logger.i("handleDisableApps: allowDisableApps is turned off. Re-enable apps in old list");
                for (String oldApp : oldAppList) {
                    logger.i("handleDisableApps: enabling " + oldApp);
                    dpm.setApplicationHidden(adminComponent, oldApp, false);
                }
                // Null clears the stored list, so the next run starts with nothing to restore.
                WorkUtils.setDisabledAppsList(context, null);
            }

        } catch (Exception e) {
            retVal = false;
            logger.e("Exception while disabling apps.", e);
        }
        return retVal;
    }

    /**
     * Uses only the first appList entry and drops blank array items; malformed JSON is logged and
     * gives an empty list instead of an exception.
     */
    private List<String> getDisableAppsList(List<String> names, List<String> values) {
        String result = null;
        List<String> apps = new ArrayList<>();
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equals(KEY_DISABLE_APP_LIST)) {
                result = values.get(i);
                break;
            }
        }

        if (null != result) {
            try {
                JSONArray jsonArray = new JSONArray(result);
                for (int i = 0; i < jsonArray.length(); i++) {
                    if (!TextUtils.isEmpty(jsonArray.getString(i))) {
                        apps.add(jsonArray.getString(i));
                    }
                }
            } catch (Exception e) {
                logger.e("Failed to parse disable app list.", e);
            }
        }
        return apps;
    }

    void handleRestriction(Context context, DevicePolicyManager dpm, String type, boolean removeRestriction) {
        // A remove flag of true clears the restriction and false adds it; any exception, for
        // example from an owner without the right to set that restriction, is logged rather than
        // thrown.
        try {
            if (removeRestriction) {
                dpm.clearUserRestriction(getComponentName(context), type);
            } else {
                dpm.addUserRestriction(getComponentName(context), type);
            }
        } catch (Exception e) {
            logger.e("Exception while applying user restrictions.", e);
        }
    }

    /**
     * Makes the listed system apps available and hides again the ones dropped since the last run.
     * For example, stored {x, y} and new [y, z] enables and unhides y and z, hides x again, and
     * saves {y, z}, plus x if hiding it failed.
     */
    private boolean whitelistSystemApps(Context context, DevicePolicyManager dpm, ComponentName adminComponent, List<String> names, List<String> values, boolean enabled) {
        boolean retVal = false;
        try {
            Set<String> oldList = WorkUtils.getWorkProfileSystemAppWhiteList(context);
            List<String> newList = getSystemAppWhitelist(names, values);
            Set<String> validList = new HashSet<>();
            logger.d("whitelistSystemApps: oldList = " + oldList);
            logger.d("whitelistSystemApps: newList = " + newList);
            // With the flag off or an empty list, this loop is skipped, so every app in the
            // previously saved whitelist is hidden again below.
            if (enabled && newList.size() > 0) {
                for (String oldApp : newList) {
                    logger.i("whitelistSystemApps: enabling " + oldApp);
                    // An "All#" entry switches to enableAllSystemApps and returns at once,
                    // skipping the remaining entries, the re-hide loop and the save below.
                    if(("All#").equals(oldApp)) {
                        enableAllSystemApps(context,dpm,adminComponent);
                        return true;
                    }
                    try {
                        // An exception from enableSystemApp or the hide calls is logged for that
                        // app only; because oldList.remove is then skipped, an app from the stored
                        // set is hidden again below.
                        dpm.enableSystemApp(adminComponent, oldApp);
                        boolean addedToList = true;
                        if (dpm.isApplicationHidden(adminComponent, oldApp)) {
                            addedToList = dpm.setApplicationHidden(adminComponent, oldApp, false);
                            if (!addedToList) {
                                logger.w("Can't unhide " + oldApp);
                            }
                        }
                        if (addedToList) {
                            validList.add(oldApp);
                        }
                        if (oldList.contains(oldApp)) {
                            oldList.remove(oldApp);
                        }
                    } catch (Exception e) {
                        logger.e("Exception while whitelisting app "+oldApp, e);
                    }
                }
            }
            //if there are still apps in old list, hide them again as they are not in new list any more
            for (String remainingApp : oldList) {
                logger.i("whitelistSystemApps: hide this app again: " + remainingApp);
                boolean hiddenAgain = dpm.setApplicationHidden(adminComponent, remainingApp, true);
                if (!hiddenAgain) {
                    logger.w("Can't hide " + remainingApp);
                    validList.add(remainingApp);
                }
            }
            // Saves null instead of an empty set when nothing ended up whitelisted.
            WorkUtils.setWorkProfileSystemAppWhiteList(context, validList.isEmpty() ? null : new HashSet<String>(validList));
            retVal = true;
        } catch (Exception e) {
            logger.e("Exception in whitelistSystemApps", e);
        }

        return retVal;
    }

    /**
     * Same parsing rules as getDisableAppsList, keyed on KEY_SYSTEM_APP_WHITELIST.
     */
    private List<String> getSystemAppWhitelist(List<String> names, List<String> values) {
        String result = null;
        List<String> whitelist = new ArrayList<>();
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equals(KEY_SYSTEM_APP_WHITELIST)) {
                result = values.get(i);
                break;
            }
        }

        if (null != result) {
            try {
                JSONArray jsonArray = new JSONArray(result);
                for (int i = 0; i < jsonArray.length(); i++) {
                    if (!TextUtils.isEmpty(jsonArray.getString(i))) {
                        whitelist.add(jsonArray.getString(i));
                    }
                }
            } catch (Exception e) {
                logger.e("Failed to parse system app whitelist.", e);
            }
        }
        return whitelist;
    }

    /**
     * Builds the account Bundle and applies it as the managed configuration of the
     * com.google.android.apps.work.pim package; returns 0 on success and 7 if
     * setApplicationRestrictions throws.
     */
    @Override
    public int provisionFromPolicy(Context context, String emailAddress, String userName,
                                    String password, String domainName, String serverUrl,
                                    String certificateData, String certificatePassword) {
        logger.d("provisionFromPolicy");
        int returnVal = 0;
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName adminComponent = getComponentName(context);
        DEVICE_IDENTIFIER_VALUE = DEVICE_IDENTIFIER_KEY;
        String NewUsername = domainName + "\\" + userName;

        Bundle bundle = new Bundle();
        bundle.putString(EMAIL_ADDRESS, emailAddress);
        bundle.putString(UNIQUE_KEY, password);
        bundle.putString(HOST, serverUrl);
        bundle.putString(USERNAME, NewUsername);
        bundle.putString(DEVICE_IDENTIFIER_KEY, DEVICE_IDENTIFIER_VALUE);
        // Fixed settings: SSL required, certificates not trusted without checks, an attachment
        // limit of 1,048,576 bytes (1024 × 1024), and tasks enabled.
        bundle.putBoolean(IS_SSL_REQUIRED, true);
        bundle.putBoolean(KEY_TRUST_ALL_CERT, false);
        bundle.putInt(EMAIL_MAX_ATTACHMENT_SIZE, 1048576);
        bundle.putBoolean(ENABLE_TASK, true);
        bundle.putBoolean(TRUST_ALL_CERTIFICATES, false);

        // The certificate is installed only when IS_CERT_PRESENT is set; if installation fails,
        // the Bundle is sent without CERT_ALIAS.
        if (IS_CERT_PRESENT) {
            boolean isCertInstalled = installPIMCert(context, certificateData, certificatePassword);
            if (isCertInstalled) {
                bundle.putString(CERT_ALIAS, PIM_CERT_ALIAS);
            }
        }
        try {
            dpm.setApplicationRestrictions(adminComponent, "com.google.android.apps.work.pim", bundle);
        } catch (Exception e) {
            logger.d("setting App Restrictions error " + e.getMessage());
            e.printStackTrace();
            returnVal = 7;
        }
        return returnVal;
    }

    @Override
    public void checkAndSetAppRestrictions(final Context context, final String appPackageName) {
        // Rebuilds the configuration that saveAppRestrictions stored for this package and applies
        // it; nothing happens when either stored array is missing.
        String packageNameConfiguration = appPackageName + NAME_APPENDER;
        String packageValueConfiguration = appPackageName + VALUE_APPENDER;
        final byte[] nameData = GenericSecretVault.getValue(context, packageNameConfiguration);
        final byte[] valueData = GenericSecretVault.getValue(context, packageValueConfiguration);
        Bundle bundle = null;
        if (nameData != null && valueData != null) {
            // readFromByteArray returns null for a corrupt blob, getRestrictionsBundle then also
            // returns null, and the code ends in the log branch below.
            bundle = getRestrictionsBundle(readFromByteArray(nameData), readFromByteArray(valueData));
            if (null != bundle) {
                ((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE))
                        .setApplicationRestrictions(getComponentName(context), appPackageName, bundle);
            } else {
                logger.d("Unable to apply the app restrictions");
            }
        } else {
            logger.d("No restrictions found for package: " + appPackageName);
        }
    }

    /**
     * Checks if the device password is enough to comply with AE security policies.
     * From N on, the parent profile password is checked as well.
     *
     * @param context the app context
     * @return true if the device password is sufficient - false otherwise
     */
    @Override
    public boolean isDevicePasswordSufficient(Context context) {
        // This checks this admin's own password first; on N and above the parent check is added to
        // it.
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        boolean isDevicePasswordSufficient = dpm.isActivePasswordSufficient();
        logger.d("Is device password sufficient? "+isDevicePasswordSufficient);

        if (Util.ATLEAST_NOUGAT) {
            boolean isProfilePasswordSufficient = isParentProfilePasswordSufficient(context, dpm); //Check parent profile sufficiency
            logger.d("Is parent profile password sufficient? "+isProfilePasswordSufficient);
            // &= makes the result true only when both the own password and the parent password
            // pass.
            isDevicePasswordSufficient &= isProfilePasswordSufficient;
        }

        logger.i("Is password sufficient? "+isDevicePasswordSufficient);

        return isDevicePasswordSufficient;
    }

    boolean isParentProfilePasswordSufficient(Context context, DevicePolicyManager dpm) {
        // Defaults to true, so a non-profile-owner, a null parent instance, or a parent with
        // quality 0 all count as sufficient.
        boolean isParentProfilePasswordSufficient = true;
        if (EMMUtil.isProfileOwner(context)) {
            if (dpm.getParentProfileInstance(getComponentName(context)) != null) {
                if (dpm.getParentProfileInstance(getComponentName(context)).getPasswordQuality(getComponentName(context)) != 0) {
                        isParentProfilePasswordSufficient = dpm.getParentProfileInstance(getComponentName(context)).isActivePasswordSufficient();
                }
                logger.i("Device running Nougat+. Is parent password sufficient? " + isParentProfilePasswordSufficient);
            }
        }

        return isParentProfilePasswordSufficient;
    }

    @Override
    public boolean reset(Context context) throws Exception {
        // Acts only in COSU mode, where it clears DISALLOW_FACTORY_RESET and returns true; every
        // other mode returns false without touching policy.
        boolean isCosuMode = EMMUtil.isCosuMode(context);
        if (!isCosuMode) {
            return false;
        }
        DevicePolicyManager mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // A null system service skips the clear, but the method still returns true.
        if (mDPM != null) {
            logger.i("Enabling factory reset for COSU devices");
            mDPM.clearUserRestriction(getComponentName(context), UserManager.DISALLOW_FACTORY_RESET);
        }
        return true;
    }

    public void setChromeRestrictions(Context context, Bundle chromePackageBundle) {
        // Maps a bundle with Blacklist, Whitelist and Bookmarks strings onto Chrome's managed
        // configuration, replacing any configuration set before for com.android.chrome.
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        String blackListedURLs = null, whiteListedURLs = null, managedbookmarks = null;
        if (chromePackageBundle.getString("Blacklist") != null) {
            blackListedURLs = chromePackageBundle.getString("Blacklist");
        }
        if (chromePackageBundle.getString("Whitelist") != null) {
            whiteListedURLs = chromePackageBundle.getString("Whitelist");
        }
        if ((chromePackageBundle.getString("Bookmarks") != null)) {
            managedbookmarks = chromePackageBundle.getString("Bookmarks");
        }
        // An empty blacklist with a non-empty whitelist becomes ["*"], which blocks every URL not
        // on the whitelist; for example, Blacklist [] with Whitelist ["example.com"] leaves only
        // example.com reachable.
        if (("[]".equals(blackListedURLs)) && whiteListedURLs != null && !("[]".equals(whiteListedURLs))) {
            blackListedURLs = "[\"*\"]";
        }


        Bundle chromeAppRestrictionsBundleObj = new Bundle();
        // Fixed values: bookmark editing off, incognito availability 1, and a preset default
        // search provider whose quoted name and URL are sent exactly as written.
        chromeAppRestrictionsBundleObj.putString("EditBookmarksEnabled", "false");
        chromeAppRestrictionsBundleObj.putString("IncognitoModeAvailability", "1");
        chromeAppRestrictionsBundleObj.putString("ManagedBookmarks", managedbookmarks);
        chromeAppRestrictionsBundleObj.putString("DefaultSearchProviderEnabled", "true");
        chromeAppRestrictionsBundleObj.putString("DefaultSearchProviderName", "\"LMGTFY\"");
        chromeAppRestrictionsBundleObj.putString("DefaultSearchProviderSearchURL", "\"http://lmgtfy.com/?q={searchTerms}\"");
        chromeAppRestrictionsBundleObj.putString("URLBlacklist", blackListedURLs);
        chromeAppRestrictionsBundleObj.putString("URLWhitelist", whiteListedURLs);

        devicePolicyManager.setApplicationRestrictions(getComponentName(context), "com.android.chrome", chromeAppRestrictionsBundleObj);

    }

    private boolean installPIMCert(Context context, String certData, String certPwd) {
        // Decodes a Base64 PKCS#12 blob, unlocks it with certPwd, and installs each private-key
        // entry through installKeyPair under its own alias; the return value reflects only the
        // last install attempt.
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        KeyStore p12 = null;
        boolean certInstalled = false;
        try {
            p12 = KeyStore.getInstance("PKCS12");
            KeyStore.PasswordProtection passwordProtection = new KeyStore.PasswordProtection(certPwd.toCharArray());
            p12.load(new ByteArrayInputStream(Base64.decode(certData)), passwordProtection.getPassword());
            Enumeration<String> e = p12.aliases();
            // An empty keystore returns false without touching PIM_CERT_ALIAS.
            if (!e.hasMoreElements())
                return false;

            while (e.hasMoreElements()) {
                String alias = e.nextElement();
                KeyStore.Entry keyEntry = p12.getEntry(alias, passwordProtection);
                logger.d("extracted alias = " + alias + ", entry=" + keyEntry.getClass());

                if (keyEntry instanceof KeyStore.PrivateKeyEntry) {
                    PIM_CERT_ALIAS = alias;
                    PrivateKey key = ((KeyStore.PrivateKeyEntry) keyEntry).getPrivateKey();
                    Certificate cert = p12.getCertificate(alias);
                    certInstalled = dpm.installKeyPair(getComponentName(context), key, cert, PIM_CERT_ALIAS);
                }
            }
        } catch (Exception e) {
            // Any failure, such as bad Base64, a wrong password or a null input, returns whatever
            // certInstalled held, which is false unless an earlier entry was installed.
            e.printStackTrace();
        }
        return certInstalled;

    }

    public Bundle getRestrictionsBundle(ArrayList<String> name, ArrayList<String> value) {
        // Turns parallel name and typed-value lists into a Bundle. Each value starts with a
        // two-character prefix: b+ for boolean, i+ for int, s+, c+ and h+ for string, and m+ for a
        // string array. For example, name count with value i+5 gives putInt("count", 5).
        final ArrayList<String> params = name;
        final ArrayList<String> values = value;
        class GetBundle implements Callable<Bundle> {
            final ArrayList<String> name;
            final ArrayList<String> value;

            GetBundle(ArrayList<String> name, ArrayList<String> value) {
                this.name = name;
                this.value = value;
            }

            @Override
            public Bundle call() throws Exception {
                Bundle mBundle = new Bundle();
                for (int j = 0; j < name.size(); j++) {
                    // A value made of only the prefix, such as s+, carries no data and is left out
                    // of the bundle.
                    if (value.get(j) != null && value.get(j).length() == 2) {
                        logger.i("Ignoring empty restriction for " + name.get(j));
                        logger.d("Value that was passed down was: " + value.get(j));
                        continue;
                    }
                    // A null value, or one shorter than two characters, throws here, and the whole
                    // method then returns null.
                    String save_data = value.get(j).substring(2); //Remove the b+ s+ i+ prefixes
                    // A value with an unknown prefix is dropped without a log line; an i+ value
                    // with a non-numeric body throws NumberFormatException, and null is returned
                    // for the whole bundle.
                    if (value.get(j).startsWith("b+"))
                        mBundle.putBoolean(name.get(j), Boolean.parseBoolean(save_data));
                    if (value.get(j).startsWith("i+"))
                        mBundle.putInt(name.get(j), Integer.parseInt(save_data));
                    if (value.get(j).startsWith("s+"))
                        mBundle.putString(name.get(j), save_data);
                    if (value.get(j).startsWith("c+"))
                        mBundle.putString(name.get(j), save_data);
                    if (value.get(j).startsWith("h+"))
                        mBundle.putString(name.get(j), save_data);
                    if (value.get(j).startsWith("m+")) {
                        // Pattern.quote makes the delimiter match literally, so m+a#$!.!$#b yields
                        // the array [a, b].
                        Pattern pattern = Pattern.compile(Pattern.quote(MULTI_DELMITER));
                        String[] stringArray = pattern.split(save_data);
                        mBundle.putStringArray(name.get(j), stringArray);
                    }
                }
                return mBundle;
            }
        }
        Callable<Bundle> callableImpl = new GetBundle(params, values);
        try {
            return callableImpl.call();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Two paths. With a delegateManagedConfigurations entry, Play becomes the app-restrictions
     * delegate and managed configurations are enabled. Otherwise the first value names the target
     * package, and the remaining pairs are stored in GenericSecretVault and applied at once if
     * that package is installed.
     */
    public void saveAppRestrictions(Context context, ArrayList<String> nameList, ArrayList<String> valueList, Long reference) {
        if (nameList.contains(DELEGATE_MANAGED_CONFIGURATIONS)) {
            logger.i("Play will apply the managed configurations");
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            try {
                // O and above use delegated scopes and N uses the older managing-package call;
                // below N no delegation is set, but managed configurations are still enabled and
                // success is reported.
                if (Util.ATLEAST_OREO) {
                    dpm.setDelegatedScopes(getComponentName(context), GOOGLE_PLAY_PACKAGE_NAME, Arrays.asList(DevicePolicyManager.DELEGATION_APP_RESTRICTIONS));
                } else if (Util.ATLEAST_NOUGAT) {
                    dpm.setApplicationRestrictionsManagingPackage(getComponentName(context), GOOGLE_PLAY_PACKAGE_NAME);
                }
            } catch (PackageManager.NameNotFoundException e) {
                logger.e("Package name not found: ", e);
            }

            ManagedConfigurationsSupport managedConfigurationsSupport = new ManagedConfigurationsSupport(context, getComponentName(context));
            managedConfigurationsSupport.enableManagedConfigurations();
            // Status 0 is sent even if delegation threw NameNotFoundException above.
            Response.build(KernelService.shtp, ServicesEnumeration.XML_CONFIG).withStatus(0).withReference(reference).send();
        } else {
            logger.i("SH will apply managed configurations");
            // The first value carries the package with a p+ prefix, so p+com.example.app becomes
            // com.example.app; replace removes every p+ occurrence, not only the leading one.
            String packageName = valueList.get(0).replace("p+", "");
            String packageNameConfiguration = packageName + NAME_APPENDER;
            String packageValueConfiguration = packageName + VALUE_APPENDER;
            logger.d("packageName is: " + packageName);
            // Drop the package name entry and store the name / value pairs
            nameList.remove(0);
            // Removing index 0 changes the caller's lists, so after this call they hold only the
            // name and value pairs that were stored.
            valueList.remove(0);
            GenericSecretVault.setValue(context, packageNameConfiguration, writeToByteArray(nameList));
            GenericSecretVault.setValue(context, packageValueConfiguration, writeToByteArray(valueList));
            new Response(KernelService.shtp, ServicesEnumeration.XML_CONFIG, 0, reference);

            // Scans all installed packages and applies the stored configuration when the target
            // package is among them; otherwise the data stays in the vault for a later
            // checkAndSetAppRestrictions call.
            List<PackageInfo> appList = context.getPackageManager().getInstalledPackages(0);
            logger.d("List of packages: " + appList.toString());
            for (PackageInfo pkg : appList) {
                if (packageName.equals(pkg.packageName)) {
                    logger.d("PackageName is: " + pkg.packageName);
                    checkAndSetAppRestrictions(context, packageName);
                }
            }
        }
    }

    /**
     * Writes each string with DataOutputStream.writeUTF, which is a two-byte length followed by
     * modified UTF-8; for example, [ab, c] gives 00 02 61 62 00 01 63. Returns null if writing
     * throws, as it does for a string over 65535 encoded bytes.
     */
    private byte[] writeToByteArray(final ArrayList<String> nameValuePair) {
        byte[] result = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            String payload = null;
            for (String val : nameValuePair) {
                payload = val;
                dos.writeUTF(payload);
            }
            result = bos.toByteArray();
        } catch (IOException ie) {
            ie.printStackTrace();
        }
        return result;
    }

    /**
     * Reverses writeToByteArray by reading length-prefixed strings until no bytes remain; a
     * truncated entry throws EOFException, and the whole result becomes null.
     */
    private ArrayList<String> readFromByteArray(final byte[] data) {
        ArrayList<String> restrictions = new ArrayList<>();
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bis);
            while (dis.available() > 0) {
                restrictions.add(dis.readUTF());
            }
        } catch (IOException ie) {
            ie.printStackTrace();
            return null;
        }
        return restrictions;
    }

    /**
     * Sends the security acknowledgement only when TellelinHelper.isSHTPConnected is true, using
     * code 19 when isSelectiveRemove is true and 6 otherwise; it then blocks the calling thread
     * before disconnecting.
     */
    private void sendResponseAndDisconnectSHTP(SHTP mShtp, boolean isSelectiveRemove) {
        final boolean isSHTPConnected = TellelinHelper.isSHTPConnected();
        if (isSHTPConnected) {
            new Response(mShtp, ServicesEnumeration.SECURITY, 0, isSelectiveRemove ? 19 : 6, false, null);
            logger.d((isSelectiveRemove? "unenroll" : "selective wipe") +" sent");
            // The pause before disconnect lasts 5 seconds on N and above and 1 second below.
            if (Util.ATLEAST_NOUGAT) {
                SHTP.Sleep(5000L);
            } else {
                SHTP.Sleep(1000L);
            }

            mShtp.disconnect();
            logger.d("response sent and now SHTP disconnected");
        } else {
            logger.w("Disconnected. Not sending "+(isSelectiveRemove? "unenroll" : "selective wipe")+" ack.");
        }
    }

    /**
     * Enables and unhides every system app that has a launcher activity, including disabled
     * components and packages not installed for this user. It then saves exactly the packages it
     * managed to unhide as the new whitelist, replacing any earlier set.
     */
    void enableAllSystemApps(Context context, DevicePolicyManager dpm, ComponentName adminComponent) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // A package with several launcher activities is processed once per activity, and the
        // HashSet keeps it listed only once.
        List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DISABLED_COMPONENTS | PackageManager.MATCH_UNINSTALLED_PACKAGES);
        HashSet<String> enabled = new HashSet<String>();
        for (ResolveInfo info : activities) {
            if (info.activityInfo == null) continue;
            String packageName = info.activityInfo.packageName;
            if (packageName == null) continue;
            // FLAG_SYSTEM is the value 1, so masking the flags and comparing with 1 tests that
            // bit; updated system apps keep it.
            boolean isSystemApp = (info.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1;
            if (isSystemApp) {
                try {
                    dpm.enableSystemApp(adminComponent, packageName);
                    // Only packages for which setApplicationHidden returns true are added to the
                    // saved set.
                    boolean result = dpm.setApplicationHidden(adminComponent, packageName, false);
                    if (result) {
                        logger.d("enable all: enabled " + packageName);
                        enabled.add(packageName);
                    }
                } catch (Exception e) {
                    logger.e("Exception while whitelisting app " + packageName, e);
                }
            }
        }
        WorkUtils.setWorkProfileSystemAppWhiteList(context, enabled);
    }
}
