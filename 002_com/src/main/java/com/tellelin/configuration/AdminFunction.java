/*
 * Receives the app's device-administration broadcasts and acts on them, and holds a nested
 * activity that asks the user to turn on device admin during enrollment. onReceive first runs the
 * admin-disabled cleanup for the Seams and SelectiveWipeProfile policies and for workspace
 * sign-out. It then handles managed-profile provisioning itself and passes every other action to
 * the base receiver, which dispatches to the on* callbacks below. Password change and expiry
 * callbacks read and reset the password policy status held by MDMSharedPrefUtils. Controller
 * starts the system activation screen and then continues enrollment, applies the camera policy or
 * rolls back, depending on whether admin ended up active.
 */
package com.tellelin.configuration;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.UserHandle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelvaro.work.EMM.AndroidWork.AndroidWorkPasswordComplianceIntentService;
import com.pelvaro.work.EMM.AndroidWork.AndroidWorkProvider;
import com.pelvaro.work.EMM.EMMProviderFactory;
import com.pelvaro.work.EMM.EMMUtil;
import com.pelvaro.work.UICallbackActivity;
import com.pelvaro.work.activities.ConnectionState;
import com.pelvaro.work.analytics.AnalyticsHelper;
import com.pelvaro.work.authmanager.MDMEnrollActivity;
import com.pelvaro.work.common.MAMHelper;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.common.activities.FTUActivity;
import com.pelvaro.work.common.activities.LauncherActivity;
import com.pelvaro.work.enrollment.AzureEnrollment;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.shareddevice.SharedDevice;
import com.pelvaro.work.xmhl.WorkspaceUtility;
import com.pelvaro.work.xmhl.XmhlApi;
import com.melveren.npcommon.ServicesEnumeration;
import com.tellelin.R;
import com.tellelin.Util;
import com.tellelin.communication.KernelService;
import com.tellelin.communication.Response;
import com.tellelin.gui.MDMSharedPrefUtils;
import com.tellelin.gui.NPNotification;
import com.tellelin.htcmdm.HTCMDMResultsUtil;
import com.tellelin.monitor.Monitor;
import com.tellelin.samsungmdm.Check;
import com.tellelin.samsungmdm.Seams;
import com.tellelin.samsungmdm.Version;
import com.tellelin.samsungmdm.be.BulkEnrollmentUtils;
import com.tellelin.zebramdm.SelectiveWipeProfile;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import static android.os.Build.VERSION.SDK_INT;

/**
 * Every DevicePolicyManager call in this file names the admin as ComponentName(context,
 * AdminFunction.class), so this receiver is the admin component those policies belong to.
 */
@SuppressLint("NewApi")
/**
 * Administration function
 */
public class AdminFunction extends DeviceAdminReceiver {

    /**
     * Millisecond sizes used only by countdownString to split a duration into days, hours and
     * minutes.
     */
    private static final long MS_PER_DAY = 86400000L;
    private static final long MS_PER_HOUR = 3600000L;
    private static final long MS_PER_MINUTE = 60000L;
    public static final String PREFS_BUNDLE_EXTRA = "BundleExtra";
    private static final Logger logger = Logger.getLogger("AdminFunction");

