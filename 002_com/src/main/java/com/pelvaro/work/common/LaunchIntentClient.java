/*
 * Chooses which screen the app opens at launch, from the stored accounts and the device-management
 * state. The main getLaunchIntent reads the first saved profile: a siteType 5 account goes to the
 * MDM helper, and any other account gets the web-store intent. That intent may then be swapped for
 * an offline sign-in or passed through an auth check. With no profile, an ordered chain of
 * device-owner, setup-wizard, work-profile and invitation checks runs, ending at the
 * first-time-use screen. A second overload finds an account by thumbprint and store URL, and the
 * getWebStoreLaunchIntent variants build the AllInOneActivity intents that both paths share.
 */
package com.pelvaro.work.common;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.os.PersistableBundle;
import android.provider.Settings;

import com.pelvaro.work.EMM.AndroidWork.AndroidWorkProvider;
import com.pelvaro.work.EMM.AndroidWork.SilentEnrollmentActivity;
import com.pelvaro.work.EMM.EMMUtil;
import com.pelvaro.work.ServerType;
import com.pelvaro.work.activities.AllInOneActivity;
import com.pelvaro.work.activities.CopeActivity;
import com.pelvaro.work.activities.CosuActivity;
import com.pelvaro.work.activities.SignInActivity;
import com.pelvaro.work.activities.params.SignInActivityParams;
import com.pelvaro.work.common.activities.FTUActivity;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Site;
import com.pelvaro.work.database.helpers.SiteHelper;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.presenters.impl.AuthControllerPresenterImpl;
import com.pelvaro.work.security.EntropySecretVault;
import com.pelvaro.work.security.GenericSecretVault;
import com.pelvaro.work.security.SecretVaultUtil;
import com.tellelin.R;
import com.tellelin.Util;
import com.tellelin.android.util.Utils;
import com.tellelin.autodiscovery.NetworkDiscoveryException;
import com.tellelin.configuration.AdminUtil;
import com.tellelin.service.UpgradeService;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

public class LaunchIntentClient {
    private static final Logger m_logger = Logger.getLogger("LaunchIntentClient");

    /**
     * Lets a caller take over handling of the auto-discovery network failure raised on the
     * invitation or injection path; without it the failure is shown as an alert or only logged.
     */
    public interface GetLaunchIntentCallback {
        void handleException(Exception e);
    }

    /**
     * Passes a null callback, so a discovery failure falls back to the main-thread alert or a log
     * line.
     */
    public static Intent getLaunchIntent(Context context, Intent intent, boolean shouldCheckAuth) {
        return getLaunchIntent(context, intent, shouldCheckAuth, null);
    }

