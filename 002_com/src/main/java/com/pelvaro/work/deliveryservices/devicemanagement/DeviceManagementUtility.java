/*
 * Carries out remote device-management commands for enrolled profiles. It builds a hashed device
 * identifier, works out which address the device-state check goes to, and reads the state the
 * server sends back in a response header. A Wipe or Lock state is acted on through
 * handleDeviceWipe and handleDeviceLock. Both look the profile up in the device management table
 * and throw ProfileNotManagedException when it has no row. Both mark the row's state, clear stored
 * login credentials and flag cached app data as unsafe before they wipe or lock apps.
 */
package com.pelvaro.work.deliveryservices.devicemanagement;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import com.pelvaro.mdx.agent.subsystem.MDXAgent;
import com.pelvaro.work.EMM.EMMUtil;
import com.pelvaro.work.ServerType;
import com.pelvaro.work.ServerVersion;
import com.pelvaro.work.activities.ActivitiesManager;
import com.pelvaro.work.analytics.AnalyticsHelper;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.activities.LauncherActivity;
import com.pelvaro.work.customviews.CustomDialog;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.helpers.DeviceManagementTableHelper;
import com.pelvaro.work.database.helpers.SiteHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.devicemanagement.DeviceManagementConstants.DeviceState;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.http.HttpUtils;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileController;
import com.pelvaro.work.profile.ProfileControllerConstants;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.profile.ProfileManager;
import com.pelvaro.work.security.GenericSecretVault;
import com.tellelin.R;
import com.tellelin.Util;
import com.tellelin.android.util.Utils;
import com.tellelin.enroll.EnrollClient;
import com.tellelin.gui.NPNotification;
import com.tellelin.monitor.Monitor;

import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.UUID;

import org.apache.http.Header;

public class DeviceManagementUtility {

    /**
     * Shared logger for this class; some methods log through the static Logger calls with their
     * own tag instead.
     */
    private final static Logger m_logger = Logger.getLogger(DeviceManagementUtility.class.getSimpleName());

    /**
     * Prefers the ANDROID_ID secure setting. It falls back to the build serial only when that
     * setting is null or the listed value, and to a fresh random UUID when the serial is null too.
     * The UUID is made on each call and never stored, so in that last case two calls give
     * different tokens and different hashes.
     */
    public static String getDeviceToken(ContentResolver contentResolver){
        // Computed first but kept only when ANDROID_ID cannot be used.
        String deviceToken = Util.getBuildSerial(Monitor.getAppContext(), Util.isAndroidQDA(Monitor.getAppContext()) ) ;

        final String androidDeviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);

        // if androidDeviceId is null or equal to the known bug ID "9774d56d682e549c",
        // fall back to the build serial, or a random UUID if that is missing too
        if((null == androidDeviceId) || (("9774d56d682e549c").equals(androidDeviceId))) {
            if(null == deviceToken)
                deviceToken = UUID.randomUUID().toString();
        }
        else{
            deviceToken = androidDeviceId ;
        }

