/*
 * Implements EMMProvider for devices managed through the Android device-admin API, and callers
 * reach it through one eagerly created instance returned by getInstance. provision and
 * getProvisionIntent choose between three outcomes: request admin rights, refuse enrollment on a
 * device-owner device, or continue to IntermediateActivity. selectiveWipe runs a long teardown on
 * the calling thread, covering app configs, MAM data, managed apps, certificates, vendor policies,
 * vaults and preferences. It then hands the server acknowledgement and device-admin removal to a
 * background thread in sendResponseAndWipeMDM, which lowers the shared
 * isSelectiveWipeBeingPerformed flag when it finishes. lock and setPassword turn server commands
 * into DevicePolicyManager calls, and extra password rules go through the Samsung Password helpers
 * when that API is present.
 */
package com.pelvaro.work.EMM;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.pelvaro.sdk.ssl.androidnative.CitrixSSLSocketFactory;
import com.pelvaro.work.analytics.AnalyticsHelper;
import com.pelvaro.work.analytics.AnalyticsUtil;
import com.pelvaro.work.appconfiguration.AppProvider;
import com.pelvaro.work.appconfiguration.AppUtils;
import com.pelvaro.work.appconfiguration.IAppConfig;
import com.pelvaro.work.common.MAMHelper;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.common.discover.multimode.MultiModeFactory;
import com.pelvaro.work.common.discover.multimode.utils.MultiModeUtils;
import com.pelvaro.work.common.discover.multimode.utils.ProvisionInfo;
import com.pelvaro.work.customviews.CustomDialog;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.devicemanagement.DeviceManagementUtility;
import com.pelvaro.work.deliveryservices.devicemanagement.ProfileNotManagedException;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enrollment.Enrollment;
import com.pelvaro.work.enrollment.EnrollmentFactory;
import com.pelvaro.work.featureflag.FeatureFlagController;
import com.pelvaro.work.job.DeviceCheckinJob;
import com.pelvaro.work.location.geofence.LocationJob;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.security.GenericSecretVault;
import com.pelvaro.work.security.SecretVaultUtil;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.melveren.npcommon.ServicesEnumeration;
import com.tellelin.R;
import com.tellelin.Util;
import com.tellelin.amazonmdm.Apps;
import com.tellelin.amazonmdm.Restriction;
import com.tellelin.amazonmdm.Vpn;
import com.tellelin.certificate.Cert;
import com.tellelin.certificate.CertificateInventory;
import com.tellelin.communication.KernelService;
import com.tellelin.communication.Response;
import com.tellelin.communication.SHTP;
import com.tellelin.configuration.AdminFunction;
import com.tellelin.configuration.AdminUtil;
import com.tellelin.configuration.ConfigCitrixVpnApp;
import com.tellelin.configuration.PackageDesinstallation;
import com.tellelin.configuration.Shortcut;
import com.tellelin.configuration.TouchDownActivate;
import com.tellelin.configuration.VpnProfileParams;
import com.tellelin.configuration.VpnUtil;
import com.tellelin.enroll.EnrollClient;
import com.tellelin.google.fcm.FCM;
import com.tellelin.gui.NPNotification;
import com.tellelin.htcmdm.HtcMdmExecutorLoader;
import com.tellelin.htcmdm.IZpHtcMdmExecutor;
import com.tellelin.htcmdm.HtcMdmApiCheck;
import com.tellelin.manager.ConfigWifiXml;
import com.tellelin.monitor.Monitor;
import com.tellelin.monitor.MonitorConfParse;
import com.tellelin.samsungmdm.Container;
import com.tellelin.samsungmdm.Kiosk;
import com.tellelin.samsungmdm.Knox2Restriction;
import com.tellelin.samsungmdm.KnoxFirewall;
import com.tellelin.samsungmdm.KnoxLicense;
import com.tellelin.samsungmdm.OsUpdate;
import com.tellelin.samsungmdm.Password;
import com.tellelin.samsungmdm.Security;
import com.tellelin.samsungmdm.Version;
import com.tellelin.sonymdm.ExchangeActiveSync;
import com.tellelin.zebramdm.Check;
import com.tellelin.zebramdm.SelectiveWipeProfile;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Device Admin API calls are made through DefaultProvider.
 */
public class DefaultProvider implements EMMProvider
{
    /**
     * Compared with the status that setStorageEncryption returns in setPassword; either value
     * makes setPassword report 1. The starting value -1, used when encryption is never requested,
     * matches neither.
     */
    private static final int ENCRYPTION_STATUS_UNSUPPORTED = 0;
    private static final int ENCRYPTION_STATUS_INACTIVE = 1;

    private static final int PASSWORD_QUALITY_BIOMETRIC_WEAK = 0x8000;
    private static final int PASSWORD_QUALITY_COMPLEX = 0x60000;
    private static final Logger logger = Logger.getLogger(DefaultProvider.class);
    /**
     * Same action string as the platform's encryption-settings screen; setPassword opens it after
     * enabling storage encryption.
     */
    private static final String ACTION_START_ENCRYPTION = "android.app.action.START_ENCRYPTION";
    /**
     * Created when the class loads, so getInstance never returns null and every caller shares the
     * same wipe flag.
     */
    private static DefaultProvider instance = new DefaultProvider();

    /**
     * Set true at the start of selectiveWipe and set back to false only by the background thread
     * started in sendResponseAndWipeMDM. It is volatile because that thread writes it while other
     * threads read it through isSelectiveWipeBeingPerformed.
     */
    private volatile boolean isSelectiveWipeBeingPerformed = false;

    public static DefaultProvider getInstance()
    {
        return instance;
    }

    /**
     * Provision the App for Device Admin, asking the user for device admin
     * privileges when they are not yet granted.
     */
    @Override
    public void provision(Activity activity, ProvisionInfo provisionInfo)
    {
        logger.d("provision() called with: provisionInfo mode = [" + provisionInfo.getMode() + "]");
        MultiModeUtils multiModeUtils = MultiModeFactory.getMultiModeUtils();
        boolean isAdminActive = AdminUtil.isAdminActive(activity, logger);
        boolean isDeviceOwner = EMMUtil.isDeviceOwner(activity);
        // ProvisionInfo carries the newer mode name. It is mapped to the legacy server-mode string
        // because getProvisionIntent compares the mode against "MAM".
        String toOlderMode = multiModeUtils.toOlderLegacyMode(provisionInfo.getMode());
        // A null intent means getProvisionIntent has already shown a blocking dialog, so nothing
        // is started here.
        Intent intent = getProvisionIntent(activity, provisionInfo.getEnrollmentMap(), isAdminActive, toOlderMode, isDeviceOwner);
        if(intent!=null)
        {
            logger.i("provision: Starting Device Admin provisioning.");
            activity.startActivity(intent);
        }
    }

    @Override
    public void provision(Activity activity, final Map<String, String> silentEnrollmentMap, Bundle bundle)
    {
        // Unlike the ProvisionInfo overload, the server mode comes from WorkUtils.getServerMode,
        // and the admin and device-owner checks are made inline.
        Intent provisionIntent = getProvisionIntent(activity, silentEnrollmentMap,
            AdminUtil.isAdminActive(activity, logger), WorkUtils.getServerMode(activity),
            EMMUtil.isDeviceOwner(activity));
        if(provisionIntent!=null)
            activity.startActivity(provisionIntent);
    }
    