    /**
     * Returns an intent on every normal path; each branch assigns launchIntent exactly once, apart
     * from the replacements made after the web-store intent is built.
     */
    public static Intent getLaunchIntent(Context context, Intent intent, boolean shouldCheckAuth,
            GetLaunchIntentCallback callback) {
        Intent launchIntent;
        // Both upgrade checks run on every call, before any profile row is read.
        SecretVaultUtil.checkAndPerformSecretVaultUpgrade(context);
        UpgradeService.checkAndMigrateShaHash(context);
        // Only the _id and siteType columns are fetched, and only the first row is used, so with
        // several accounts the first row the query returns decides the screen.
        Cursor c = SiteHelper.getAllProfilesWithColumns(AndroidDatabaseHelper.getHelper(context), new String[] { "_id", "siteType" });
        if (c.moveToFirst()) {
            m_logger.d("Account found. Logging in to the first account");
            /* We need to first check the account type. If its a MDM account then its a special case. */
            if (c.getInt(c.getColumnIndex("siteType")) == 5) {
                launchIntent = TellelinHelper.getMDMAccountLaunchIntent(context, c);
            } else {
                launchIntent = getWebStoreLaunchIntent(context, c);
                // The row id is read back from the intent just built, which carries it on both the
                // PIN and the AllInOneActivity paths; it falls back to -1 if absent. When this
                // branch applies, the auth check below is skipped.
                if (GenericSecretVault.getUserEntropyEnabled(context) && !EntropySecretVault.isOpen() && WorkUtils.isSecureHubSignedIn(context)) {
                    m_logger.d("UE is on and cookie is not sync, now start offline auth");
                    int accountDBRowId = launchIntent.getIntExtra("accountDBRowIdIntentKey", -1);
                    launchIntent = SignInActivity.getLaunchIntent(context, new SignInActivityParams(accountDBRowId, false, SignInActivity.SignInMode.OFFLINE_ONLY, 10011));
                }
                else {
                    // For all other account types we may have to launch the Web Store based on
                    // whether the auth has succeeded or not.
                    if (shouldCheckAuth) {
                        // shouldCheckAuth is always true here, so the auth client is always asked
                        // to check.
                        launchIntent = new AuthIntentClient(context, launchIntent).authCheck(
                                shouldCheckAuth);
                    }
                }
            }
        } else {
            // With no profile rows, the branches below are tried in order and the first match
            // wins. The empty cursor is still passed to the MDM helper.
            if (TellelinHelper.isMDMLegacyUpgrade(context)) {
                // The primary MDM account exists even though there is no account in the sites
                // table. So try to launch the MDM login activity directly.
                launchIntent = TellelinHelper.getMDMAccountLaunchIntent(context, c);
            } else if (EMMUtil.isDeviceOwner(context) && EMMUtil.getBindDeviceAdminTargetUsers(context).size() == 1) {
                m_logger.i("COPE mode detected");
                launchIntent = new Intent(context, CopeActivity.class);
                // NEW_TASK lets a non-Activity context start it, and CLEAR_TASK removes whatever
                // task was already running.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            } else if (Util.ATLEAST_MARSHMALLOW && EMMUtil.isDeviceOwner(context) && !WorkUtils.isDeviceProvisioningCompleteInDeviceOwnerMode(context) && intent.getExtras() != null) {
                m_logger.i("Device Provisioning is not complete yet. Enabling lock task mode");
                // The CosuActivity component is enabled before an intent targeting it is returned.
                CosuActivity.enableComponent(context, true);
                launchIntent = new Intent(context, CosuActivity.class);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // Copy admin extra's back to android intent
                SharedPreferences sharedPref = context.getSharedPreferences("BundleExtra", Context.MODE_PRIVATE);
                // Rebuilds the saved admin extras from the BundleExtra preferences; only String,
                // Integer, Boolean, Double and Long values are copied, so floats and string sets
                // are dropped.
                Map<String, ?> pref_entries = sharedPref.getAll();
                PersistableBundle persistableBundle = new PersistableBundle();
                m_logger.i("Adding admin extras's here...");
                for (String keys : pref_entries.keySet()) {
                    if (pref_entries.get(keys) instanceof String) {
                        persistableBundle.putString(keys, (String) pref_entries.get(keys));
                    } else if (pref_entries.get(keys) instanceof Integer) {
                        persistableBundle.putInt(keys, ((Integer) pref_entries.get(keys)).intValue());
                    } else if (pref_entries.get(keys) instanceof Boolean) {
                        persistableBundle.putBoolean(keys, ((Boolean) pref_entries.get(keys)).booleanValue());
                    } else if (pref_entries.get(keys) instanceof Double) {
                        persistableBundle.putDouble(keys, ((Double) pref_entries.get(keys)).doubleValue());
                    } else if (pref_entries.get(keys) instanceof Long) {
                        persistableBundle.putLong(keys, ((Long) pref_entries.get(keys)).longValue());
                    }
                }

                // The bundle is put into the caller's intent first, then every extra of that
                // intent is copied to launchIntent, so CosuActivity gets the original extras plus
                // the rebuilt admin bundle.
                intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE,persistableBundle);
                launchIntent.putExtras(intent.getExtras());
            }

            else if (Util.ATLEAST_MARSHMALLOW && isSetupWizardLaunched(intent) && !isDeviceProvisioned(context))
                {
                    m_logger.i("Adding Device Owner Flow during setup wizard");
                    launchIntent = new Intent();
                    // Builds the system managed-device provisioning request with this app's admin
                    // component. It also sets the is_setup_wizard flag, which
                    // isSetupWizardLaunched checks by key alone.
                    launchIntent.setAction(DevicePolicyManager.ACTION_PROVISION_MANAGED_DEVICE);
                    launchIntent.putExtra(
                            DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME,
                            AndroidWorkProvider.getComponentName(context));
                    launchIntent.putExtra("is_setup_wizard", true);
                }
            else if (AdminUtil.isWorkProfileProvisioned(context) && !EMMUtil.isDeviceOwner(context)) {
                m_logger.d("Doing Silent Enrollment after profile provisioning");
                // The boolean result is ignored; lock task starts only on Oreo or later, with one
                // bind-target user and an Activity context.
                enableLockTaskForCOPE(context);
                launchIntent = getSilentEnrollmentIntent(context);
            } else {
                m_logger.d("No account found. Launching FTU flow");
                // A null result means neither an invitation nor an injection was found, which
                // selects the first-time-use screen.
                launchIntent = TellelinHelper.getMDMInvitationOrInjectionIntent(context, intent);
                if (launchIntent == null) {
                    launchIntent = new Intent(context, FTUActivity.class);
                } else {
                    String hostName = null;
                    if (launchIntent.getStringExtra("invitation") != null) {
                        // An invitation takes its host from the incoming intent's data URI;
                        // otherwise the stored server address is used.
                        hostName = getHostnameFromInvitationURL(intent.getData().toString());
                    } else {
                        hostName = WorkUtils.getZDMServerAddress(context);
                    }

                    try {
                        // Its return value is not used, and whatever it throws, the invitation or
                        // injection intent is still returned.
                        TellelinHelper.getServerInfoFromTellelinDatabase(context, hostName);
                    } catch (NetworkDiscoveryException e) {
                        m_logger.e("Auto Discovery Services Network exception", e);

                        if (callback != null) {
                            callback.handleException(e);
                        } else {
                            // An alert can only be shown from the main thread; on any other thread
                            // the failure is just logged.
                            if (Looper.myLooper() == Looper.getMainLooper()) {
                                Utils.displayAlertInAgent(context,
                                        context.getString(R.string.autentTrustError));
                            } else {
                                m_logger.e(
                                        "Not showing any info to user as Current Thread is not Main Thread");
                            }
                        }
                    } catch (Exception e1) {
                        m_logger.e("Exception in getting server info", e1);
                    }
                }
            }
        }
        // Closed once after all branches, since the profile cursor stays open through every path
        // above.
        c.close();
        return launchIntent;
    }

    /**
     * Returns true only when it actually started lock task. The package is allowed for lock task
     * through setLockTaskPackages before startLockTask, so the app runs pinned as an allowed
     * package.
     */
    private static boolean enableLockTaskForCOPE(Context context) {
        // Enable lockTask mode for COPE devices.
        if (!Util.ATLEAST_OREO) {
            return false;
        }
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(
                Context.DEVICE_POLICY_SERVICE);
        if (dpm.getBindDeviceAdminTargetUsers(AndroidWorkProvider.getComponentName(context)).size()
                == 1 && context instanceof Activity) {
            m_logger.e("Setting setlocktask package and start lock task.");
            dpm.setLockTaskPackages(AndroidWorkProvider.getComponentName(context),
                    new String[] { context.getPackageName() });
            ((Activity) context).startLockTask();
            return true;
        } else {
            return false;
        }

    }

    /**
     * Unlike the cursor overload, this one runs no upgrades, PIN or auth checks. A missing site or
     * a site id of -1 raises DeliveryServicesException with StatusProfileNotFound instead of
     * returning null.
     */
    public static Intent getLaunchIntent(AndroidDatabaseHelper dbHelper, Context context,
            String thumbPrint, String storeYURL) throws DeliveryServicesException {
        Intent launchIntent = null;
        Site site = SiteHelper.getAccount(dbHelper, thumbPrint, storeYURL);
        if (site == null || site.m_siteId == -1) {
            m_logger.e("Store with this ID has not been found");
            throw new DeliveryServicesException(AsyncTaskStatus.StatusProfileNotFound);
        }

        m_logger.d("Account found. Logging in to the first account");
        // We need to first check the account type. If its a MDM account then its a special case.
        if (site.m_siteType == 5) {
            m_logger.d("MDM Account launch intent");
            launchIntent = TellelinHelper.getMDMAccountLaunchIntent(context, site);
        } else {
            m_logger.d("Web Store launch intent");
            launchIntent = getWebStoreLaunchIntent(context, site);
        }
        return launchIntent;
    }

    /**
     * For server types other than MAM and MAM_MDM, it returns AllInOneActivity with only the
     * server type and no account row id. MAM types delegate to the method below, which can return
     * null.
     */
    public static Intent getWebStoreLaunchIntent(Context context) {
        m_logger.d("getWebStoreLaunchIntent() called");
        ServerType serverType = WorkUtils.getServerType(context);
        m_logger.d("getWebStoreLaunchIntent: serverType=" + serverType);
        if (!(serverType == ServerType.MAM_MDM_TYPE || serverType == ServerType.MAM_TYPE)) {
            m_logger.d("getWebStoreLaunchIntent: MDM only.");
            Intent intent = new Intent(context, AllInOneActivity.class);
            intent.putExtra("typeOfServerIntentKey", serverType.name());
            return intent;
        }
        return getWebStoreLaunchIntentForMAM(context);

    }

    /**
     * Returns null when there are no profiles or when the first profile is the MDM type; it never
     * looks past the first row.
     */
    private static Intent getWebStoreLaunchIntentForMAM(Context context) {
        m_logger.d("getWebStoreLaunchIntentForMAM: ");
        Intent mainScreenIntent = null;
        Cursor c = SiteHelper.getAllProfilesWithColumns(AndroidDatabaseHelper.getHelper(context), new String[] { "_id", "siteType" });
        if (c.moveToFirst()) {
            int siteType = c.getInt(c.getColumnIndex("siteType"));
            //MDM site must not be considered as viable candidate for populating the MAM site.
            if (siteType != 5) {
                mainScreenIntent = getWebStoreLaunchIntent(context, c);
            }
        }
        c.close();
        return mainScreenIntent;
    }


    /**
     * Builds the Web Store launch intent for the account at the cursor's current row, or the
     * pending PIN creation intent if one is required.
     */
    private static Intent getWebStoreLaunchIntent(Context context, Cursor c) {
        // The PIN path is taken only when creation is required and the presenter holds an intent.
        // Otherwise AllInOneActivity gets the row id and MAM_MDM_TYPE when MDM-enrolled, else
        // MAM_TYPE.
        AuthControllerPresenterImpl authControllerPresenterImpl = AuthControllerPresenterImpl.getInstance();
        if (authControllerPresenterImpl.isPinCreationRequired()
                && authControllerPresenterImpl.getPinCreationIntent() != null) {
            m_logger.d("getWebStoreLaunchIntent: pin creation intent");
            Intent intent = authControllerPresenterImpl.getPinCreationIntent();
            intent.putExtra("accountDBRowIdIntentKey", c.getInt(c.getColumnIndex("_id")));
            return intent;
        } else {
            Intent intent = new Intent(context, AllInOneActivity.class);
            intent.putExtra("accountDBRowIdIntentKey", c.getInt(c.getColumnIndex("_id")));
            intent.putExtra("typeOfServerIntentKey", WorkUtils.isMDMEnrolled(context) ? ServerType.MAM_MDM_TYPE.name() : ServerType.MAM_TYPE.name());
            return intent;
        }
    }


    /**
     * Never consults PIN state, and marks the intent with tiffanyStore set to true.
     */
    private static Intent getWebStoreLaunchIntent(Context context, Site site) {
        Intent intent = new Intent(context, AllInOneActivity.class);
        intent.putExtra("accountDBRowIdIntentKey", site.m_siteId);
        intent.putExtra("typeOfServerIntentKey", WorkUtils.isMDMEnrolled(context) ? ServerType.MAM_MDM_TYPE.name() : ServerType.MAM_TYPE.name());
        intent.putExtra("tiffanyStore", true);
        return intent;
    }

    /**
     * Example: for ".../enroll?s=mdm.test%3A8443&u=a" the query becomes "s=mdm.test%3A8443&u=a",
     * the s value decodes to "mdm.test:8443", and the port is cut to give "mdm.test". It returns
     * null when no s key is present.
     */
    private static String getHostnameFromInvitationURL(String invitationURL) {

        String hostName = null;
        if (invitationURL != null) {
            //Extract the Query String from the Deeplink.
            int qPos = invitationURL.indexOf("enroll?");
            // 7 is the length of "enroll?". If that text is absent, qPos is -1 and parsing starts
            // at the seventh character of the whole URL.
            String queryString = invitationURL.substring(qPos+7);
            String elements[] = queryString.split("[&]");
            for (String e : elements) {
                int eqPos = e.indexOf('=');
                // Pieces with no '=' or an empty key are skipped.
                if (eqPos > 0) {
                    String key = e.substring(0,eqPos);
                    try {
                        String val = URLDecoder.decode(e.substring(eqPos+1), "UTF-8");
                        if (key.equals("s")) {
                            hostName = val;
                            //check if host name also contains port
                            int portPosIndex = hostName.indexOf(':');
                            if (portPosIndex > 0) {
                                hostName = hostName.substring(0,portPosIndex);
                            }
                            break;
                        }
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                        return null;
                    }
                }
            }
        }
        return hostName;
    }

    private static Intent getSilentEnrollmentIntent(Context context) {
        return new Intent(context, SilentEnrollmentActivity.class);
    }

    /**
     * Only the key's presence matters, so a false value still counts as launched.
     */
    public static boolean isSetupWizardLaunched(Intent intent) {
        return intent.hasExtra("is_setup_wizard");
    }

    /**
     * Reads 0 when the setting is missing, which counts as not provisioned.
     */
    private static boolean isDeviceProvisioned(Context context) {
        return Settings.Global.getInt(
                context.getContentResolver(),
                Settings.Global.DEVICE_PROVISIONED,
                0 /* default */) != 0;
    }
}
