/*
 * Builds the intent that starts setup or re-enrollment of the managed-app account, and wraps
 * profile database reads, account deletion and background policy refreshes. The add flow runs
 * server autodiscovery on the calling thread. It then picks one of two screens: the account-add
 * screen, primed through a static key-manager field, or the all-in-one screen set to the MDM
 * server type. A certificate mismatch instead wipes the MDM profile and offers MDM re-enrollment.
 * The re-enroll flow either re-enrolls the stored profile or deletes the configured account and
 * falls back to the add flow. Several methods treat the first profile row as the configured
 * account, and the column readers return fixed defaults when the profile row is missing.
 */
package com.pelvaro.work.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.text.TextUtils;

import com.pelvaro.work.EMM.EMMProviderFactory;
import com.pelvaro.work.ServerType;
import com.pelvaro.work.ServerVersion;
import com.pelvaro.work.Utils;
import com.pelvaro.work.activities.AllInOneActivity;
import com.pelvaro.work.certificatehandling.exceptions.CertificateMismatchException;
import com.pelvaro.work.common.activities.FTUAddAccountActivity;
import com.pelvaro.work.common.discover.AutoDiscoverClient;
import com.pelvaro.work.common.discover.AutoDiscoveryResult;
import com.pelvaro.work.common.discover.automation.AutomationProviderFactory;
import com.pelvaro.work.common.discover.multimode.MultiModeFactory;
import com.pelvaro.work.customviews.CustomDialog;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.helpers.SiteHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.DeliveryServicesResult;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.fragments.DeviceInfoFragment;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileController;
import com.pelvaro.work.profile.ProfileControllerConstants;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.profile.ProfileManager;
import com.tellelin.R;
import com.tellelin.communication.KernelService;
import com.tellelin.configuration.AdminFunction;
import com.tellelin.enroll.EnrollClient;

import java.net.MalformedURLException;

public class MAMHelper {
    private static Logger logger = Logger.getLogger(MAMHelper.class);