    /**
     * The action is compared with equals before the switch, so a broadcast with no action throws
     * here instead of reaching the base receiver.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        logger.d("Intent action " + action);	
	
		// This cleanup runs before the switch below sends the same action to super.onReceive, so
		// the Seams, SelectiveWipeProfile and workspace sign-out steps finish before onDisabled is
		// called.
		if (action.equals(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED)) {
			logger.i("Device admin is disabled");
			if(Check.haveKnoxAPI(context)){
				logger.d("Api knox true");
				// Seams removal is only tried when the reported API level is 14 or higher; below
				// that the step is only logged.
				if(Version.getKnoxAPILevel(context) >= 14)
				{
					Seams seams = new Seams(context);
					int result = seams.removeSeams();
					logger.d("result remove seams " + result);	
				}else {
					logger.d("Seams not available");			
				}
			}else {
				logger.d("Api knox not available");
			}
			
			if (com.tellelin.zebramdm.Check.haveZebraAPI(context))
			{				
		        // The wipe reports its result through the listener, possibly after onReceive has
		        // returned, so the result is only logged and nothing here waits for it.
		        SelectiveWipeProfile.processSelectiveWipe(new SelectiveWipeProfile.Listener() {
		            @Override
		            public void onResult(final int result) {
		            	logger.d("result remove zebra MDM policy : " + result);		            
		            }
		        });
			}

			
            // Clears the stored token duration before the single sign-out, so the workspace
            // session does not outlive the admin rights.
            if (WorkUtils.isWorkspaceEnabled(context)) {
                XmhlApi.clearAthenaTokenDuration(context);
                WorkspaceUtility workspaceUtility = new WorkspaceUtility();
                workspaceUtility.workspaceSingleSignOut(context);
            }
			
		}
        // Only the DPM error-status action and the two managed-profile actions are handled without
        // calling super, so none of the base receiver callbacks run for them.
        switch (action) {
            case "com.htc.app.admin.dpm.action.DPM_ERROR_STATUS":
                HTCMDMResultsUtil.onResult(context, intent, logger);
                break;
            // Both provisioning broadcasts share one path: a device owner keeps its launcher entry
            // (switching icons in COPE mode), while a profile owner disables its own package on
            // the personal side.
            case DevicePolicyManager.ACTION_MANAGED_PROFILE_PROVISIONED:
            case Intent.ACTION_MANAGED_PROFILE_ADDED:
                if (EMMUtil.isDeviceOwner(context)) {
                    logger.i("Device owner detected. Should not hide DPC");
                    if (EMMUtil.isCopeMode(context)) {
                        logger.i("COPE mode detected. Changing app icon");
                        changeAppIconForCopeMode(context);
                    }
                    AnalyticsHelper.sendCustomEvent("Enrollment", "DeviceOwner");

                } else if (EMMUtil.isAWEnabled(context)) {
                    logger.i("Work profile is provisioned. Hiding the DPC from personal side");
                    // Flags 0 rather than DONT_KILL_APP, so the personal-side process may be
                    // stopped once the package is disabled.
                    context.getPackageManager().setApplicationEnabledSetting(context.getPackageName(), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
                    AnalyticsHelper.sendCustomEvent("Enrollment", "ProfileOwner");
                    AnalyticsHelper.sendCustomEvent("Enrollment", "PersonalDpcHidden");

                } else {
                    logger.i("AFW not enabled. Not proceeding further");
                }
                break;
            // Everything else, including ACTION_DEVICE_ADMIN_DISABLED after the cleanup above,
            // reaches the onEnabled, onDisabled, password and provisioning callbacks through the
            // base class.
            default:
                super.onReceive(context, intent);

        }
    }

    /**
     * Removing a user, such as the work profile in COPE mode, switches the launcher entry back to
     * the default icon.
     */
    @Override
    public void onUserRemoved(Context context, Intent intent, UserHandle userHandle) {
        super.onUserRemoved(context, intent, userHandle);
        logger.i("User is removed. Defaulting app icon");
        resetAppIconForCopeMode(context);
    }