        return deviceToken;

    }


    /**
     * The function takes a Context and the site URL as the input as it needs
     * to generate the  Hashed Device Token by Computing the SHA-2(256) hash of the following string:
     * <StageNumber>:<DeviceToken>:<SourceCitrixClient>:<AccountURI>
     * @param context = needed to get the device token value
     * @param accountURI = String representing the account
     * @return Hashed Device token for Stage 1
     */
    public static String getHashedDeviceTokenForDeviceManagement(Context context, final String accountURI) throws NoSuchAlgorithmException {

        String hashedToken = null;

        if(context ==null)
            return hashedToken;
        if(accountURI == null)
            throw new IllegalArgumentException("Address cannot be null");

        final String token = getDeviceToken(context.getContentResolver());

        //Get the string to be Hashed
        StringBuffer tokenToHash = new StringBuffer("1");
        // The stage number "1", the field order and the ":" separators are all part of the hashed
        // input. Changing any of them gives a different hash for the same device and account.
        tokenToHash.append(":").append(token).append(":").append("CitrixReceiver").append(":").append(accountURI);

        //Compute the hashed token
        hashedToken = getSha256Hash(tokenToHash.toString());

        return hashedToken;

    }


    private static String getSha1Hash(String deviceToken) throws NoSuchAlgorithmException {

        String sha1Hash = null;

        if(!TextUtils.isEmpty(deviceToken)){
            sha1Hash = sha1Hash(deviceToken);
        }else{
            // We are done here. Token should have been generated by now
            Logger.wtf("getSha1Hash", "Token is empty. This should never happen");
        }

        return sha1Hash;

    }

    static String sha1Hash( String toHash )
            throws NoSuchAlgorithmException {

        String hash;

        MessageDigest digest = java.security.MessageDigest.getInstance("SHA-1");
        digest.update(toHash.getBytes(), 0, toHash.length());
        hash = new BigInteger(1, digest.digest()).toString(16);

        return hash ;
    }

    /**
     * Returns null and logs instead of throwing on empty input. From
     * getHashedDeviceTokenForDeviceManagement the input always starts with "1:", so that branch is
     * not reached from there.
     */
    private static String getSha256Hash(String deviceToken) throws NoSuchAlgorithmException {

        String sha256Hash = null;

        if(!TextUtils.isEmpty(deviceToken)){
            sha256Hash = sha256Hash(deviceToken);
        }else{
            // We are done here. Token should have been generated by now
            Logger.wtf("getSha256Hash", "Token is empty. This should never happen");
        }

        return sha256Hash;

    }

    /**
     * getBytes uses the platform default charset. The digest is read as a positive BigInteger and
     * printed as lowercase hex with no leading zero digits, so the result can be shorter than 64
     * characters.
     */
    static String sha256Hash( String toHash ) throws NoSuchAlgorithmException {

        MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
        final byte[] toHashBytes = toHash.getBytes();
        digest.update(toHashBytes, 0, toHashBytes.length);
        final String hash = new BigInteger(1, digest.digest()).toString(16);
        return hash ;
    }


    /**
     * Convenience overload. With a null context it skips the wipe and returns an empty list;
     * otherwise it returns the three-argument form's list, or an empty one if that gave null.
     * ProfileNotManagedException still propagates.
     */
    public static ArrayList<String> handleDeviceWipe( DSClientExecutionContext context, int profileId ) throws ProfileNotManagedException {
        ArrayList<String> companyList = null;
        if(context != null) {
            AndroidDatabaseHelper helper = AndroidDatabaseHelper.getHelper(context.getApplicationContext());
            companyList = handleDeviceWipe(context, profileId, helper);
        }
        if (companyList == null) {
            return new ArrayList<String>();
        }
        return companyList;
    }


    /**
     * Takes one of two paths by server type. MDM-type devices are de-enrolled on a new background
     * thread and nothing else happens here. Otherwise the MAM wipe runs synchronously on the
     * calling thread and the launcher is brought up as a fresh task. context must be non-null,
     * since its application context is read first.
     */
    public static void handleDeviceWipeForSelfDestruct(final Context context, DSClientExecutionContext dsContext, int looggedInprofileId, AndroidDatabaseHelper helper) throws ProfileNotManagedException {

        Logger.i("DeviceManagementUtility", "Enter handleDeviceWipeForSelfDestruct");
        AnalyticsHelper.sendCustomEvent("SecurityPolicy", "SelfDestruct");
        ServerType server = WorkUtils.getServerType(context.getApplicationContext());

        if(ServerVersion.isTheseus(Monitor.getAppContext()))
            WorkUtils.setShouldDeRegister(Monitor.getAppContext(),false);

        if(server == ServerType.MAM_MDM_TYPE || server == ServerType.MDM_TYPE) {
            //MDM enrolled device
            Logger.d("DeviceManagementUtility", "MDM enrolled, do de-enroll");
            new Thread(new Runnable() {
                public void run() {

                    EnrollClient.deEnroll(context, true);
                }
            }).start();

        } else {
            Logger.d("DeviceManagementUtility", "MAM only mode,delete the account");

            //MAM only
           doDeviceWipe(dsContext, looggedInprofileId, helper);


            // Reached only after doDeviceWipe returned; if it threw ProfileNotManagedException, no
            // launcher or notification is shown.
            Intent i = new Intent(context, LauncherActivity.class);
            // CLEAR_TASK together with NEW_TASK removes every existing activity in the task, so
            // the user cannot go back into screens of the wiped account.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);


            // Android Q restricts starting activities from the background unless the app is device
            // owner or may draw overlays. So only when the app is in the background and both
            // exemptions are missing does it post a notification that opens the launcher when
            // tapped.
            if(Util.ANDROID_Q && !Util.isAppOnForeground(context) &&  !EMMUtil.isDeviceOwner(context) && !Settings.canDrawOverlays(context)) {
                // On Android Q with the app in the background, show a notification instead of starting the activity
                m_logger.d("Android Q and app is on background , showing the notification");
                m_logger.d("Showing notification on Android Q");
                int requestID = 59;

                String notificationText = context.getString(R.string.launchlauncheractivity);

                // FLAG_UPDATE_CURRENT updates the existing pending intent for request code 0 and
                // this component instead of creating a second one.
                PendingIntent lockPendingIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

                NPNotification.backgroundActivitystartNotification(lockPendingIntent, requestID, notificationText);

            }else {
                m_logger.d("Starting activity");
                context.startActivity(i);
            }

        }

    }


    /**
     * Handles device wipe request
     *
     * @throws ProfileNotManagedException
     */
    public static void doDeviceWipe( DSClientExecutionContext context, int profileId, AndroidDatabaseHelper helper ) throws ProfileNotManagedException {

        // Runs the MAM wipe at once, with no confirmation dialog and no server-type check. The
        // names list it fills is local and is discarded.
        m_logger.i("Device wipe triggered.");

        ArrayList<String> wipedAccountNamesList = new ArrayList<String>();

        // -1 is the helper's result for no row; checking it before MAMWipe leaves an unmanaged
        // profile untouched.
        int deviceRowId = DeviceManagementTableHelper.getDeviceManagementId(helper, profileId);
        if(deviceRowId == -1) {
            m_logger.e("Device wipe error: no profile found");
            throw new ProfileNotManagedException();
        }
        m_logger.i("starting device MAM wipe.");

        MAMWipe(deviceRowId, profileId, helper, context, wipedAccountNamesList);
    }

    /**
     * Handles device wipe request
     *
     * @throws ProfileNotManagedException
     */
    public static ArrayList<String> handleDeviceWipe( final DSClientExecutionContext context, final int currentLoggedInProfileId, final AndroidDatabaseHelper helper ) throws ProfileNotManagedException {

        // Does not wipe directly. After checking that the profile is managed, it posts an alert to
        // the main thread, and the wipe or re-enrollment runs only when the user confirms it. The
        // returned list is the same object that MAMWipe fills later from the click handler.
        m_logger.i("Handle Device wipe.");

        ArrayList<String> wipedAccountNamesList = new ArrayList<String>();

        final ServerType server = WorkUtils.getServerType(context.getApplicationContext());

        int deviceRowId = DeviceManagementTableHelper.getDeviceManagementId(helper, currentLoggedInProfileId);
        if(deviceRowId == -1) {
            throw new ProfileNotManagedException();
        }

        AnalyticsHelper.sendCustomEvent("SecurityPolicy","DeviceWipe");

        // Final copy so the anonymous listener can capture the row id.
        final int deviceManagementId = deviceRowId;

        final CustomDialog.CustomDialogListener customDialogListener = new CustomDialog.CustomDialogListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The server type was read when the alert was scheduled, not at click time.
                // MDM-type servers re-enroll from the current activity; otherwise the MAM wipe
                // runs and the launcher restarts as a new task. If no activity is current at click
                // time, neither branch does anything.
                final ActivitiesManager activitiesManager = ActivitiesManager.getInstance();

                if(ServerVersion.isTheseus(Monitor.getAppContext()))
                    WorkUtils.setShouldDeRegister(Monitor.getAppContext(),false);

                if(server == ServerType.MAM_MDM_TYPE || server == ServerType.MDM_TYPE) {
                    m_logger.d("server is either XME/MDM.");
                    if(activitiesManager.getCurrentActivity() != null) {
                        m_logger.i("Starting re-enrollment of device.");
                        EnrollClient.reEnroll(activitiesManager.getCurrentActivity());
                    }
                }
                else {
                    m_logger.d("server is MAM for doing MAM wipe.");
                    if(activitiesManager.getCurrentActivity() != null)
                    {
                        //Wiping all MAM specific data
                        MAMWipe(deviceManagementId, currentLoggedInProfileId, helper, context, wipedAccountNamesList);

                        Intent i = new Intent(activitiesManager.getCurrentActivity(), LauncherActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);

                        if (activitiesManager.getCurrentActivity() != null)
                            activitiesManager.getCurrentActivity().startActivity(i);
                    }
                }

            }

            // Cancelling leaves the profile as it was, and its device management row keeps its
            // previous state.
            @Override
            public void onDialogCanceled() {

            }
        };

        // Posted to the main looper because the alert dialog has to be created on the UI thread.
        final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                ActivitiesManager activitiesManager = ActivitiesManager.getInstance();
                // With no current activity the alert is dropped, and no wipe or re-enrollment
                // happens for this request.
                if(activitiesManager.getCurrentActivity() == null)
                    return ;
                else {

                    Utils.displayAlert(activitiesManager.getCurrentActivity(), null, context.getApplicationContext().getString(R.string.dmDeviceIsLocked),

                            R.string.strOk, -1, -1, customDialogListener, false);
                }
            }
        });
        return wipedAccountNamesList;
    }


    /**
     * Order matters here. The profile name is read before deleteAccount removes the profile. The
     * state, credentials and cache flag are changed before the app wipe, so they stay changed even
     * if a later step throws.
     */
    private static void MAMWipe(int deviceRowId, int currentLoggedInProfileId, AndroidDatabaseHelper helper, DSClientExecutionContext context, ArrayList<String> wipedAccountNamesList){

        m_logger.d("marking MAM profile for wipe.");
        DeviceManagementTableHelper.setDeviceState(helper, deviceRowId, DeviceState.Wipe.ordinal());

        SiteHelper.clearLoginCredentials(helper, currentLoggedInProfileId);
        SiteHelper.setSafeToReadCachedAppData(helper, currentLoggedInProfileId, false);

        wipedAccountNamesList.add(SiteHelper.getProfileName(helper, currentLoggedInProfileId));

        m_logger.d("wipe all apps.");
        MDXAgent.wipeAllApps(context.getApplicationContext(), currentLoggedInProfileId,false);

        // If deleteAccount throws, the error is logged and the vault entry is still deleted.
        try {
            //Delete profile from database on the end of device wipe ..
            ProfileManager.getInstance().deleteAccount(context, helper, currentLoggedInProfileId);
        } catch (DeliveryServicesException e) {
            m_logger.e("Device wipe error.", e);
        }
        // Removes the app-wide "username" vault entry; the key carries no profile id, so this is
        // not specific to the wiped profile.
        GenericSecretVault.deleteItem(context.getApplicationContext(), "username");
    }

    /**
     * Handles device lock request
     *
     * @throws ProfileNotManagedException
     */
    public static ArrayList<String> handleDeviceLock( DSClientExecutionContext context, int profileId ) throws ProfileNotManagedException {
        // Same shape as the wipe overload: a null context means no lock and an empty list.
        ArrayList<String> companyList = null;
        if(context != null) {
            AndroidDatabaseHelper helper = AndroidDatabaseHelper.getHelper(context.getApplicationContext());
            companyList = handleDeviceLock(context, profileId, helper);
        }
        if (companyList == null) {
            return new ArrayList<String>();
        }
        return companyList;
    }


    /**
     * Handles device lock request
     *
     * @throws ProfileNotManagedException
     */
    public static ArrayList<String> handleDeviceLock( DSClientExecutionContext context, int profileId, AndroidDatabaseHelper helper) throws ProfileNotManagedException {
        // Locks every managed profile that shares the host of profileId, skipping any profile in
        // that list that has no device management row. If the host cannot be read or parsed, the
        // list is empty, so nothing is locked and only the log-off below runs. Returns the names
        // of the profiles it locked.
        ArrayList<Integer> profileIdList;
        ArrayList<String> servicesProviderNames = new ArrayList<String>();
        // Checked on the requesting profile only, so an unmanaged requester fails before any
        // profile is changed.
        int deviceRowId = DeviceManagementTableHelper.getDeviceManagementId(helper, profileId);
        if(deviceRowId == -1)
            throw new ProfileNotManagedException();

        profileIdList = getProfileIdListWithSameHostAddress(profileId, helper);

        for(Integer id : profileIdList)
        {
            deviceRowId = DeviceManagementTableHelper.getDeviceManagementId(helper, id);
            if(deviceRowId != -1) {
                Logger.d("DeviceManagementUtility.handleDeviceLock", "Setting the device state to LOCK");
                DeviceManagementTableHelper.setDeviceState(helper, deviceRowId, DeviceState.Lock.ordinal());
                SiteHelper.clearLoginCredentials(helper, id);
                SiteHelper.setSafeToReadCachedAppData(helper, id, false);
                servicesProviderNames.add(SiteHelper.getProfileName(helper, id));
                MDXAgent.lockAllApps(context.getApplicationContext(), id);
            }
        }

        // Logs off only the requesting profile, not every profile locked in the loop.
        resetProfileDataOnDeviceWipeOrLock(context, profileId, helper);
        return servicesProviderNames;
    }

    /**
     * Log-off from StoreFront and service calls
     *
     * @param context
     * @param profileId
     * @param helper
     */
    public static void resetProfileDataOnDeviceWipeOrLock(DSClientExecutionContext context, int profileId, AndroidDatabaseHelper helper) {
        // Errors from the log-off are logged and swallowed, so a failed log-off does not abort a
        // wipe or lock that has already been applied.
        try {
            ProfileController  ctlr = ProfileController.getInstance(context.getApplicationContext(), profileId);
            ctlr.doOperation(context, ProfileControllerConstants.LOG_OFF);
        } catch (DeliveryServicesException e) {
            Logger.e("DeviceManagementUtility", "resetProfileDataOnDeviceWipeOrLock " + e);
        }
    }


    /**
     * Get all profiles with same host address
     *
     * @param profileId
     * @return ids of the profiles, or an empty list
     */

    protected static ArrayList<Integer> getProfileIdListWithSameHostAddress(int profileId, AndroidDatabaseHelper helper) {


        String[] columns = new String[] {"hostName"};
        String hostName ;
        ArrayList<Integer> idList = null;

        Cursor cursor = SiteHelper.getProfileWithColumns( helper, profileId, columns);

        if (cursor.moveToFirst()) {
            hostName = cursor.getString(cursor.getColumnIndex("hostName"));
            if(null != hostName){
                try {
                    URL url = new URL(hostName);
                    idList = SiteHelper.getNonWIProfilesWithServerHost(helper, url.getHost());
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    Logger.e("getProfileIdListWithSameAddress", "Malformed address: Could not get host address from the server address.");
                }
            }
        }

        // Reached on every path because the URL exception is caught inside the block.
        cursor.close();


        return (idList == null)? new ArrayList<Integer>(): idList;
    }

    public static URL getDeviceStateCheckAddress(ProfileData profileData, Context context) throws MalformedURLException {

        // Site type 2 always uses the account services device management endpoint. Type 4 uses it
        // only when the network location is Inside. Every other type, and type 4 outside, uses the
        // access gateway address.
        boolean useAccessGateway = true;
        switch(profileData.m_site.m_siteType) {

            case 2:
                // use SF service address
                useAccessGateway = false;

                break;
            case 4:
                // use SF only if our network location is inside
                switch(profileData.getNetworkLocation(context)){

                    case Inside:
                        Logger.d("getDeviceStateCheckAddress", "Network location is inside");
                        useAccessGateway = false;
                        break;
                    default:
                        Logger.d("getDeviceStateCheckAddress", "Network location is not inside");
                        useAccessGateway = true;
                        break;
                }

                break;
            default:
                useAccessGateway = true;
                break;
        }

        URL deviceCheckUrl = null;

        if(useAccessGateway){
            Logger.d("getDeviceStateCheckAddress", String.format("Building AG device state check address from %s", profileData.m_agInfo.getAccessGatewayAddress()));
            deviceCheckUrl = getAGDeviceStateCheckAddress(profileData.m_agInfo.getAccessGatewayAddress());
        } else {
            Logger.d("getDeviceStateCheckAddress", String.format("Building SF device state check address from %s", profileData.getAccountServices().m_mamDeviceManagementEndpointAddress));
            deviceCheckUrl = getDSDeviceStateCheckAddress(profileData.getAccountServices().m_mamDeviceManagementEndpointAddress);
        }
        return deviceCheckUrl;
    }

    /**
     * Null or empty input throws MalformedURLException rather than producing a URL.
     */
    public static URL getDSDeviceStateCheckAddress(String deploymentUrl) throws MalformedURLException {

        // This is the custom device check path for DS subsystem

        if(TextUtils.isEmpty(deploymentUrl)) {
            Logger.e("getDSDeviceStateCheckAddress", "Trying to build SF device state check service address from null or empty string");
            throw new MalformedURLException();
    }

        URL deploymentUri = new URL(deploymentUrl);
        return getDSDeviceStateCheckAddress(deploymentUri);
    }

    public static URL getDSDeviceStateCheckAddress(URL deploymentUri) throws MalformedURLException {

        // This is the custom device check path for DS subsystem

        if(deploymentUri == null) {
            Logger.e("getDSDeviceStateCheckAddress", "Trying to build SF device state check service address from null");
            throw new MalformedURLException();
        }

        return new URL(deploymentUri.getProtocol(), deploymentUri.getHost(), deploymentUri.getPort(), deploymentUri.getPath() + "/Check");
    }

    public static URL getAGDeviceStateCheckAddress(String agInfo) throws MalformedURLException {
        if(TextUtils.isEmpty(agInfo)) {
            Logger.e("getAGDeviceStateCheckAddress", "Trying to build AG device state check service address from null");
            throw new MalformedURLException();
        }

        URL agUri = new URL(agInfo);
        return new URL(agUri.getProtocol(), agUri.getHost() + ".", agUri.getPort(), "/AGServices/device_check");
    }

    // parse HTTP response header values to get device state
    public static DeviceState getDeviceState(Header header) throws DeliveryServicesException {
        // header must be non-null. Matching ignores case, so "wipe" and "LOCK" are accepted;
        // anything else, including an empty value, throws with StatusErrorDeviceBadState. Unknown
        // is never returned from here.
        DeviceState returnValue = DeviceState.Unknown;
        String headerValue = header.getValue();

        if(TextUtils.isEmpty(headerValue)) {
            Logger.e("getDeviceState", "Received an empty device state string in device state header");
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorDeviceBadState);
        }

        if("Wipe".equalsIgnoreCase(headerValue)) {

            returnValue = DeviceState.Wipe;

        } else if("Lock".equalsIgnoreCase(headerValue)) {

            returnValue = DeviceState.Lock;

        } else {
            Logger.e("getDeviceState", "Received invalid device state: " + headerValue);
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorDeviceBadState);
        }
        return returnValue;
    }

    // Parse the http response headers and get the device state, if any
    public static DeviceState getDeviceStateFromHeaders(Header[] headers) throws DeliveryServicesException {
        // Unknown means there were no headers or no device-state header. A header that is present
        // but invalid throws instead. Only the first header with that name is read.
        DeviceState deviceState = DeviceState.Unknown;

        if(headers != null) {

            Header deviceStateHeader = HttpUtils.getFirstHeader(headers, "X-Citrix-Device-State");

            if(deviceStateHeader != null ) {
                deviceState = getDeviceState(deviceStateHeader);
            }
        }

        return deviceState;
    }

    //Compare OS version value in database and current value
    public static boolean isDeviceOSVersionSame(String OSVersion, String currentOSVersion) {
        // A null or empty stored version counts as a match. When a stored version exists,
        // currentOSVersion must be non-null. The comparison ignores case, so "9.0" matches "9.0"
        // but "9" does not.
        Logger.d("isDeviceOSVersionSame", String.format("Current OS version: %s , OS version in database: %s", currentOSVersion, OSVersion));

        return (TextUtils.isEmpty(OSVersion))|| OSVersion.compareToIgnoreCase(currentOSVersion) == 0;
    }

    public static String getCurrentOSVersion() {

        String osVersion = "";
        if("P".equals(Build.VERSION.RELEASE)){ //Release name "P" is reported as 9.0
            m_logger.i("++++ Update device inventory for MAM");
            osVersion = "9.0";

        }else
        {
            osVersion = Build.VERSION.RELEASE;

        }

        return osVersion;
    }



    /*This method wipes all apps on lock for a company without the wipe*/
    public static void wipeAppsOnLock( DSClientExecutionContext context, int profileId, AndroidDatabaseHelper helper)
            throws ProfileNotManagedException {

        // Wipes the apps of each same-host profile with the flag set to true. Unlike MAMWipe, it
        // leaves device management rows, credentials and profiles unchanged.
        ArrayList<Integer> profileIdList = getProfileIdListWithSameHostAddress(profileId, helper);
        for (Integer id : profileIdList) {
            MDXAgent.wipeAllApps(context.getApplicationContext(), id, true);
        }
    }

}