    /**
     * Returns null for a null or empty address, and after a certificate-mismatch rollback; every
     * other path returns an intent. Autodiscovery runs on the calling thread, after the trimmed
     * input has been turned into a URL.
     */
    public static Intent getMAMAccountAddIntent(final Context context, String userEmailOrServerAddress, final String userName, final String password) {
        Intent mamAccountAddIntent = null;

        if (!TextUtils.isEmpty(userEmailOrServerAddress)) {
            try {
                final AutoDiscoverClient client = new AutoDiscoverClient(MultiModeFactory.buildClient(), AutomationProviderFactory.build());
                final DSClientExecutionContext autoDiscoverContext = new DSClientExecutionContext(null, context.getApplicationContext());
                final AutoDiscoveryResult autoDiscoveryResult = client.autodiscoverAGOrAppCServer(autoDiscoverContext, Utils.addressToUrl(userEmailOrServerAddress.trim()));
                final com.pelvaro.work.Constants.ServerType serverType = autoDiscoveryResult.getServerType();

                // Only a known server type that is not a ZDM type gets the account-add screen;
                // UNKNOWN and ZDM types fall to the MDM screen below.
                if (serverType != com.pelvaro.work.Constants.ServerType.UNKNOWN && !TellelinHelper.isZDMServerType(serverType)) {
                    // The key manager is handed over through a static field rather than the
                    // intent. It must be set before the activity starts, and a later call
                    // overwrites it.
                    FTUAddAccountActivity.m_keyManager = autoDiscoveryResult.getKeyManager();
                    mamAccountAddIntent = new Intent(context, FTUAddAccountActivity.class);
                    mamAccountAddIntent.putExtra("serverAddressIntentKey", autoDiscoveryResult.getUrl());
                    mamAccountAddIntent.putExtra("serverTypeIntentKey", autoDiscoveryResult.getServerType());
                    mamAccountAddIntent.putExtra("userInputEmailOrServerAddressIntentKey", userEmailOrServerAddress);
                    mamAccountAddIntent.putExtra("userInputUsernameIntentKey", userName);
                    mamAccountAddIntent.putExtra("userInputPasswordIntentKey", password);
                    mamAccountAddIntent.putExtra("agAuthResultKey", autoDiscoveryResult.getAgAuthResult());
                } else {
                    mamAccountAddIntent = new Intent(context, AllInOneActivity.class);
                    mamAccountAddIntent.putExtra("typeOfServerIntentKey", ServerType.MDM_TYPE.name());
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                // A malformed address is handled like an unsupported server, so the user is sent
                // to the MDM screen.
                mamAccountAddIntent = new Intent(context, AllInOneActivity.class);
                mamAccountAddIntent.putExtra("typeOfServerIntentKey", ServerType.MDM_TYPE.name());
            } catch (DeliveryServicesException e) {
                e.printStackTrace();

                DeliveryServicesResult errorInformation = e.getErrorInfo();
                if (errorInformation != null) {
                    // The rollback only runs when the caller is an enrollment controller, and that
                    // context must also be an Activity because it is cast to one below. A mismatch
                    // is recognised only as the direct cause of the wrapped exception, not deeper
                    // in the cause chain.
                    if(context instanceof AdminFunction.Controller) {
                        Exception exception = errorInformation.getException();
                        if (exception != null && exception.getCause() instanceof CertificateMismatchException) {
                            // Selective wipe the MDM profile
                            rollbackMDMEnrollment((Activity)context);
                            logger.i("Performed Selective Wipe : MAM failed right after MDM enrollment because of cert mismatch ");
                            // Null tells the caller not to start any screen; the rollback dialog
                            // decides what happens next.
                            return null;
                        }
                    }
                }

                // Any other discovery failure, including one with no error info, falls back to the
                // MDM screen.
                mamAccountAddIntent = new Intent(context, AllInOneActivity.class);
                mamAccountAddIntent.putExtra("typeOfServerIntentKey", ServerType.MDM_TYPE.name());
            }
        }
        return mamAccountAddIntent;
    }

    /**
     * Wipes the MDM profile synchronously on the calling thread, then posts the alert through
     * runOnUiThread so the dialog is shown on the UI thread whichever thread calls this.
     * Confirming finishes the activity and starts MDM re-enrollment. Cancelling does nothing,
     * which leaves the profile already wiped.
     */
    public static void rollbackMDMEnrollment(final Activity activity){
        final Resources resource = activity.getResources();
        EMMProviderFactory.getEMMType(activity).selectiveWipe(KernelService.shtp, activity, true, false);
        activity.runOnUiThread
                (new Runnable(){
                    @Override
                    public void run() {
                        com.tellelin.android.util.Utils.displayAlertInAgent
                                (activity, resource.getString(R.string.strCertificateMismatchError), new CustomDialog.CustomDialogListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        activity.finish();
                                        //Re-enroll into MDM
                                        EnrollClient.startReEnrollment(activity);
                                    }

                                    @Override
                                    public void onDialogCanceled() {
                                    }
                                });
                    }
                }
                );
    }

    /**
     * Returns null only for a null or empty address, or when the add flow below returns null. If a
     * profile matches the address and account, the first stored profile is re-enrolled in place.
     * Otherwise the configured account is deleted and the full add flow runs.
     */
    public static Intent getMAMAccountReEnrollIntent(final Context context, String userEmailOrServerAddress, final String userName, final String password) {
        Intent mamAccountReEnrollIntent = null;

        if (!TextUtils.isEmpty(userEmailOrServerAddress)) {
            final Context applicationContext = context.getApplicationContext();
            final AndroidDatabaseHelper dbHelper = AndroidDatabaseHelper.getHelper(context);

            String account = userName;
            if (userName != null) {
                if (userName.contains("\\")) {
                    String[] arrs = userName.split("\\\\");
                    if (arrs != null && arrs.length == 2) {
                        account = arrs[1];
                    }
                }
            }

            if(SiteHelper.isProfilePresentForCredentials(dbHelper, userEmailOrServerAddress, account)) {
                try {
                    final int MDMMAMProfileID = getConfiguredMDMMAMAccountId(dbHelper);
                    // -1 means the profile table has no rows even though a match was reported, so
                    // the user is sent to the MDM screen.
                    if (MDMMAMProfileID != -1) {
                        final DSClientExecutionContext clientExecutionContext = new DSClientExecutionContext(null, applicationContext);
                        final ProfileData profileData = ProfileManager.getProfile(dbHelper, MDMMAMProfileID);
                        if (profileData != null) {
                            // onReEnroll runs before onReEnrollComplete. A missing profile skips
                            // both calls but still yields the launch intent.
                            profileData.onReEnroll(applicationContext);
                            profileData.onReEnrollComplete(clientExecutionContext, applicationContext);
                        }
                        mamAccountReEnrollIntent = LaunchIntentClient.getLaunchIntent(applicationContext, new Intent(), false);
                    } else {
                        mamAccountReEnrollIntent = new Intent(context, AllInOneActivity.class);
                        mamAccountReEnrollIntent.putExtra("typeOfServerIntentKey", ServerType.MDM_TYPE.name());
                    }
                } catch (DeliveryServicesException e) {
                    e.printStackTrace();
                    // A failed re-enroll still returns the normal launch intent rather than a
                    // setup screen.
                    mamAccountReEnrollIntent = LaunchIntentClient.getLaunchIntent(applicationContext, new Intent(), false);
                }
            } else {
                final int MDMMAMProfileID = getConfiguredMDMMAMAccountId(dbHelper);
                // Removes the first configured account, if there is one, before the add flow
                // starts; with no profile rows the delete does nothing.
                deleteAnyMAMAccountConfigured(applicationContext, dbHelper, MDMMAMProfileID);
                mamAccountReEnrollIntent = getMAMAccountAddIntent(context, userEmailOrServerAddress, userName, password);
            }
        }

        return mamAccountReEnrollIntent;
    }


    public static boolean isMAMAccountPresentWithAddress(final Context context, String serverAddress) {
        final AndroidDatabaseHelper dbHelper = AndroidDatabaseHelper.getHelper(context);
        return SiteHelper.isProfilePresentWithServerAddress(dbHelper, serverAddress);
    }

    public static boolean isAnyMAMAccountConfigured(final Context context) {
        final AndroidDatabaseHelper dbHelper = AndroidDatabaseHelper.getHelper(context);
        return SiteHelper.isAnyAccountConfigured(dbHelper);
    }

    /**
     * Resolves the first profile's id and delegates to the private overload, so it does nothing
     * when no profile exists.
     */
    public static void deleteAnyMAMAccountConfigured(final Context context) {
        final AndroidDatabaseHelper dbHelper = AndroidDatabaseHelper.getHelper(context);
        final int MDMMAMProfileID = getConfiguredMDMMAMAccountId(dbHelper);
        deleteAnyMAMAccountConfigured(context, dbHelper, MDMMAMProfileID);
    }

    /**
     * Takes the _id of the first row the profile query returns, or -1 when the query returns no
     * rows. When several profiles exist, the query's row order decides which one is used.
     */
    private static int getConfiguredMDMMAMAccountId(AndroidDatabaseHelper dbHelper) {
        Cursor profileCursor = SiteHelper.getAllProfilesWithColumns(dbHelper, new String[]{"_id", "siteType"});
        int profileId = -1;
        if (profileCursor.moveToFirst()) {
            profileId = profileCursor.getInt(profileCursor.getColumnIndex("_id"));
        }
        profileCursor.close();
        return profileId;
    }

    /**
     * Does nothing for -1. DeliveryServicesException is logged and swallowed, so callers cannot
     * tell whether the deletion succeeded.
     */
    private static void deleteAnyMAMAccountConfigured(final Context context, final AndroidDatabaseHelper dbHelper,
                                                      final int MDMMAMProfileID) {
        logger.i("delete configured account.");
        if (MDMMAMProfileID != -1) {
            try {
                DSClientExecutionContext executionContext = new DSClientExecutionContext(null, context);
                if (ProfileManager.getProfile(dbHelper, MDMMAMProfileID) != null) {
                    ProfileController profileController = ProfileController.getInstance(context, MDMMAMProfileID);
                    // On Theseus servers the stored preference decides whether the device is also
                    // de-registered; on other servers it always is.
                    if ((ServerVersion.isTheseus(context))) {
                        ProfileControllerConstants profileControllerConstants;
                        boolean shouldDeRegisyter = WorkUtils.getShouldDeRegister(context);
                        if (shouldDeRegisyter) {
                            profileControllerConstants = ProfileControllerConstants.DELETE_ACCOUNT_AND_DEREGISTER;
                        } else {
                            profileControllerConstants = ProfileControllerConstants.DELETING_ACCOUNT;
                        }
                        logger.i("Deleting account and de-registering the device ? " + WorkUtils.getShouldDeRegister(context));
                        profileController.doOperation(executionContext, profileControllerConstants);
                    } else {
                        logger.i("Deleting account and de-registering the device.");
                        profileController.doOperation(executionContext, ProfileControllerConstants.DELETE_ACCOUNT_AND_DEREGISTER);
                    }
                    // If this throws, the deleteAccount call below is skipped and the error is
                    // only logged.
                    executionContext.throwIfCancelled();
                }
                // Remove profile irrespective of de-registering
                logger.d("calling delete account");
                // Also runs when getProfile returned null; in that case only the controller
                // operation is skipped.
                ProfileManager.getInstance().deleteAccount(executionContext, dbHelper, MDMMAMProfileID);
            } catch (DeliveryServicesException e) {
                logger.e("Error deleting configured account", e);
            }
        }
    }

    /**
     * Reads the profile's inactivityTimer column and returns 30 when no row matches the profile
     * id.
     */
    public static long getInactivityTimer(Context context, int profileID) {
        long inactivityTimer = 30; //default: 30
        final AndroidDatabaseHelper dbHelper = AndroidDatabaseHelper.getHelper(context);
        Cursor profileCursor = SiteHelper.getProfileWithColumns(dbHelper, profileID, new String[]{"_id", "inactivityTimer"});
        if (profileCursor.moveToFirst()) {
            inactivityTimer = profileCursor.getLong(profileCursor.getColumnIndex("inactivityTimer"));
        }
        profileCursor.close();
        return inactivityTimer;
    }

    /**
     * A null profile never needs an auth check; both overloads return false for it.
     */
    public static boolean shouldCheckForAuth(ProfileData profile) {
        return profile != null ? profile.shouldCheckForAuth() : false;
    }

    public static boolean shouldCheckForAuth(ProfileData profile, int timeOutInSeconds) {
        return profile != null ? profile.shouldCheckForAuth(timeOutInSeconds) : false;
    }

    /**
     * Returns 0 when no row matches the profile id.
     */
    public static long getContainerSelfDestructPeriod(Context context, int profileID) {
        long containerSelfDestructPeriod = 0; //default: 0
        final AndroidDatabaseHelper dbHelper = AndroidDatabaseHelper.getHelper(context);
        Cursor profileCursor = SiteHelper.getProfileWithColumns(dbHelper, profileID, new String[]{"_id", "containerSelfDestructPeriod"});
        if (profileCursor.moveToFirst()) {
            containerSelfDestructPeriod = profileCursor.getLong(profileCursor.getColumnIndex("containerSelfDestructPeriod"));
        }
        profileCursor.close();
        return containerSelfDestructPeriod;
    }

    public static boolean shouldBlockDNSFromUnmanagedAppInFullVPN(Context context, int profileID) {
        boolean shouldBlockDNSFromUnmanagedAppInFullVPN = false; //default: don't block
        final AndroidDatabaseHelper dbHelper = AndroidDatabaseHelper.getHelper(context);
        Cursor profileCursor = SiteHelper.getProfileWithColumns(dbHelper, profileID, new String[]{"_id", "blockDnsFromUnmanagedAppInFullVpn"});
        if (profileCursor.moveToFirst()) {
            // Any non-zero stored integer counts as true; a missing row gives false.
            shouldBlockDNSFromUnmanagedAppInFullVPN = profileCursor.getInt(profileCursor.getColumnIndex("blockDnsFromUnmanagedAppInFullVpn")) != 0;
        }
        profileCursor.close();
        return shouldBlockDNSFromUnmanagedAppInFullVPN;
    }

    /**
     * Does nothing when the execution context or its application context is null. The refresh runs
     * on a new thread, so onSuccess and onFail are called on that thread, and the callback may be
     * null.
     */
    public static void refreshPolicies(final DSClientExecutionContext clientExecutionContext, final int profileID,
                                       final DeviceInfoFragment.RefreshPolicyCallback refreshPolicyCallback) {
        if (clientExecutionContext != null && clientExecutionContext.getApplicationContext() != null) {
            Thread refreshPolicyThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ProfileController profileController = ProfileController.getInstance(clientExecutionContext.getApplicationContext(), profileID);
                        profileController.doOperation(clientExecutionContext, ProfileControllerConstants.REFRESH_APPS_LIST);
                        if (refreshPolicyCallback != null) {
                            refreshPolicyCallback.onSuccess();
                        }
                    } catch (DeliveryServicesException e) {
                        logger.e("Error occurred refreshing apps.", e);
                        if (refreshPolicyCallback != null) {
                            refreshPolicyCallback.onFail(e);
                        }
                    }
                }
            });

            refreshPolicyThread.start();
        }
    }
    /**
     * Starts an app stock-take for the first configured account once more than 8 hours have passed
     * since the stored last stock-take time. A stored time of 0 leaves diff at 0, and a time in
     * the future gives a negative diff; in both cases nothing runs. For example, a last run 9
     * hours ago gives 32,400,000 ms, which is above the 28,800,000 ms limit, so the thread starts.
     */
    public static void checkForAppUpdatesSafely(final Context context) {
        long lastStockTakeTs = WorkUtils.getLastStockTakeTime(context);
        long diff = 0;
        if(lastStockTakeTs != 0) {
            diff = System.currentTimeMillis() - lastStockTakeTs;
        }

        if(diff > (8 * 60 * 60 * 1000)) {
            final DSClientExecutionContext clientExecutionContext = new DSClientExecutionContext(null, context);
            if (clientExecutionContext.getApplicationContext() != null) {
                Thread stockTakeThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final AndroidDatabaseHelper dbHelper = AndroidDatabaseHelper.getHelper(context);
                            // The account id is resolved on the worker thread, so this database
                            // read stays off the caller's thread; the id is -1 when no profile
                            // exists.
                            int accountId = getConfiguredMDMMAMAccountId(dbHelper);
                            ProfileController profileController = ProfileController.getInstance(clientExecutionContext.getApplicationContext(), accountId);
                            profileController.doOperation(clientExecutionContext, ProfileController.ProfileOperation.MAMStockTake);
                        } catch (DeliveryServicesException e) {
                            logger.e("Error occurred refreshing apps.", e);
                        }
                    }
                });

                stockTakeThread.start();
            }
        }
    }
}