    /**
     * Returns one of three results. When admin rights are missing outside MAM mode, it returns an
     * AdminFunction.Controller intent. When the device is a device owner, it shows a
     * non-cancelable dialog and returns null. Otherwise it returns an IntermediateActivity intent.
     * Example: isAdminActive false with any mode other than "MAM" gives the Controller intent;
     * isAdminActive true and isDeviceOwner false gives IntermediateActivity. Both Boolean flags
     * are unboxed, so neither may be null.
     */
    public Intent getProvisionIntent(Context activity, final Map<String, String> silentEnrollmentMap,
            final Boolean isAdminActive, String serverMode, Boolean isDeviceOwner)
    {
        logger.d("getProvisionIntent() called with: isAdminActive = [" + isAdminActive
                + "], serverMode = [" + serverMode + "], isDeviceOwner = [" + isDeviceOwner + "]");
        // "MAM".equals is used so that a null serverMode counts as not MAM and still leads to the
        // admin request.
        if(!isAdminActive && !"MAM".equals(serverMode))
        {
            // admin not active and not in MAM mode: request device admin privileges
            logger.i("Requesting device admin privileges");
            Intent intent = new Intent(activity, AdminFunction.Controller.class);
            intent.putExtra("Command", 2);
            // The map is cast to HashMap so putExtra can store it as a Serializable. Passing any
            // other Map implementation here throws ClassCastException, while null passes through.
            intent.putExtra("silentEnrollmentMap", (HashMap<String, String>) silentEnrollmentMap);
            // NEW_TASK lets a non-activity Context start the activity, and CLEAR_TASK drops
            // whatever activities were already in that task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            return intent;
        }
        else
        {
            // Reached only when admin is already active or the mode is MAM. A device-owner device
            // at this point is sent back to re-enrollment instead of continuing.
            if(isDeviceOwner)
            {
                logger.i("Device is provisioned for Device Owner but the server did not have AW for " +
                        "this user. Asking the user to try again");
                // The dialog's only button restarts enrollment through
                // EnrollClient.startReEnrollment. Cancelling is disabled below, so that button is
                // the only way out.
                CustomDialog dialog = new CustomDialog(activity,
                        activity.getString(R.string.cantEnroll),
                        activity.getString(R.string.deviceIncompatibleWithAfw),
                        activity.getString(R.string.strClose),
                        null, null, -1,
                        CustomDialog.CUSTOM_DIALOG_LAYOUT_OPTION.DEFAULT_LAYOUT,
                        new CustomDialog.CustomDialogListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                logger.d("Going back to FTU");
                                EnrollClient.startReEnrollment(activity);
                            }

                            @Override
                            public void onDialogCanceled()
                            {
                                // no-op
                            }
                        }, false);
                dialog.setCancelable(false);
                dialog.show();
                // Returning null tells both provision overloads not to start an activity.
                return null;
            }
            else
            {
                WorkUtils.printInstrumentationPerfData("X1PerfInstruFTU09");
                // Admin rights are already in place, or not needed in MAM mode, and the device is
                // not a device owner. Enrollment therefore continues in IntermediateActivity with
                // the same map.
                Intent intent = new Intent(activity, IntermediateActivity.class);
                intent.putExtra("silentEnrollmentMap", (HashMap<String, String>) silentEnrollmentMap);
                return intent;
            }
        }
    }

    @Override
    public void selectiveWipe(SHTP shtpSecurity, Context context,
        boolean wipeCommandFromDevice)
    {
        // Passes showFtu as true. The full overload still starts re-enrollment only when
        // wipeCommandFromDevice is true.
        selectiveWipe(shtpSecurity, context, wipeCommandFromDevice, true);
    }

    /**
     * Runs on the background thread at the end of a selective wipe. wifiConfigSet holds the SSIDs
     * saved in the FileConn preferences and is used only below Android 6.0; on newer versions
     * every configured network is tried.
     */
    private void deleteWifiConfig(Context appcontext, Set<String> wifiConfigSet)
    {
        WifiManager wifiManager = (WifiManager) appcontext.getApplicationContext().
                getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        // getConfiguredNetworks can return null, in which case nothing is removed.
        if (configuredNetworks == null) {
            logger.i("No configured wifi networks to delete");
            return;
        }
        // From Android 6.0 the platform lets an app remove only the networks it created, so trying
        // every network removes just this app's profiles. Older versions allow removing any
        // network, so the saved SSID list limits the targets.
        if(Util.ATLEAST_MARSHMALLOW)
        {
            logger.d("Version >= M, can loop through all wifi and delete the ones created by us");
                iterateWifiAndDeleteMandAbove(configuredNetworks, wifiManager);
        }
        else
        {
            logger.d("Version <M, look up in sharedpref and delete");
            // An empty set means no SSIDs were saved, so nothing is removed on older versions.
            if (!wifiConfigSet.isEmpty()){
                logger.d("some wifi profile saved by SH");
                // The preference set is copied into a list before iterating, so the set returned
                // by SharedPreferences is not touched.
                List<String> list = new ArrayList<>(wifiConfigSet);
                wifiIterateAndDelete(configuredNetworks, wifiManager, list);
            }
            else
                logger.d("No wifi policy created by us or upgrade scenario");
        }
    }

    /**
     * Calls removeNetwork on every entry and logs each outcome. The return value is the outcome
     * for the last network in the list only, and false for an empty list.
     */
    public boolean iterateWifiAndDeleteMandAbove(List<WifiConfiguration> configuredNetworks, WifiManager wifiManager)
    {
        boolean disableWifi = false;
        for (WifiConfiguration configuredNetwork : configuredNetworks) {
            logger.d("Trying to delete wifi profile SSID = " + configuredNetwork.SSID);
            // From Android 8.0, removals persist on their own and saveConfiguration is deprecated,
            // so only removeNetwork is called. Earlier versions also call saveConfiguration to
            // keep the removal.
            if(Util.ATLEAST_OREO)
            {
                disableWifi = wifiManager.removeNetwork(configuredNetwork.networkId);
            }
            else
                disableWifi = wifiManager.removeNetwork(configuredNetwork.networkId)
                        && wifiManager.saveConfiguration();
            logger.d("Result for delete wifi profile" + disableWifi);
            if (disableWifi) {
                logger.i("Wifi profile successfully deleted SSID = " + configuredNetwork.SSID);
            } else {
                logger.d("Not able to delete wifi policy SSID = " + configuredNetwork.SSID);
            }
        }
        return disableWifi;
    }

    /**
     * Removes each configured network whose SSID matches a saved name, comparing against the
     * quoted form that WifiConfiguration uses for text SSIDs. Example: a saved Office matches a
     * configured SSID of "Office" with the quotes. The return value is the result of the last
     * removal attempted, or false when nothing matched.
     */
    private boolean wifiIterateAndDelete(List<WifiConfiguration> configuredNetworks, WifiManager wifiManager, List<String> wifiConfigSet)
    {
        boolean disableWifi = false;
        for (WifiConfiguration configuredNetwork : configuredNetworks)
        {
            for (String wifiSsid : wifiConfigSet)
            {
                if (configuredNetwork.SSID.equals("\"" + wifiSsid + "\""))
                {
                    Logger.d("Trying to delete wifi profile SSID :", wifiSsid);
                    // The && short-circuits, so saveConfiguration runs only when removeNetwork
                    // succeeded.
                    disableWifi = wifiManager.removeNetwork(configuredNetwork.networkId)
                            && wifiManager.saveConfiguration();
                    logger.d("Result for delete wifi profile" + disableWifi);
                    if (disableWifi)
                        logger.i("Wifi profile successfully deleted SSID = " + configuredNetwork.SSID);
                    else
                        logger.d("Not able to delete wifi policy SSID = " + configuredNetwork.SSID);
                }
            }
        }
        return disableWifi;
    }

    /**
     * Selectively wipe all data from the device.
     *
     * @param shtpSecurity has the connection to the server
     * @param fromDevice   says if this is requested on the device rather than by the server
     */
    @Override
    public void selectiveWipe(final SHTP shtpSecurity, final Context context,
        final boolean fromDevice, boolean showFtu)
    {
        // touchdownkey is read before any cleanup because the FileConn preferences may be cleared
        // at the end of this method. UNKNOWN is the default when the key was never written.
        SharedPreferences fileConnPrefs = context.getSharedPreferences("FileConn", Context.MODE_PRIVATE);
        String touchDown = fileConnPrefs.getString("touchdownkey", "UNKNOWN");
        // Raised before any work so other components can see that a wipe is in progress. This
        // method never lowers it; only the background thread started in sendResponseAndWipeMDM
        // does.
        isSelectiveWipeBeingPerformed = true;
        logger.i("Doing Selective Wipe");
        AnalyticsHelper.sendCustomEvent("SecurityPolicy", "StartSelectiveWipe");
        logger.i("Selective Wipe issue by server ? " + !fromDevice);

        // WipeApps
        wipeConfiguredApps(context, "selectiveWipe");

        logger.i("checking for MAM account ");
        // Only the MAM account deletion sets this flag. It later decides between the success and
        // failure acknowledgement and whether logs are cleared.
        boolean isMAMWipeSuccessful;
        // MAM account
        if (MAMHelper.isAnyMAMAccountConfigured(context))
        {
            // Managed MAM apps are wiped before the account is deleted. wipeMAMApps handles its
            // own errors, so only deleteMAMAccount can make the flag false.
            wipeMAMApps(context);
            isMAMWipeSuccessful = deleteMAMAccount(context);
        }
        else
        {
            logger.d("No MAM account found. Setting isMAMWipeSuccessful to true");
            // With no MAM account there is nothing here that can fail, so the wipe is treated as
            // successful and the analytics settings are cleaned instead.
            isMAMWipeSuccessful = true;
            // Clean up analytics settings
            AnalyticsUtil.cleanAnalyticsSettings(context);
        }

        // The server enrollment is fetched before managed apps are removed, and it is used for
        // logout afterwards.
        Enrollment serverEnrollment = EnrollmentFactory.getServerEnrollment(context);

        // When Check.haveZebraAPI reports that vendor API, its profile wipe runs through a
        // listener that only logs the result. Otherwise managed apps are uninstalled inline, which
        // holds this thread until the uninstall queue is empty.
        if (Check.haveZebraAPI(context))
        {
            SelectiveWipeProfile.processSelectiveWipe(new SelectiveWipeProfile.Listener() {
                @Override
                public void onResult(int result) {
                    logger.d("result remove zebra MDM policy : " + result);
                }
            });
        }
        else
        {
            uninstallManagedApps(context);
        }

        WorkUtils.clearMAMSettings(context);

        // The result of logout is only logged; the wipe continues either way.
        boolean logoutSucceeded = serverEnrollment.logout(context);

        logger.d("Did logout succeeded ? " + logoutSucceeded);

        Cert.deleteCerts(context);

        ConfigWifiXml.setWifiHashList(null);

        if (isMAMWipeSuccessful)
        {

            logger.d("Successfully wiped MAM account");
        }
        else
        {
            logger.d("MAM wipe not successful");
        }

        // clean the monitor data
        wipeMonitorData(context);

        // Clear AppStore stuff
        deleteEnterpriseAppStoreStuff(context);

        // set mdm connection boolean false
        WorkUtils.setMDMConnectionOK(context, false);

        wipeShortcuts(context);

        // removing vpn profile config policy/ clear
        checkAndClearVpnConfig(context);

        // Samsung MDM ?
        checkAndWipeSamsungStuff(context);

        // HTC MDM?
        checkAndWipeHTCStuff(context);

        //Amazon MDM?
        checkAndWipeAmazonStuff(context);

        //Sony MDM ?
        checkAndWipeSonyStuff(context);

        // Delete certificates
        wipeCertificates(context);

        // The touchdown wipe can poll for about ten seconds, so it runs on its own thread and the
        // remaining steps do not wait for it.
        if ("RECEIVED".equalsIgnoreCase(touchDown))
        {
            (new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    wipeTouchDown(context);
                }
            })).start();
        }
        else
        {
            logger.i("Touch down policy is not enabled so skipping touch down wipe ");
        }
        // Read before the FileConn preferences can be cleared below, then handed to the background
        // thread, which needs the SSID list for Wi-Fi cleanup below Android 6.0. The empty default
        // means no SSIDs were saved.
        Set<String> wifiConfigSet = fileConnPrefs.getStringSet("wificonfig", new HashSet<String>());

        // When the MAM wipe succeeded and the server connection is up, this call blocks for the
        // acknowledgement delay: 5.1 s on Android 7.0 and above, 1 s before. It then starts the
        // thread that removes device admin, and the steps after this call run alongside that
        // thread.
        sendResponseAndWipeMDM(shtpSecurity, isMAMWipeSuccessful, fromDevice, wifiConfigSet);

        FCM.unregister(context);
        WorkUtils.setFtuComplete(context.getApplicationContext(), false);
        WorkUtils.setMultiModeEnrolled(context.getApplicationContext(), false);
        //clear all secret vaults
        wipeSecretVaults(context);
        // delete zdm settings
        TellelinHelper.clearZDMSettings(context);

        // Clear citrix trust manager and key stores
        clearKeyAndTrustManagers();

        // These are the same FileConn preferences read at the start; they are fetched again here
        // to write or clear the wipe marker.
        SharedPreferences sharedPref = context.getSharedPreferences("FileConn", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        // A device-initiated wipe clears all FileConn preferences, but only if an earlier
        // server-initiated wipe left the selectiveWipe marker. A server-initiated wipe sets that
        // marker instead. Example: a server wipe writes true, and a later device wipe sees it and
        // clears the whole file, marker included.
        if (fromDevice)
        {
            if(sharedPref.getBoolean("selectiveWipe", false))
            {
                editor.clear().apply();
            }
            if ((showFtu))
            {
                logger.i("Showing FTU screen");
                // Only device-initiated wipes with showFtu true return to enrollment;
                // server-initiated wipes never start it here.
                EnrollClient.startReEnrollment(context);
            }
        }
        else
        {
            if (isMAMWipeSuccessful)
            {
                // Logs are cleared only after a successful server-initiated wipe and are kept on
                // failure.
                Logger.clearLogs(context);
                logger.i("Selective wipe successful");
            }
            else
            {
                logger.e("Wipe failed");
            }
            editor.putBoolean("selectiveWipe", true);
            // commit writes synchronously, so the marker is stored before this method returns.
            editor.commit();
        }

        FeatureFlagController.clearFeatureFlagSettings();

        // The reported result reflects only the MAM account deletion, not logout, uninstall or the
        // vendor steps.
        logger.i("Selective Wipe successful ? " + isMAMWipeSuccessful);
    }

    /**
     * Returns true from the start of selectiveWipe until the background admin-removal thread
     * finishes. That period includes any acknowledgement delay.
     */
    public boolean isSelectiveWipeBeingPerformed()
    {
        return isSelectiveWipeBeingPerformed;
    }

    /**
     * This will send the response to server and wipes the mdm ,cleanup the rest of files
     */
    private void sendResponseAndWipeMDM(final SHTP shtpSecurity, boolean isMAMWipeSuccessful,
        final boolean fromDevice, final Set<String> ssidListFromSharedPref)
    {
        // When the MAM wipe failed, nothing is sent to the server; only the failure analytics
        // event is recorded.
        if (isMAMWipeSuccessful)
        {
            // From device ?
            if (fromDevice)
            {
                // we are connected with server ?
                if (TellelinHelper.isSHTPConnected())
                {
                    logger.i("Sending a response to server indicating successful un-enrollment");
                    // Response type 19 acknowledges a device-initiated unenrollment. sendResponse
                    // closes the connection once its delay has passed.
                    sendResponse(19, 0, shtpSecurity);
                    AnalyticsHelper.sendCustomEvent("SecurityPolicy", "SelectiveWipeSucceed");
                }
                else
                {
                    logger.w("Disconnected. Not sending unenroll ack.");
                }
            }
            else
            {
                if (TellelinHelper.isSHTPConnected())
                {
                    logger.i("Sending a response to server indicate successful corp wipe");
                    // Type 6 acknowledges a wipe ordered by the server; the same connection check
                    // and delay apply.
                    sendResponse(6, 0, shtpSecurity);
                    AnalyticsHelper.sendCustomEvent("SecurityPolicy", "SelectiveWipeSucceed");
                }
                else
                {
                    logger.w("Disconnected. Not sending selective wipe ack.");
                }
            }
        }
        else
        {
            AnalyticsHelper.sendCustomEvent("SecurityPolicy", "SelectiveWipeFailed");
        }

        // Starts only after sendResponse has slept and disconnected, so removing device admin and
        // stopping the kernel service come after the delay given to the response.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                wipeMDM(Monitor.getAppContext());
                // Kernel service stopped and server connection is lost
                logger.d("Stopping Kernel Service as after sending response to server during Selective wipe");
                TellelinHelper.stopKernelService(Monitor.getAppContext());
                cancelAllJobs();
                // The flag drops before Wi-Fi cleanup, so isSelectiveWipeBeingPerformed can return
                // false while networks are still being removed.
                isSelectiveWipeBeingPerformed = false;
                deleteWifiConfig(Monitor.getAppContext(), ssidListFromSharedPref);
            }
        }).start();
    }

    /**
     * Asks each configured app type, resolved from the stored app intents, to wipe its own
     * configuration, passing message through. Intents with no matching IAppConfig are skipped.
     */
    private void wipeConfiguredApps(Context context, String message)
    {
        logger.i("wiping configured apps");
        for(String appIntent : AppUtils.getAllAppIntents(context))
        {
            IAppConfig appConfig = AppProvider.getAppTypeFromIntent(appIntent);
            if(appConfig!=null)
            {
                logger.i("Wiping configuration for: "+appIntent);
                appConfig.wipeAppConfiguration(context, message);
            }
        }
    }

    /**
     * Sends the response on a new thread, then sleeps on the calling thread and disconnects. The
     * thread is never joined, so the sleep is the only thing that gives the send a head start
     * before the disconnect.
     */
    private void sendResponse(final int type, final int status, final SHTP shtpSecurity)
    {
        (new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // The Response object is created for its side effect and not kept; the log line
                // after it treats creating the object as sending it.
                new Response(shtpSecurity, ServicesEnumeration.SECURITY, status, type, false,
                    null);
                logger.d("Server response sent. type = " + type + " status = " + status);
            }
        })).start();
        if(Util.ATLEAST_NOUGAT)
            SHTP.Sleep(5100);
        else
            SHTP.Sleep(1000);
        // The disconnect runs on the calling thread right after the sleep, whether or not the
        // sender thread has finished.
        shtpSecurity.disconnect();
    }

    private void clearKeyAndTrustManagers()
    {
        logger.i("Clearing key and trust managers");
        // Runs after sendResponseAndWipeMDM has returned, so any acknowledgement has already had
        // its delay before both managers are cleared.
        CitrixSSLSocketFactory.getSocketFactory().clearKeyManagers();
        CitrixSSLSocketFactory.getSocketFactory().clearTrustManagers();
    }

    private void wipeSecretVaults(Context context)
    {
        logger.i("Attempting to wipe secret vaults");
        try
        {
            // Exceptions are logged rather than rethrown, so a vault failure does not stop the
            // remaining wipe steps.
            SecretVaultUtil.wipeSecretVaults(context);
            logger.i("Successfully wiped secret vaults");
        }
        catch (Exception e)
        {
            logger.e("failed to wipe secret vaults", e);
        }
    }

    /**
     * Removes this app as device admin, then deletes the stored username from GenericSecretVault.
     * It is called only from the background thread after the acknowledgement, so the earlier wipe
     * steps that use AdminFunction still run with admin rights.
     */
    private void wipeMDM(Context context)
    {
        logger.i("Attempting to wipe MDM");
        DevicePolicyManager mgr = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName mAdminName = new ComponentName(context, AdminFunction.class);
        logger.d("MAM wipe was successful. Removing Device admin");
        // The platform removes the admin asynchronously, so it may still be listed as active for a
        // short time after this returns.
        mgr.removeActiveAdmin(mAdminName);
        Boolean isSuccessful = GenericSecretVault.deleteItem(context, "username");
        logger.i("Delete username before starting re-enrollment returned value: " +
                isSuccessful);
    }

    /**
     * Starts the corp-wipe action through TouchDownActivate and waits for
     * KernelService.touchdownWipedone. It checks every 500 ms for at most 20 rounds, so it gives
     * up after about 10 s. A null package name skips the wipe entirely.
     */
    private void wipeTouchDown(Context context)
    {
        boolean tdOnDevice = TouchDownActivate.getTDPackageName(context) != null;
        if (tdOnDevice)
        {
            logger.i("Attempting to wipe touchdown");
            // Cleared before the request so that a true value left from an earlier run is not
            // taken as this run's completion.
            KernelService.touchdownWipedone = false;
            KernelService.cptXmlAndActionTDStillCurrent++;
            /*TouchDown exists so we need to activate
             * it with Corpwipe action*/
            new TouchDownActivate(context,
                    TouchDownActivate.CORP_WIPE);

            for (int i = 0; i < 20; i++)
            {
                SHTP.Sleep(500);
                if (KernelService.touchdownWipedone == true)
                    break;
            }
            // Reset after the wait whether the flag was seen or the wait timed out.
            KernelService.touchdownWipedone = false;
            logger.i("Successfully wiped touchdown");
        }
        else
        {
            logger.i("No touchdown found");
        }
    }

    private void wipeCertificates(Context context)
    {
        logger.i("Attempting to wipe certificates");
        try
        {
            // Any exception is logged at warning level so the wipe continues with the next step.
            CertificateInventory.clear(context, null);
            logger.i("Successfully wiped certificates");
        }
        catch (Exception e)
        { logger.w("", e); }
    }

    private void wipeShortcuts(Context context)
    {
        logger.i("Attempting to delete shortcuts");
        try
        {
            Shortcut.selectiveWipe(context);
            logger.i("Successfully deleted shortcuts");
        }
        catch (Exception e)
        { logger.w("", e); }
    }

    private void wipeMonitorData(Context context)
    {
        logger.i("Attempting to delete Monitor data");
        try
        {
            // The stored monitor preferences are cleared before the live Monitor handle is reset.
            // An exception in either step skips the success log but not the rest of the wipe.
            MonitorConfParse.clearAppMonPrefData(context);
            Monitor.getHandle().reset();
            logger.i("Successfully deleted monitor data");
        }
        catch (Exception e)
        {
            logger.e("Exception occurred in clearing monitor data");
            logger.w("", e);
        }
    }

    /**
     * Deletes the icone folder and apkPullList.xml next to the app's files directory, that is,
     * directly under its data directory. Only direct children are deleted before the folder
     * itself, so a folder that still holds subfolders stays. File.delete reports failure by
     * returning false rather than throwing, so the result is true unless an exception occurs.
     */
    private boolean deleteEnterpriseAppStoreStuff(Context context)
    {
        logger.i("Attempting to delete enterprise appstore data");
        boolean isSuccessful = false;
        try
        {
            //remove all files in "icone" folder
            File iconfile = new File(context.getFilesDir().getParent() + "/" + "icone");
            File[] content = iconfile.listFiles();

            // listFiles returns null when the folder is missing or is not a directory, and the
            // null check in the loop condition then skips the loop.
            for (int i = 0; content != null && i < content.length; i++)
                content[i].delete();

            iconfile.delete();

            //Remove parsed xml file
            new File(context.getFilesDir().getParent() + "/" + "apkPullList.xml").delete();
            isSuccessful = true;
            logger.i("Successfully deleted enterprise appstore data");
        }
        catch (Exception e)
        {
            logger.e("Exception occurred in clearing enterprise app store stuff");
            logger.w("", e);
        }
        return isSuccessful;
    }

    /**
     * Returns false only when deleteAnyMAMAccountConfigured throws. selectiveWipe uses that value
     * as isMAMWipeSuccessful.
     */
    private boolean deleteMAMAccount(Context context)
    {
        logger.i("MAM Account is configured. Proceeding to delete it");
        boolean isSuccessfulWipeMAMAccount;
        try
        {
            MAMHelper.deleteAnyMAMAccountConfigured(context);
            logger.d("Selectively wiped MAM account");
            isSuccessfulWipeMAMAccount = true;
        }
        catch (Exception e)
        {
            logger.e("Exception occurred in clearing MAM account");
            logger.w("", e);
            isSuccessfulWipeMAMAccount = false;
        }
        logger.i("Successfully deleted MAM account");
        return isSuccessfulWipeMAMAccount;
    }

    /**
     * Wipes managed apps through DeviceManagementUtility, using the profile id from
     * WorkUtils.getModifiedProfileId(-1) and the app's database helper. Both checked exceptions
     * are logged and swallowed, so this method never changes the wipe result.
     */
    private void wipeMAMApps(final Context context)
    {
        logger.i("Entering wipeMAMApps");
        try
        {
            int curModifiedProfileId = WorkUtils.getModifiedProfileId(-1);
            DeviceManagementUtility.doDeviceWipe(
                    new DSClientExecutionContext(null, context.getApplicationContext()),
                    curModifiedProfileId,
                    AndroidDatabaseHelper.getHelper(context));
            logger.d("Wiping MAM apps successful");
        }
        catch (DeliveryServicesException e)
        {
            logger.e("Error getting profile ID");
            logger.w("Exception: ", e);
        }
        catch (ProfileNotManagedException e)
        {
            logger.e("Exception happened locking the apps");
            logger.w("ProfileNotManagedException: ", e);
        }
        logger.i("Done wiping apps");
    }

    private void checkAndWipeSonyStuff(Context context)
    {
        // The ExchangeActiveSync wipe runs only when that vendor API is present, and its failures
        // are only logged.
        if (com.tellelin.sonymdm.Check.haveSonyAPI(context))
        {
            try
            {
                ExchangeActiveSync.selectiveWipe(context);
            }
            catch (Exception e)
            {
                logger.w("", e);
            }
        }
    }

    private void checkAndWipeAmazonStuff(Context context)
    {
        // Each of the three vendor wipes has its own try block, so a failure in VPN cleanup still
        // lets restrictions and apps be wiped.
        if (com.tellelin.amazonmdm.Check.haveAmazonAPI(context))
        {
            try
            {
                Vpn.selectiveWipe(context);
            }
            catch (Exception e)
            {
                logger.w("", e);
            }

            try
            {
                Restriction.selectiveWipe(context);
            }
            catch (Exception e)
            {
                logger.w("", e);
            }
            try
            {
                Apps.selectiveWipe(context);
            }
            catch (Exception e)
            {
                logger.w("", e);
            }
        }
    }

    private void checkAndWipeHTCStuff(Context context)
    {
        IZpHtcMdmExecutor mExecutor = null;
        // A loaded executor takes precedence, and the v2 ExchangeActiveSync wipe is used only when
        // no executor is available. The remembered accounts are logged both before and after
        // deletion.
        if(HtcMdmApiCheck.checkForHtcAPI())
        {
            mExecutor = HtcMdmExecutorLoader.load(context);
        }
        if(mExecutor!=null)
        {
            mExecutor.logRememberedEasAccounts(context);
            mExecutor.deleteAllRememberedEasAccounts(context);
            mExecutor.logRememberedEasAccounts(context);
        }
        else if(com.tellelin.htcmdm.v2.Check.haveHTCAPI(context))
            com.tellelin.htcmdm.v2.ExchangeActiveSync.selectiveWipe(
                    context);
    }

    private void checkAndClearVpnConfig(Context context)
    {
        // Runs only when VpnUtil reports a VPN configuration. A profile with a clear action is
        // handed to ConfigCitrixVpnApp before its activity is started or offered through a
        // notification.
        if(VpnUtil.isCitrixVpnConfigured(context)){
            logger.i("clearing citrix vpn configurations");
            Intent intent = new Intent(context, ConfigCitrixVpnApp.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            VpnProfileParams params = new VpnProfileParams().setAction(2);
            ConfigCitrixVpnApp.clearProfile();
            ConfigCitrixVpnApp.addProfile(params);
            // Used when Util.ANDROID_Q holds and the app is in the background with neither
            // device-owner status nor overlay permission. In that case the platform's background
            // activity-start limits would block startActivity, so a notification carrying a
            // PendingIntent is posted instead.
            if(Util.ANDROID_Q && !Util.isAppOnForeground(context) && !EMMUtil.isDeviceOwner(context) && !Settings.canDrawOverlays(context))
            {
                logger.d("Showing notification on Android Q");
                NPNotification.backgroundActivitystartNotification(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT), 46, context.getString(R.string.clearcitrixvpntext));
            }
            else
            {
                logger.d("App is in foreground or OS not Android Q");
                context.startActivity(intent);
            }
        }
    }

    private void checkAndWipeSamsungStuff(Context context)
    {
        // Runs three independent checks. License cleanup runs when KLMS is present, and the
        // container restriction and container wipe run when the Knox API reports a container. The
        // wider policy wipe runs when the Samsung API is present.
        if (com.tellelin.samsungmdm.Check.isKLMSOnDevice(context))
        {
            KnoxLicense.selectiveWipe(context);
            logger.d("Samsung KNOX license selective wiped");
        }
        if (com.tellelin.samsungmdm.Check.haveKnoxAPI(context)) // KNOX API
        {
            try
            {
                if (Container.exists(context))
                {
                    Knox2Restriction.selectiveWipe(context);
                    Container.selectiveWipe(context);
                }
            }
            catch (Exception e)
            {
                logger.w("", e);
            }
        }
        if (com.tellelin.samsungmdm.Check.haveSamsungAPI(context))
        {

            if (Version.getSdkVersionInt(context) >= 14)
            //Samsung KIOSK not supported before ICS
            {
                try
                {
                    Kiosk.selectiveWipe(context);
                    logger.d("Samsung Kiosk selective wiped");
                }
                catch (Exception e)
                {
                    logger.w("", e);
                }
            }
            // Most Samsung steps below have their own try block, so one failing policy does not
            // stop the others.
            try
            {
                com.tellelin.samsungmdm.Restriction.selectiveWipe(context);
                logger.d("Samsung restriction selective wiped");
            }
            catch (Exception e)
            {
                logger.w("", e);
            }
            try
            {
                KnoxFirewall.selectiveWipe(context);
                logger.d("Samsung firewall selective wiped");
            }
            catch (Exception e)
            {
                logger.w("", e);
            }

            try
            {
                com.tellelin.samsungmdm.Vpn.selectiveWipe(context);
                logger.d("Samsung VPN selective wiped");
            }
            catch (Exception e)
            {
                logger.w("", e);
            }

            try
            {
                // The generic VPN cleanup is a Runnable invoked with run(), so it executes on this
                // thread, not on a new one.
                Runnable wipeVPN = new com.tellelin.samsungmdm.Vpn.SelectiveWipeGenericRunnable(context);
                wipeVPN.run();
                logger.d("Samsung VPN Generic selective wiped");
            }
            catch (Exception e)
            {
                logger.w("", e);
            }

            try
            {
                Security.selectiveWipe(context);
                logger.d("Samsung security policy selective wiped");
            }
            catch (Exception e)
            {
                logger.w("", e);
            }

            try
            {
                com.tellelin.samsungmdm.ExchangeActiveSync.selectiveWipe(context);
                logger.d("Samsung Exchange ActiveSync selective wiped");
            }
            catch (Exception e)
            {
                logger.w("", e);
            }
            try
            {
                com.tellelin.samsungmdm.Apps.selectiveWipe(context);
                logger.d("Samsung apps selective wiped");

            }
            catch (Exception e)
            {
                logger.w("", e);
            }

            // Applies above O_MR1, that is, from Android 9. This call sits outside any try block,
            // so an exception here ends the method before the firmware-update and state-reset
            // steps.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1){
                EnterpriseDeviceManager edm =
                        EnterpriseDeviceManager.getInstance(context);
                edm.getBasePasswordPolicy().clearResetPasswordToken(new ComponentName(context,AdminFunction.class));
                logger.i("clear reset password token.");
            }

            //fw selective wipe
            OsUpdate fwUpdate = new OsUpdate(context);
            fwUpdate.selectiveWipe();

            // Check's state is reset last, after every step above that relied on Check results.
            logger.d("++++ clearing samsung mdm flag state...");
            // clear all flag state
            com.tellelin.samsungmdm.Check.resetState();
        }
    }

    /**
     * Sends a wipe intent to each managed package, then queues uninstalls for those still
     * installed and clears the managed record for those missing. The result is true only when
     * every package was found, and an empty list gives true. Afterwards it checks the uninstall
     * queue once a second for as long as the queue is not empty.
     */
    private boolean uninstallManagedApps(Context context)
    {
        logger.i("Entering uninstallManagedApps");
        boolean isSuccessfulUninstallApps = false;
        try
        {
            ArrayList<String> package_array = PackageDesinstallation.getAppManaged(context);

            final PackageManager pm = context.getPackageManager();
            for (int i = 0; i < package_array.size(); i++)
            {
                String package_name = package_array.get(i);
                Intent wipeIntent = new Intent();
                wipeIntent.setClassName(package_name, "com.pelvaro.MAM.Android.ManagedApp.CtxAppManager");
                wipeIntent.setAction("com.pelvaro.MAM.intent.action.WIPE");
                wipeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Below Android 8.0 the wipe intent starts the target's component as a service.
                // From 8.0 it is sent as a broadcast to the same explicit class, because
                // background service starts are restricted there.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                {
                    logger.d("Calling uninstall service on pre O");
                    context.getApplicationContext().startService(wipeIntent);
                }
                else
                {
                    logger.d("Calling uninstall broadcast on Android O");
                    context.getApplicationContext().sendBroadcast(wipeIntent);
                }
            }
            boolean allPackagesFound = true;
            for (int i = 0; i < package_array.size(); i++)
            {
                int exists = 0;
                String package_name = package_array.get(i);
                try
                {

                    // getPackageInfo throws for a package that is not installed. Any exception
                    // marks that package as missing and makes the overall result false.
                    pm.getPackageInfo(package_name, 0);
                    exists = 1;
                }
                catch (Exception e)
                {
                    logger.e("Exception occurred in getting packing info");
                    allPackagesFound = false;
                }

                if (exists == 1)
                {
                    logger.d(package_array.get(i));

                    // This only queues the uninstall; the queue-size loop after the try block
                    // waits for it to finish.
                    PackageDesinstallation.request(context, package_name, 0L, (long) i, false);
                }
                else//The app is not present on the device
                    PackageDesinstallation.clearManaged(context, package_name);

            }
            isSuccessfulUninstallApps = allPackagesFound;
        }
        catch (Exception e)
        {
            logger.e("Exception occurred in uninstalling apps");
            logger.w("", e);
        }

        // Runs even when the try block failed, so a partly filled queue is still waited on.
        while (PackageDesinstallation.getPackageDeinstallQueueSize(context) != 0)
        {
            logger.d("wait 1 sec");
            SHTP.Sleep(1000);
        }
        logger.i("Done uninstalling managed apps");
        return isSuccessfulUninstallApps;
    }

    private void cancelAllJobs()
    {
        logger.i("Cancel all pending jobs...");
        // Only the check-in and location jobs are cancelled; this is called after the kernel
        // service has been stopped.
        DeviceCheckinJob.cancelJobs();
        LocationJob.cancelJobs();
    }

    /**
     * Locks the device with the particular password.
     *
     * @param quality  must be one of {@link DevicePolicyManager} constants
     */
    @Override
    public boolean lock(Context context, String password, Integer quality)
    {
        logger.i("Server sent a lock command");
        boolean isLockSuccessful;
        try
        {
            DevicePolicyManager mgr = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName mAdminName = new ComponentName(context, AdminFunction.class);
            // Without active admin rights the method throws to the outer catch and returns false,
            // and nothing is locked.
            if (mgr.isAdminActive(mAdminName))
            {
                // Set to true up front. Once admin is active, the result stays true even if the
                // password change fails; only an exception outside the inner SecurityException
                // handler makes it false.
                isLockSuccessful = true;
                // A null quality leaves the current password quality unchanged. When a quality is
                // given, it is applied before any new password, and the platform checks a new
                // password against it.
                if (quality != null)
                    mgr.setPasswordQuality(mAdminName, quality);

                // A null or empty password skips the password change, and the device is only
                // locked.
                if (password != null && password.length() > 0)
                    try
                    {
                        logger.i("Samsung API present? " + com.tellelin.samsungmdm.Check.haveSamsungAPI(context));
                        // With the Samsung API present, the password goes through
                        // Password.enforce. Otherwise it goes through the platform resetPassword
                        // with RESET_PASSWORD_REQUIRE_ENTRY, which blocks other admins from
                        // changing it until the user has entered it.
                        if (com.tellelin.samsungmdm.Check.haveSamsungAPI(context))
                        {
                            boolean isPasswordChangeSuccessful = lockSamsungDevices(password, quality, context);
                            logger.i("Is password change successful: " + isPasswordChangeSuccessful);
                            mgr.lockNow();
                        }
                        else
                        {
                            boolean isPasswordChangeSuccessful;
                            isPasswordChangeSuccessful = mgr.resetPassword(password, DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);
                            logger.i("Is password change successful: " + isPasswordChangeSuccessful);
                            mgr.lockNow();

                        }
                    }
                    catch (SecurityException e)
                    {
                        // On newer platform versions, resetPassword can be refused with
                        // SecurityException for device admins. In that case the device is still
                        // locked without a new password.
                        logger.e("Could not set password for newer devices, so locking them: ", e);
                        mgr.lockNow();
                    }
                else
                {
                    logger.i("Password is not supplied. Just locking");
                    mgr.lockNow();
                }
            }
            else
                throw new Exception("Could not lock (agent is not an admin)");
        }
        catch (Exception ex)
        {
            logger.e("", ex);
            isLockSuccessful = false;
        }

        return isLockSuccessful;

    }

    //TODO move this to password.class

    /**
     * Sets the given password through the Samsung password policy.
     */
    private boolean lockSamsungDevices(String newPassword, Integer passwordQuality, Context context) throws Exception
    {
        // Returns the result of Password.enforce; only the new password and the context are passed
        // on.
        return Password.enforce(context, newPassword);
    }

    /**
     * Update the password settings in the system. This may re-prompt user to
     * verify credentials.
     *
     * @param properties is a list of Password property names
     * @param propValues holds the value for each property
     * @return 0 if the password set is fine, 2 for prompting to change
     * password, 1 is failure case
     */
    @Override
    public int setPassword(Context context, List<String> properties, List<String> propValues, Logger logger)
    {
        int status;
        boolean needSetPasscode;
        // Collects every forbiddenString value. The number of values counts toward the
        // advanced-rule test below and is passed to Password.configure.
        List<String> lstChars = new ArrayList<String>();
        long expirationTimeoutMillis = 0;
        try
        {
            DevicePolicyManager mgr = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName mAdminName = new ComponentName(context, AdminFunction.class);
			// Without active admin rights the method returns 1 and changes nothing.
			if(mgr.isAdminActive(mAdminName))
			{
				// Each setting starts at 0 or at its permissive default, so a property missing
				// from the lists clears that platform constraint when it is applied below. The
				// exception is timeToLock, which starts as null and leaves the lock timeout
				// unchanged.
				int maxFailedWipe = 0;
				int forcePin = 0;
				Long timeToLock = null;

				int quality = 0;
				int minLength = 0;
				long maxAge = 0;
				int historyLength = 0;
				int minLetters = 0;
				int minUpper = 0;
				int minLower = 0;
				int minNumeric = 0;
				int minNonLetter = 0;

				// samsung properties
				String password = "";
				int maxOccurrences = 0;
				int maxCharacterSequence = 0;
				int maxNumericSequence = 0;
				int changedChars = 0;
				boolean ppvEnabled = true;
				boolean allowBio = false;
				boolean allowFingerprint = true;
				boolean allowIris = true;
				int activationEncryption = 0;
				int minSymbols = 0;

				// properties and propValues are read in parallel by index, so propValues must be
				// at least as long as properties. A shorter list or a non-numeric value throws,
				// and the outer catch turns that into a return value of 1. Unrecognised property
				// names are ignored.
				for(int nProp=0; nProp < properties.size(); nProp++)
				{
					String property = properties.get(nProp);
					String value = propValues.get(nProp);

					// hack to get all forbidden strings from the XML
					if(property.startsWith("forbiddenString"))
					{
						lstChars.add(value);
						continue;
					}

					switch (property)
					{
						case "maximumFailedPasswordsForWipe":
							maxFailedWipe = Integer.parseInt(value);
							break;
						case "forcePin":
							forcePin = Integer.parseInt(value)==1?1:0;
							break;
						case "maximumTimeToLock":
							timeToLock = Long.valueOf(value);
							break;
						case "passwordQuality":
							quality = Integer.parseInt(value);
							break;
						case "passwordMinimumLength":
							minLength = Integer.parseInt(value);
							break;
						case "expirationTimeout":
							// The expirationTimeout value is in days; it is converted to
							// milliseconds further down.
							maxAge = Integer.parseInt(value);
							break;
						case "historyLenght":
							historyLength = Integer.parseInt(value);
							break;
						case "minLetters":
							minLetters = Integer.parseInt(value);
							break;
						case "minUpperCase":
							minUpper = Integer.parseInt(value);
							break;
						case "minLowerCase":
							minLower = Integer.parseInt(value);
							break;
						case "minNumeric":
							minNumeric = Integer.parseInt(value);
							break;
                        case "minNonLetter":
                            minNonLetter = Integer.parseInt(value);
                            break;

						// samsung properties:
						case "password":
							password = value;
							break;
						case "maximumCharacterOccurrences":
							maxOccurrences = Integer.parseInt(value);
							break;
						case "maximumCharacterSequenceLength":
							maxCharacterSequence = Integer.parseInt(value);
							break;
						case "maximumNumericSequenceLength":
							maxNumericSequence = Integer.parseInt(value);
							break;
						case "minimumCharacterChangeLength":
							changedChars = Integer.parseInt(value);
							break;
						case "passwordVisibilityEnabled":
							ppvEnabled = Integer.parseInt(value)==1;
							break;
						case "configureBiometricAuthentication":
							allowBio = Integer.parseInt(value)==1;
							break;
						case "activationEncryption":
							activationEncryption = Integer.parseInt(value)==1?1:0;
							break;
						case "allowFingerprint":
							allowFingerprint = Integer.parseInt(value)==1;
							break;
						case "allowIris":
							allowIris = Integer.parseInt(value)==1;
							break;
						case "minSymbols":
							minSymbols = Integer.parseInt(value);
							break;
					}
				}

				// True when any rule is requested that only the Samsung Password API enforces.
				// Example: no password plus two forbidden strings give a sum of 2, so the result
				// is true. All counts at 0, with visibility enabled and biometrics off, give
				// false.
				boolean knoxPasswordPolicy = password.length()+
												lstChars.size() +
												maxOccurrences+
												maxCharacterSequence+
												maxNumericSequence+
												changedChars > 0 ||
												!ppvEnabled||
												allowBio;

				// simple check for samsung first
				if(com.tellelin.samsungmdm.Check.haveSamsungAPI(context))
				{
					logger.d("Samsung api case");
					// A fixed password overrides the other settings, so every platform quality
					// constraint is set to zero to keep it from rejecting the password enforced
					// later; quality 0 is PASSWORD_QUALITY_UNSPECIFIED. knoxPasswordPolicy was
					// computed before these resets, so Password.configure below can still run, now
					// with zeroed values and an empty forbidden list.
					if(password.length() > 0)
					{
						// if password is to be set, we cannot really set any other password quality param
                        lstChars.clear();
                        changedChars = 0;
                        maxNumericSequence = 0;
						minNumeric = 0;
						minLength = 0;
						historyLength = 0;
						maxOccurrences = 0;
                        minSymbols = 0;
                        minNonLetter = 0;
						minLower = 0;
						minLetters = 0;
						minUpper = 0;
						quality = 0;
						maxCharacterSequence = 0;
					}
					else
					{
						/*No password set, we can relax the existing
						password restrictions that had been put earlier*/
						Password.relax(context);
					}
				}
				else
				{
					// advanced rules need Samsung MDM access unless a PIN is forced
					if (knoxPasswordPolicy && forcePin == 0)
					{
						// Throwing here makes setPassword return 1. When forcePin is 1 this branch
						// is skipped, and the advanced values are never applied because
						// Password.configure runs only when the Samsung API is present.
						logger.d("Cannot set advanced password rules without Samsung MDM access");
						throw new Exception("Cannot set advanced password rules without Samsung MDM access");
					}
				}

				// Always applied, so the 0 left by a missing property turns
				// wipe-after-failed-attempts off.
				mgr.setMaximumFailedPasswordsForWipe(mAdminName, maxFailedWipe);

				logger.d(""+timeToLock);
				// Only an explicit maximumTimeToLock changes the timeout; otherwise the current
				// value is kept.
				if(timeToLock != null)
					mgr.setMaximumTimeToLock(mAdminName, timeToLock);
				logger.d(""+mgr.getMaximumTimeToLock(mAdminName));

				mgr.setPasswordMinimumLength(mAdminName, minLength);

				// Complex quality with no character minimums is replaced by a weaker quality.
				// Example: quality COMPLEX, all minimums 0 and historyLength 5 give NUMERIC; with
				// historyLength 0 the result is SOMETHING. Any other quality value is applied
				// unchanged.
				if(quality == DevicePolicyManager.PASSWORD_QUALITY_COMPLEX
						&& minUpper + minLower + minNonLetter + minNumeric + minLetters + minSymbols == 0){
					if(historyLength > 0) {
						quality = DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
					}else {
						quality = DevicePolicyManager.PASSWORD_QUALITY_SOMETHING;
					}
				}
				mgr.setPasswordQuality(mAdminName, quality);
				long current = mgr.getPasswordExpirationTimeout(mAdminName);
				// Converts days to milliseconds. Example: maxAge 30 gives 30 × 24 × 60 × 60 =
				// 2,592,000 seconds, and × 1000 = 2,592,000,000 ms. maxAge is a long, so the
				// products are computed in long arithmetic and do not overflow int.
				expirationTimeoutMillis = maxAge *
						24L /*hour*/ * 60 /*min*/ * 60 /*secs*/;
				expirationTimeoutMillis *= 1000; /*millis*/

				// The timeout is written only when it differs from the current value, and the 0
				// from a missing property removes expiry.
				if (current != expirationTimeoutMillis)
				{
					mgr.setPasswordExpirationTimeout(mAdminName, expirationTimeoutMillis);
				}
				// The platform applies these character minimums only while quality is
				// PASSWORD_QUALITY_COMPLEX.
				mgr.setPasswordHistoryLength(mAdminName, historyLength);
				mgr.setPasswordMinimumLetters(mAdminName, minLetters);
				mgr.setPasswordMinimumLowerCase(mAdminName, minLower);
				mgr.setPasswordMinimumNonLetter(mAdminName, minNonLetter);
				mgr.setPasswordMinimumNumeric(mAdminName, minNumeric);
				mgr.setPasswordMinimumSymbols(mAdminName, minSymbols);
				mgr.setPasswordMinimumUpperCase(mAdminName, minUpper);

				// advanced rules are applied through the Samsung API
				if (knoxPasswordPolicy && com.tellelin.samsungmdm.Check.haveSamsungAPI(context))
				{
					logger.d("Samsung api case, can enforce forbidden strings on passcode");
					Password.configure(context, mAdminName, lstChars, maxOccurrences, maxCharacterSequence, maxNumericSequence, changedChars, ppvEnabled, allowBio, allowFingerprint, allowIris);
				}
				// The value -1 marks that encryption was not requested, and it matches neither
				// failure code.
				int encryptStatus = -1;

				// Encryption is requested only when activationEncryption was 1 and storage is not
				// already encrypted. The platform call returns the new status, and the settings
				// screen is opened so the user can start encryption.
				if(activationEncryption != 0 && !WorkUtils.isStorageEncryptionActive(context)){
					encryptStatus = mgr.setStorageEncryption(mAdminName, true);
					// Create intent to open encryption screen
					Intent intent = new Intent(ACTION_START_ENCRYPTION);
					intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
					// Same background activity-start check as in checkAndClearVpnConfig, but using
					// its own notification id.
					if(Util.ANDROID_Q && !Util.isAppOnForeground(context) && !EMMUtil.isDeviceOwner(context) && !Settings.canDrawOverlays(context))
					{
						logger.d("Showing notification on Android Q");
						NPNotification.backgroundActivitystartNotification(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT), 50, context.getString(R.string.setpassword));
					}
					else
					{
						logger.d("App is in foreground or OS not Android Q");
						context.startActivity(intent);
					}
				}

				needSetPasscode = false;

				// Now lets activate the passcode changes that were set by the flags
				if (password.length() > 0 && com.tellelin.samsungmdm.Check.haveSamsungAPI(context))
				{
					// we are forcefully trying to take away existing
					// password and set a new one
					Password.enforce(context, Util.replaceVariables(context, password, false));
					needSetPasscode = false;
				}
				else
				{
					// what if password is not set, still lets check if we need to ask him to set
					if(!mgr.isActivePasswordSufficient())
					{
						// now lets prompt user to set a new password
						needSetPasscode = true;
					}
				}

				// unsupported or inactive encryption counts as a failure
				if(encryptStatus == ENCRYPTION_STATUS_UNSUPPORTED || encryptStatus == ENCRYPTION_STATUS_INACTIVE){
					// Example: when encryption is unsupported, status becomes 1. If the password
					// also needs setting, the method returns 2 below instead of 1.
					status = 1;
				}
				else
				{
					status = 0;
				}

			}
			else
			{
				status = 1;
				needSetPasscode = false;
			}
        }
        catch (Exception ex)
        {
            logger.e("", ex);
            // Any exception, including a parse error or the advanced-rule refusal, returns 1
            // before any prompt is shown.
            return 1;
        }

        // A return value of 2 means the user was sent, or notified, to set a new password. It
        // overrides status even when encryption failed, and a failure to start that prompt returns
        // 1.
        if (needSetPasscode)
        {
            try
            {
                // Method that gives default experience for setting a
                // new password
                Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if(Util.ANDROID_Q && !Util.isAppOnForeground(context) && !EMMUtil.isDeviceOwner(context) && !Settings.canDrawOverlays(context))
                {
                    logger.d("Showing notification on Android Q");
                    NPNotification.backgroundActivitystartNotification(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT), 51, context.getString(R.string.setpassword));
                }
                else
                {
                    logger.d("App is in foreground or OS not Android Q");
                    context.startActivity(intent);
                }
                return 2;
            }
            catch (Exception e)
            {
                logger.e("", e);
                return 1;
            }
        }

        return status;
    }


    @Override
    public boolean reset(Context context) throws Exception {

        // Device-admin mode performs no reset here and reports false.
        return false;
    }

    @Override
    public void initialize(Activity activity) {
        throw new UnsupportedOperationException("Not supported for Device Admin Flow");
    }

    @Override
    public void checkAndSetAppRestrictions(Context context, String appPackageName) {
        logger.d("Setting app restrictions is not supported for Device Admin flow");
        throw new UnsupportedOperationException("Setting app restrictions is not supported for Device Admin flow");
    }

    @Override
    public boolean isDevicePasswordSufficient(Context context) {
        DevicePolicyManager mgr = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // True when the current screen lock meets the constraints set by all active admins,
        // including those applied by setPassword.
        return mgr.isActivePasswordSufficient();
    }

    @Override
    public int provisionFromPolicy(Context context, String DDMS_URL, String
            featureFlags, String proxyAddr,
                                   String proxyPort, String proxyLoginName, String proxyPassword, String
            advLogToolCfg)
    {
        // Returns 0 without reading any of its arguments.
        return 0;
    }
}