    /**
     * Enables the default launcher activity and disables the COPE one; it does nothing unless the
     * app is device owner, and DONT_KILL_APP keeps the running process alive during the switch.
     */
    private void resetAppIconForCopeMode(Context context) {
        if (EMMUtil.isDeviceOwner(context)) {
            context.getPackageManager().setComponentEnabledSetting(new ComponentName(context.getPackageName(), "com.pelvaro.work.common.activities.LauncherActivityDefault"), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            context.getPackageManager().setComponentEnabledSetting(new ComponentName(context.getPackageName(), "com.pelvaro.work.common.activities.LauncherActivityCope"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        }

    }

    /**
     * Mirror of resetAppIconForCopeMode: only for a device owner, the COPE launcher activity
     * becomes visible and the default one is hidden.
     */
    private void changeAppIconForCopeMode(Context context) {
        if (EMMUtil.isDeviceOwner(context)) {
            context.getPackageManager().setComponentEnabledSetting(new ComponentName(context.getPackageName(), "com.pelvaro.work.common.activities.LauncherActivityDefault"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            context.getPackageManager().setComponentEnabledSetting(new ComponentName(context.getPackageName(), "com.pelvaro.work.common.activities.LauncherActivityCope"), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        }

    }
	
	/**
	 * Per-user variant of the callback; on releases before O it only logs a warning, and both
	 * overloads end in verifyChangedPassword.
	 */
	@Override
    @TargetApi(26)
    public void onPasswordChanged (Context context, Intent intent, UserHandle user) {
        if (!Util.ATLEAST_OREO) {
            logger.w("New onPasswordChanged callback invoked in VERSION.SDK_INT: " + SDK_INT + " instead of O or above!!!");
        }
        verifyChangedPassword(context, intent);
    }

	@Override
	public void onPasswordChanged(Context context, Intent intent) {
        verifyChangedPassword(context, intent);
	}

    /**
     * Acts only when the stored password policy status is 2; any other status makes a password
     * change a no-op here.
     */
    private void verifyChangedPassword(Context context, Intent intent) {
        logger.i("device password changed");
        int passwordPolicy = MDMSharedPrefUtils.getPasswordPolicyStatus(context);
        if( passwordPolicy == 2) {
            // Compliance is rechecked in the background service whichever branch follows.
            AndroidWorkPasswordComplianceIntentService.enqueueWork(context, new Intent(context, AndroidWorkPasswordComplianceIntentService.class));
            // A profile owner whose password is still too weak is sent straight to the system
            // screen to set one, and the status stays at 2, so the next change runs this check
            // again.
            if(EMMUtil.isProfileOwner(context) && !AndroidWorkProvider.getInstance().isDevicePasswordSufficient(context)) {
                logger.i("Installation is profile owner mode but password rules are not met.");
                String passwordLaunchActivityAction = AndroidWorkProvider.getInstance().getPasswordLaunchActivityAction(context);
                logger.i("Requesting passcode to be set with action: " + passwordLaunchActivityAction);
                // An empty action from the provider means there is no screen to open, so nothing
                // is started.
                if(!TextUtils.isEmpty(passwordLaunchActivityAction)) {
                    Intent passwordIntent = new Intent(passwordLaunchActivityAction);
                    passwordIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(passwordIntent);
                }
            }  else {
                logger.i("Attempting to send response to server for passcode policy");
                // Runs on a new thread, off the broadcast's calling thread; the sufficiency check
                // and the inventory Response are built there.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean isDevicePasswordSufficient = EMMProviderFactory.getEMMType(context).isDevicePasswordSufficient(context);
                        // Only with a live connection is a Response for the INVENTORY service
                        // built from DeviceInfo; otherwise a policy refresh is asked for so the
                        // connection can be made again.
                        if (KernelService.connectionState == ConnectionState.STATE_CONNECTED) {
                            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                            DeviceInfo deviceInfo = new DeviceInfo(telephonyManager);
                            Response rs = new Response(KernelService.shtp,
                                    ServicesEnumeration.INVENTORY,
                                    deviceInfo.information(Monitor.getHandle() != null ? Monitor.getHandle().getApplicationContext() : Monitor.getAppContext(), false),
                                    false);
                            // The status goes back to 0 in both connection branches, so the policy
                            // check runs once per status of 2; the analytics value is 0 when the
                            // password is sufficient and 3 when it is not.
                            MDMSharedPrefUtils.setPasswordPolicyStatus(context, 0);
                            AnalyticsHelper.sendCustomEvent("XMLPolicy", "PasswordPolicy", Build.VERSION.CODENAME, isDevicePasswordSufficient ? 0L : 3L);
                            logger.i("device password meets the requirement: " + isDevicePasswordSufficient);

                        } else {
                            logger.d("KernelService is not connected, now refresh policy to connect");
                            TellelinHelper.refreshMDMPolicies(context);
                            MDMSharedPrefUtils.setPasswordPolicyStatus(context, 0);
                        }
                    }
                }).start();
            }
        }

    }

	/**
	 * The returned text is the warning the system shows the user before admin rights are removed.
	 */
	@Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        return context.getString(R.string.text_admin_optional);
    }
    
    @Override
    @TargetApi(26)
    public void onPasswordExpiring (Context context, Intent intent, UserHandle user) {
        logger.w("The device Password will expire soon");
        if (!Util.ATLEAST_OREO) {
            logger.w("New onPasswordExpiring callback invoked in VERSION.SDK_INT: " + SDK_INT + " instead of O or above!!!");
        }
        onPasswordExpiring(context, intent);
    }
    
	/**
	 * Builds the message from the expiration time that the platform keeps for this admin
	 * component.
	 */
	@Override
    public void onPasswordExpiring(Context context, Intent intent) {
        DevicePolicyManager dpm = (DevicePolicyManager) context
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        long expr = dpm.getPasswordExpiration(new ComponentName(context,
                AdminFunction.class));
        // A negative delta means the expiration time has already passed, and the password counts
        // as expired.
        long delta = expr - System.currentTimeMillis();
        boolean expired = delta < 0L;
        String message = context.getString(R.string.expired_password);

        // Example: an expiration 2 days and 3 hours away gives "Password will expire 2d3h0m from
        // now" as a long toast.
        if (!expired) {
            message = "Password will expire "
                    + countdownString(Math.abs(delta))
                    + (expired ? " ago" : " from now");
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }

        // When expired, the set-password screen opens in a new task, since the call comes from a
        // receiver context, and the expired_password string is shown briefly.
        if (expired) {
            Intent dialogIntent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
            dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(dialogIntent);
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each unit is the remainder after the larger one; for 90,061,000 ms: 90,061,000 / 86,400,000
     * = 1 day, 25 hours % 24 = 1, 1501 minutes % 60 = 1, giving "1d1h1m"; seconds are dropped.
     */
    private static String countdownString(long millis) {
        StringBuilder sb = new StringBuilder();
        sb.append(millis / MS_PER_DAY).append('d');
        sb.append((millis / MS_PER_HOUR) % 24).append('h');
        sb.append((millis / MS_PER_MINUTE) % 60).append('m');
        return sb.toString();
    }
    
    /**
     * Order matters: the admin flag is cleared and the disable is reported before the base
     * callback, and the selective wipe is only scheduled when device management is obligatory and
     * the workspace is enabled.
     */
    @Override
    public void onDisabled(Context context, Intent intent) {
        logger.i("onDisabled called");
        WorkUtils.setDeviceAdminEnabled(context, false);
        AnalyticsHelper.sendCustomEvent("Enrollment", "DeviceAdminDisabled", "Disabled");

        TellelinHelper.notifyAdminDisabled(context);
        
        super.onDisabled(context, intent);
        if (WorkUtils.isDeviceManagementObligatory(context)) {
            if (WorkUtils.isWorkspaceEnabled(context)) {
                TellelinHelper.scheduleSelectiveWipeNoResponse(context);
            }
        }
        BulkEnrollmentUtils.unEnrolled(context);
	}

    /**
     * Marks admin as enabled before asking for the policy refresh, so the refresh sees admin
     * rights as granted.
     */
    @Override
    public void onEnabled(Context context, Intent intent) {
        super.onEnabled(context, intent);
        logger.i("Device admin is enabled");
        WorkUtils.setDeviceAdminEnabled(context, true);
        AnalyticsHelper.sendCustomEvent("Enrollment", "DeviceAdminEnabled", "Enabled");

        TellelinHelper.safeRefreshMDMPolicies(context);
    }

    /**
     * All post-provisioning work is passed to PostProvisioningCoroutine along with the
     * provisioning intent.
     */
    @Override
    @TargetApi(21)
    public void onProfileProvisioningComplete(Context context, Intent intent) {
        logger.d("On Profile Provisioning complete called");
        PostProvisioningCoroutine coroutine = new PostProvisioningCoroutine(context);
        coroutine.performPostProvisioningOperations(intent);

    }

    /**
     * Returns the first alias whose package set contains the caller's name from getNameForUid; the
     * order depends on the map returned by getCertSilentAccessApps, and with no match the base
     * class decides.
     */
    @Override
    public String onChoosePrivateKeyAlias(Context context, Intent intent, int uid, Uri uri, String alias) {
        // Pick the certificate alias granted silently to the requesting app
        Map<String, Set<String>> certSilentAccessApps = WorkUtils.getCertSilentAccessApps(context);
        for (String certAlias : certSilentAccessApps.keySet()) {
            Set<String> packages = certSilentAccessApps.get(certAlias);
            // A null package set for an alias is skipped rather than treated as a match.
            if (packages != null && packages.contains(context.getPackageManager().getNameForUid(uid))) {
                return certAlias;
            }
        }
        return super.onChoosePrivateKeyAlias(context, intent, uid, uri, alias);
    }
        /**
         * Controller for the DeviceAdmin UI
         */
    public static class Controller extends UICallbackActivity {
        /**
         * Intent extra read in onCreate; only ADMIN_ENABLE starts anything, while ADMIN_DISABLE,
         * -1 or any other value leaves the activity idle.
         */
        public static final String COMMAND_KEY = "Command";
        public static final int ADMIN_ENABLE = 2;
        public static final int ADMIN_DISABLE = 3;
        static Logger logger = Logger.getLogger("AdminFunction");
        private static final int RESULT_ENABLE = 1;
        /**
         * Static, so the last command survives across Controller instances in the same process.
         */
        private static int command = -1;
        /**
         * Static System.nanoTime value of the last request that carried the silent-activation
         * extra; adminOn uses it to space those requests at least a second apart.
         */
        static long lastSilentActivationTimestamp;
        private ComponentName mDeviceAdmin;
        /*
         * Retreive the Data from the Intent to perform MDM Silent Enrollment
         */
        String user, password, pin, token;
        Map<String, String> map;
        boolean blockCameraValue;
        private Context ctx = null;

        @SuppressWarnings("unchecked")
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            logger.d("onCreate AdminFunction");
            ctx = this;

            // Defaults to -1 when the launching intent has no command extra.
            command = getIntent().getIntExtra(COMMAND_KEY, -1);
            // The optional silentEnrollmentMap supplies credentials and the cameraPolicy flag;
            // when it is absent, user, password, token and pin stay null.
            map = (HashMap<String, String>) getIntent().getSerializableExtra(
                    "silentEnrollmentMap");
            if (map != null) {
                user = map.get("user");
                password = map.get("password");
                token = map.get("token");
                pin = map.get("pin");
            }
            blockCameraValue = getIntent().getBooleanExtra("cameraPolicyValue",
                    false);

            mDeviceAdmin = new ComponentName(this, AdminFunction.class);
            switch (command) {
                case ADMIN_ENABLE:
                    adminOn();
                    break;
            }
        }

        /**
         * Builds the standard add-device-admin request for this component with an explanation
         * string, and adds a silent-activation extra for devices that honor it.
         */
        private void adminOn() {
            logger.d("start adminOn");

			WorkUtils.printInstrumentationPerfData("X1PerfInstruFTU08");
			
            Intent intent = new Intent(
                    DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
                    mDeviceAdmin);
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                    getString(R.string.text_admin_additional));
            long now = System.nanoTime();
            // The extra is added only when more than 1,000,000,000 ns (one second) have passed
            // since it was last added; a second call 0.4 s later gets the plain request.
            if (now - lastSilentActivationTimestamp > 1000000000L) {
                intent.putExtra("amazon.app.extra.SILENT_ACTIVATION", true);
                lastSilentActivationTimestamp = now;
            }
        
            // The result comes back to onActivityResult with request code RESULT_ENABLE (1).
            startActivityForResult(intent, RESULT_ENABLE);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

            // Only RESULT_ENABLE is handled; the result code is ignored and admin state is read
            // directly instead.
            switch (requestCode) {
                case RESULT_ENABLE:
                    Context context = ctx;
                    // A stored "invitation" in the FileConn preferences counts as success here;
                    // without it, an IDP enrollment type takes the IDP branches.
                    boolean success = context.getSharedPreferences("FileConn",
                            Context.MODE_PRIVATE).getString(
                            "invitation", null) != null;

                    boolean enroll = true;

                    // enroll records whether admin is really active now, whatever the user tapped;
                    // it chooses between provisioning and rollback further down.
                    if (!AdminUtil.isAdminActive(ctx, logger)) {
                        enroll = false;
						
                        logger.i("User canceled Device admin.");
                        AnalyticsHelper.sendCustomEvent("Enrollment", "DeviceAdminDisabled", "Cancelled");

                        if (!success && WorkUtils.getEnrollmentType(this) != null && WorkUtils.isEnrollmentTypeIdp(this)) {
                            // Decline device admin for IDP case we will wipe
                            logger.d("we should return for IDP and perform a wipe.");
                            // finish() does not return, so after these two branches the camera
                            // step and the rollback below still run.
                            finish();
                        } else if (WorkUtils.isWorkspaceEnabled(ctx)) {
                            // User cancelled device administration rights and enabled
                            // "Mobile Application Aggregation" mode
                            logger.i("In mobile app aggregation mode, user cancellation will abort enrollment.");
                            finish();
                        } else if (!WorkUtils.isDeviceManagementObligatory(ctx) &&
                                !TextUtils.isEmpty(WorkUtils.getAppCURL(ctx)) &&
                                SharedDevice.getStatus(ctx) == 0) {
                            // For optional management with an app URL on a non-shared device, the
                            // user can carry on without admin: a MAM account is added if none
                            // exists for the URL, and this is the only cancel path that returns
                            // before the rollback.
                            if (!MAMHelper.isMAMAccountPresentWithAddress(ctx, WorkUtils.getAppCURL(ctx))) {
                                logger.d("adding MAM account.");
                                Intent mamAccountAddIntent = MAMHelper.getMAMAccountAddIntent(
                                        ctx,
                                        WorkUtils.getAppCURL(ctx),
                                        user,
                                        password);
                                // The device is marked as not MDM-enrolled before the account
                                // screen opens, so the rest of the app treats it as MAM only.
                                WorkUtils.setMDMEnrolled(ctx, false);
                                ctx.startActivity(mamAccountAddIntent);
                            }
                            finish();
                            logger.d("Returning from here...");
                            return;
                        }

                    } else {
                        // setServerType runs before enrollment continues, so MDMEnrollActivity and
                        // provisioning see the updated server mode.
                        logger.i("User accepted Device admin.");
                        setServerType(this);
                        // IDP enrollments only report analytics; every other accepted case opens
                        // MDMEnrollActivity with enroll set to true.
                        if (!success && WorkUtils.getEnrollmentType(this) != null && WorkUtils.isEnrollmentTypeIdp(this)) {
                            // User enrolled through IDP
                            AnalyticsHelper.sendCustomEvent("Enrollment", "EnrolledThroughIDP", AzureEnrollment.getIDPType(this));
                            AnalyticsHelper.sendCustomEvent("Enrollment", "IDP_SSO_Enabled", AzureEnrollment.isSSOEnabled(this) ? "YES" : "NO");
                            AnalyticsHelper.sendCustomEvent("Enrollment", "IDPAuthentication", "success");
                        } else {
                            Intent intent = new Intent(this, MDMEnrollActivity.class);
                            intent.putExtra("enroll", true);
                            startActivity(intent);
                        }
                        finish();
                    }

					// Enforce camera restriction, if selected by the user
                    if (map != null) {
                        // Applied whether or not admin was accepted, whenever the map carries
                        // "cameraPolicy"; the CAMERA_POLICY_ID notification is cancelled first.
                        if (map.containsKey("cameraPolicy")) {
                            // The CAMERA_POLICY_ID notification is cleared, then the camera is
                            // blocked or allowed as cameraPolicyValue says (false by default).
                            logger.i("enforce Camera restriction");
                            NPNotification.cancelNotification(this,
                                    NPNotification.CAMERA_POLICY_ID);
                            DevicePolicyManager devAdmin = (DevicePolicyManager) KernelService
                                    .getContext().getSystemService(
                                            Context.DEVICE_POLICY_SERVICE);
                            ComponentName compName = new ComponentName(ctx,
                                    AdminFunction.class);
                            devAdmin.setCameraDisabled(compName, blockCameraValue);
                        }
                    }

                    if (enroll) {
                        logger.i("MDM enrollment is complete");

                        Bundle silentEnrollmentBundle = new Bundle();
                        silentEnrollmentBundle.putSerializable("silentEnrollmentMap", (Serializable) map);
                        // The map may be null when the activity was opened without silent
                        // enrollment data; the provider gets it both directly and wrapped in the
                        // bundle.
                        EMMProviderFactory.getEMMType(this).provision(this, map, silentEnrollmentBundle);
                    } else {
                        // A refused admin request that carried a camera policy only returns to the
                        // launcher, with the task cleared, and wipes nothing.
                        if (map != null && map.containsKey("cameraPolicy")) {
                            logger.i("User has not accepted Camera restriction");
                            Intent intentLauch = new Intent(this,LauncherActivity.class);
                            intentLauch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intentLauch);
                        } else {
                            // Any other refusal wipes the enrollment through the provider and
                            // restarts first-time setup in a fresh task.
                            EMMProviderFactory.getEMMType(this).selectiveWipe(KernelService.shtp, this, true);
                            logger.i("Performed Selective wipe : User cancelled device admin rights");
                            Intent intentFTU = new Intent(this, FTUActivity.class);
                            intentFTU.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intentFTU);
                        }
                    }
                    break;
            }
        }

        /**
         * Switches the server mode to "ENT" when a MAM account already exists for the app URL on a
         * non-shared device, or when the mode is currently "MAM"; otherwise the mode is left as it
         * is.
         */
        private void setServerType(Context context) {
            String appCURL = WorkUtils.getAppCURL(context);
            if ((!TextUtils.isEmpty(appCURL) && SharedDevice.getStatus(context) == 0 &&
                    MAMHelper.isMAMAccountPresentWithAddress(context, appCURL)) || "MAM".equals(WorkUtils.getServerMode(context))) {
                WorkUtils.setServerMode(context, "ENT");
            }
        }
    }

}
