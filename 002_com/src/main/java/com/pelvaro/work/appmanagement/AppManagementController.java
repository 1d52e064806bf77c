/*
 * Manages the apps a user can reach through one profile: it launches them, installs and uninstalls
 * them, and keeps the local application table in step with the store server. Each profile row id
 * maps to one shared controller. The controller holds that profile's ProfileData, which supplies
 * the service clients, and a database helper used to read and write Application rows. Most public
 * methods follow one order. They first look up or refresh the Application row, then run a
 * ProfileController pre-condition operation, then call a remote service, and last hand an Intent
 * to the visible Activity on the UI thread. They call throwIfCancelled on the execution context
 * between these steps so that a cancelled request stops early. enumerateResource reloads every
 * resource inside one database transaction and then tells the registered listeners which
 * subscriptions differ from what is installed.
 */
package com.pelvaro.work.appmanagement;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.pelvaro.mdx.agent.subsystem.MDXAgent;
import com.pelvaro.work.EMM.EMMUtil;
import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.MAM.encryption.WorxCrypto;
import com.pelvaro.work.activities.ActivitiesManager;
import com.pelvaro.work.activities.AllInOneActivity;
import com.pelvaro.work.activities.MSALActivity;
import com.pelvaro.work.analytics.AnalyticsHelper;
import com.pelvaro.work.common.Constants;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Application;
import com.pelvaro.work.database.Dao.SiteServices;
import com.pelvaro.work.database.helpers.AccountServicesHelper;
import com.pelvaro.work.database.helpers.ApplicationHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.DeliveryServicesResult;
import com.pelvaro.work.deliveryservices.mdmservice.AppInstallDto;
import com.pelvaro.work.deliveryservices.mdmservice.AppUninstallDto;
import com.pelvaro.work.deliveryservices.mdmservice.MDMServiceClient;
import com.pelvaro.work.deliveryservices.mdmservice.MDMServiceError;
import com.pelvaro.work.deliveryservices.policyservice.DSPoliciesResult;
import com.pelvaro.work.deliveryservices.policyservice.parser.PoliciesContentHandler;
import com.pelvaro.work.deliveryservices.policyservice.parser.PolicyParserCallback;
import com.pelvaro.work.deliveryservices.storeservice.StoreServiceClient;
import com.pelvaro.work.deliveryservices.storeservice.SubscriptionUpdateDto;
import com.pelvaro.work.deliveryservices.storeservice.parser.IResourceParserCallback;
import com.pelvaro.work.deliveryservices.storeservice.parser.Resource;
import com.pelvaro.work.deliveryservices.storeservice.parser.ResourcesContentHandler;
import com.pelvaro.work.deliveryservices.storeservice.parser.SingleResourceParserCallback;
import com.pelvaro.work.deliveryservices.storeservice.results.DSDownloadICAFileResult;
import com.pelvaro.work.deliveryservices.storeservice.results.DSResourcesResult;
import com.pelvaro.work.deliveryservices.storeservice.results.DSSubscriptionResult;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.deliveryservices.utilities.StoreFrontUtilities;
import com.pelvaro.work.deliveryservices.webstore.AppJsonData;
import com.pelvaro.work.deliveryservices.webstore.WebStoreClient;
import com.pelvaro.work.deliveryservices.webstore.WebStoreClientNew;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.exception.PolicyComplianceException;
import com.pelvaro.work.fragments.WebstoreAndAppsGridFragment;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileController;
import com.pelvaro.work.profile.ProfileControllerConstants;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.profile.ProfileHelper;
import com.pelvaro.work.profile.ProfileManager;
import com.pelvaro.work.util.ConnectivityUtils;
import com.pelvaro.work.util.ContentHandlersUtils;
import com.pelvaro.work.util.DeviceUtils;
import com.pelvaro.work.util.InstallerUtils;
import com.pelvaro.work.util.PackageManagerUtils;
import com.pelvaro.work.util.ShortcutsUtil;
import com.pelvaro.work.util.UriUtils;
import com.pelvaro.work.util.apk.manifest.ApplicationFilter;
import com.pelvaro.work.webview.WebViewActivity;
import com.pelvaro.work.webview.WebViewLauncherUtils;
import com.tellelin.R;
import com.tellelin.Util;
import com.tellelin.android.util.Utils;
import com.tellelin.gui.NPNotification;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Instances are normally obtained through getInstance, so every caller that asks for the same
 * profile shares the same listeners and the same enumeration lock.
 */
public class AppManagementController {
    /**
     * Passed to the store service as the last argument of the ICA file request.
     */
    private static final String AndroidReceiverDeviceId = "AndroidReceiver";
    /**
     * The ICA file is always written under this single name, so each Hdx launch overwrites the
     * file left by the previous launch.
     */
    private static final String ICA_FILE_NAME = "temp.ica";
    private static final String ICA_MIME_TYPE = "application/x-ica";
    private static final Logger m_logger = Logger.getLogger(AppManagementController.class);
    /**
     * Shared by all threads. It is read and written only inside the synchronized static methods
     * getInstance and removeController. An entry stays until removeController is called for its
     * profile.
     */
    private static HashMap<Integer, AppManagementController> m_controllers = new HashMap(); //keyed by: profileRowId

    public static final String AndroidReceiverPackageName = "com.pelvaro.Receiver";

    /**
     * Held for the whole of enumerateResource, so two enumerations on the same controller run one
     * after the other and never interleave their database transactions.
     */
    private Object m_ResourceEnumerationLock = new Object();
    private ProfileData m_profileData;
    private AndroidDatabaseHelper m_helper;
    /**
     * A plain HashSet with no locking. Adding a listener while publishSubscriptionUpdate iterates
     * over the set on another thread is not guarded here.
     */
    private Set<AppSubscriptionUpdateListener> subscriptionUpdateListeners = new HashSet<AppSubscriptionUpdateListener>();

    /***
     * NOTE:Test use only !!!!!! Use extreme care when using this constructor. Be absolutely sure you know what you are doing.
     * This constructor is only called from test code and should never be called from any of the production code.
     * @param testMode
     * @param profile
     * @param helper
     */
    public AppManagementController(boolean testMode, ProfileData profile, AndroidDatabaseHelper helper) {
        // The only difference from the private constructor is this guard, which makes a false flag
        // fail at once.
        if (!testMode)
            throw new IllegalArgumentException("Cannot call this from production code.");

        m_profileData = profile;
        m_helper = helper;
    }

    /***
     * Used by getInstance to create the controller of a profile.
     */
    private AppManagementController(ProfileData profile, AndroidDatabaseHelper helper) {
        m_profileData = profile;
        m_helper = helper;
    }

    /**
     * Synchronized on the class so that two threads asking for a new profile at the same time
     * cannot each build a controller. The second caller finds the entry the first one stored.
     */
    public static synchronized AppManagementController getInstance(Context baseContext,
                                                                   int profileRowId) throws DeliveryServicesException {
        // -1 is treated as "no profile" and is rejected before the map or the database is touched.
        if (profileRowId == -1)
            throw new DeliveryServicesException(AsyncTaskStatus.StatusProfileNotFound);

        AppManagementController appManagementController = null;
        if (m_controllers.containsKey(profileRowId)) {
            appManagementController = m_controllers.get(profileRowId);
        } else {
            // The profile is read from the database only once, when the controller is built. Later
            // changes to the stored profile row are not reloaded into an existing controller
            // unless removeController is called first.
            AndroidDatabaseHelper lHelper = AndroidDatabaseHelper.getHelper(baseContext);
            ProfileData profileData = ProfileManager.getProfile(lHelper, profileRowId);
            appManagementController = new AppManagementController(profileData, lHelper);
            m_controllers.put(profileRowId, appManagementController);
        }

        return appManagementController;
    }

    /***
     * Remove the AppManagementController for the given profile id.
     * @param profileRowId
     */
    public static synchronized void removeController(int profileRowId) {
        // Dropping the entry makes the next getInstance for this id build a fresh controller with
        // freshly loaded ProfileData. Listeners added to the old instance are not carried over.
        m_controllers.remove(profileRowId);
    }

    /**
     * Resolves the Application by database row id before launching. An empty dsResourceId skips
     * the identity check. This lets callers that only hold a row id launch without knowing the
     * resource id.
     */
    public void launchApplication(DSClientExecutionContext executionContext, Context applicationContext, int appRowId, String dsResourceId) throws DeliveryServicesException {
        Application application = ApplicationHelper.getApplication(m_helper, appRowId);
        if (application == null) {
            throw new DeliveryServicesException(AsyncTaskStatus.StatusApplicationRemoved);
        } else if (!TextUtils.isEmpty(dsResourceId)) {
            //ensure that the application row is what client was expecting. Check for resource id
            if (!application.m_dsResourceId.equalsIgnoreCase(dsResourceId)) {
                // A row id can be reused for a different resource after a refresh. A mismatch is
                // therefore reported as StatusApplicationRemoved, the same status as a missing
                // row.
                throw new DeliveryServicesException(AsyncTaskStatus.StatusApplicationRemoved);
            }
        }

        // Apps launched through this overload are never treated as auto-launched, so they must
        // already be marked installed.
        launchApplication(executionContext, applicationContext, application, false);
    }

    public void launchApplication(DSClientExecutionContext executionContext, Context applicationContext, String dsResourceId, boolean isAutoLaunched) throws DeliveryServicesException {
        // A row with m_id of -1 is treated like a missing row, so callers always get
        // StatusApplicationRemoved in both cases.
        Application application = ApplicationHelper.getApplicationByResourceId(m_helper, m_profileData.getProfileRowId(), dsResourceId);
        if (application == null || application.m_id == -1) {
            throw new DeliveryServicesException(AsyncTaskStatus.StatusApplicationRemoved);
        }

        launchApplication(executionContext, applicationContext, application, isAutoLaunched);
    }

    /**
     * The order of the checks decides which error a caller sees. The installed check comes first,
     * and auto-launches skip it. MAM apps are then launched without any network or login check.
     * Web and Hdx apps need a connection first and a logged-in profile second.
     */
    public void launchApplication(DSClientExecutionContext executionContext, Context applicationContext, Application application, boolean isAutoLaunched) throws DeliveryServicesException {
        ProfileController profileController = ProfileController.getInstance(applicationContext, m_profileData.getProfileRowId());
        if (!isAutoLaunched && !application.m_isInstalled) {
            throw new DeliveryServicesException(AsyncTaskStatus.StatusApplicationRemoved);
        }

        // MAM apps are handled before the connectivity test, so a MAM launch can proceed offline.
        // In that case launchMAMApp skips its subscription refresh.
        if (application.isMAMApp()) {
            launchMAMApp(executionContext, applicationContext, application, profileController);
        } else if (!ConnectivityUtils.isOnline(applicationContext)) {
            throw new DeliveryServicesException(AsyncTaskStatus.StatusNetworkNotAvailable);
        } else if (m_profileData.isLoggedIn() == false) {
            // not logged in: ask the user for credentials before launching
            m_logger.d("Web/Saas/Hdx app launch is requested but we are not logged in. Prompting the user for credentials");
            throw new DeliveryServicesException(AsyncTaskStatus.StatusAGAuthenticationCredentialsRequired);
        } else if (application.isPublishedContent()) {
            launchWebApp(executionContext, applicationContext, application, profileController); //this is published CONTENT (most likely a web link or enterprise web app)
        } else {
            AnalyticsHelper.sendCustomEventOnlyOnce(applicationContext, "app_launch", "HdxAppLaunchedOnceFromThisDevice", "HdxAppLaunchedOnceFromThisDevice");
            AnalyticsHelper.sendCustomEvent("app_launch", "hdxapplaunch", "hdxapp");
            //this is a Hdx app. Make sure we are logged in and then invoke receiver
            if (!PackageManagerUtils.isInstalledinDevice(applicationContext, AndroidReceiverPackageName)) {
                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorReceiverNotInstalled);
            }
            //perform a pre-condition so we are authenticated before we launch the ICA file.
            profileController.doOperation(executionContext, ProfileControllerConstants.HDX_APP_LAUNCH_PRE_CONDITION);
            Intent launchIntent = getICAFileLaunchIntent(executionContext, applicationContext, application);
            // When there is no UI callback the intent is built but never started, and the launch
            // ends silently.
            if (launchIntent != null) {
                IUIActivityCallback callback = executionContext.getUICallback();
                if (callback != null)
                    callback.launchActivity(launchIntent);
            }
        }
    }

    /**
     * Returns the launch URL with an SSO token, even when no activity is visible to open it. The
     * browser is started asynchronously on the UI thread, so the return value does not mean the
     * page was shown.
     */
    public String launchWebApp(DSClientExecutionContext executionContext, Context applicationContext, Application application, ProfileController profileController) throws DeliveryServicesException {
        AnalyticsHelper.sendCustomEvent("app_launch", "webapplaunch", "webapp");
        //launch the web app using worxweb
        final boolean isWorxWebInstalled = isWorxWebInstalled(m_profileData.getProfileRowId(), applicationContext);
        m_logger.i("Web/Saas/Hdx app launch is requested. Is SecureWeb installed ? " + isWorxWebInstalled);

        // The VPN pre-condition is chosen only when the app needs a VPN and the secure browser is
        // absent. Whenever the secure browser is installed, the plain web pre-condition is used,
        // even for apps that need a VPN.
        ProfileControllerConstants perConditionCheck = application.isVPNRequired() && !isWorxWebInstalled ? ProfileControllerConstants.VPN_WEB_SAAS_APP_LAUNCH_PRE_CONDITION :
                ProfileControllerConstants.WEB_SAAS_APP_LAUNCH_PRE_CONDITION;
        profileController.doOperation(executionContext, perConditionCheck);

        //get the pre-launched URL
        String launchUrl = getSSOPreLaunchURL(executionContext, applicationContext, application);
        // Only spaces are escaped. For example "a b" becomes "a%20b". Other characters pass
        // through unchanged.
        launchUrl = launchUrl.replaceAll(" ", "%20");
        final String modifiedURL = launchUrl;
        // The launch URL is fetched over the network, so cancellation is checked again before any
        // UI work is queued.
        executionContext.throwIfCancelled();
        IUIActivityCallback uiActivityCallback = executionContext.getUICallback();
        if (uiActivityCallback != null) {
            final Activity activity = uiActivityCallback.getVisibleActivity();
            if (activity != null && !activity.isFinishing()) {
                executionContext.throwIfCancelled();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // isWorxWebInstalled was captured before posting, so the branch reflects
                        // the install state when the launch began, not when the runnable runs.
                        if (isWorxWebInstalled) {
                            m_logger.i("Web/Saas/Hdx app are being launch in SecureWeb ");
                            WebViewLauncherUtils.launchWebViewInWorxWeb(activity, modifiedURL);

                        } else {
                            m_logger.e("Web/Saas/Hdx app cannot be launch as SecureWeb is not installed ");
                            displayAppOperationToast(executionContext, applicationContext, R.string.appNotLaunchable, application);

                        }
                    }
                });
            }
        }
        return launchUrl;
    }

    /**
     * Checks three packages in the local application table through
     * ApplicationHelper.isMAMAppInstalled: two fixed package names and an optional custom one from
     * the browser configuration. Any one of them counts as installed.
     */
    public boolean isWorxWebInstalled(int profileId, Context context) {
        //check if secure web with package name com.pelvaro.browser is installed
        boolean isOldSecureWebInstalled = ApplicationHelper.isMAMAppInstalled(m_helper, profileId, "com.pelvaro.browser");
        //check if secure web with package name com.pelvaro.browser.droid is installed
        boolean isNewSecureWebInstalled = ApplicationHelper.isMAMAppInstalled(m_helper, profileId, "com.pelvaro.browser.droid");
        //check if the custom secure web package id from the browser config is installed
        boolean isCustomAppWebInstalled = false;
        String customAppPackageId = WebViewLauncherUtils.getCustomSecureWebPackageId(context);
        // The custom package id is looked up only when the configuration supplies a non-empty
        // value. Otherwise it contributes false.
        if (!TextUtils.isEmpty(customAppPackageId)) {
            isCustomAppWebInstalled = ApplicationHelper.isMAMAppInstalled(m_helper, profileId, customAppPackageId);
        }
        return isOldSecureWebInstalled || isNewSecureWebInstalled || isCustomAppWebInstalled;
    }

    /**
     * Runs the MAM pre-condition even when the launch then returns early because the package is
     * missing.
     */
    private void launchMAMApp(DSClientExecutionContext executionContext, Context applicationContext, Application application, ProfileController profileController) throws DeliveryServicesException {
        AnalyticsHelper.sendCustomEvent("app_launch", "mdxapplaunch", "mdxapp");
        profileController.doOperation(executionContext, ProfileControllerConstants.MAM_APP_LAUNCH_PRE_CONDITION);

        // Returns quietly, with no error, when the package is not on the device or the row belongs
        // to a different profile. Callers cannot tell this apart from a successful launch.
        if (!PackageManagerUtils.isInstalledinDevice(applicationContext, application.getMAMPkgName()) || application.m_profileId != m_profileData.getProfileRowId()) {
            //don't launch if the package is not installed or belongs to another profile
            return;
        }
        // refresh the subscription status before launch so the stored app state is up to date
        if (Utils.isNetworkAvailable(applicationContext)) {
            m_logger.d("Checking app subscription status");
            // checkSubscriptionStatus throws when the app is disabled, unsubscribed or denied. An
            // online launch of such an app therefore fails before anything is started, while an
            // offline launch skips this check entirely.
            Resource resource = checkSubscriptionStatus(executionContext, application.getResourceDetailUrl());
            saveResourceInDatabase(executionContext, applicationContext, resource, null);
        }
        IUIActivityCallback callback = executionContext.getUICallback();
        if (callback != null) {
            Activity activity = callback.getVisibleActivity();
            if (activity != null && !activity.isFinishing()) {
                // The package manager's launch intent supplies only the component. A fresh intent
                // is built around it so that the action, category and NEW_TASK flag are set
                // explicitly.
                PackageManager manager = activity.getPackageManager();
                Intent i = manager.getLaunchIntentForPackage(application.getMAMPkgName());
                if (i != null) {
                    Intent intent = new Intent();
                    intent.setComponent(i.getComponent());
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                }
            }
        }
    }

    /**
     * The file is written to disk first. It is then exposed through a FileProvider content URI
     * with FLAG_GRANT_READ_URI_PERMISSION, so the handling app can read it without access to this
     * app's storage. CLEAR_TASK replaces any task the handler already had open.
     */
    protected Intent getICAFileLaunchIntent(DSClientExecutionContext executionContext, Context applicationContext, Application application) throws DeliveryServicesException {
        executionContext.throwIfCancelled();
        Uri icaFileUri = getICAFile(executionContext, applicationContext, application);
        executionContext.throwIfCancelled();
        Intent launchIntent = new Intent(Intent.ACTION_VIEW);
        launchIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The File must point to the same directory and name that getICAFile wrote. If either
        // constant changes on only one side, the intent will reference a file that does not exist.
        Uri fileProviderUri = FileProvider.getUriForFile(applicationContext, "com.tellelin.fileprovider", new File(Constants.apkFilePath, ICA_FILE_NAME));
        launchIntent.setDataAndType(fileProviderUri, ICA_MIME_TYPE);
        return launchIntent;
    }

    /**
     * Downloads the ICA content for the app from the store service, using the device's local IP
     * address as the device id. It writes the content to ICA_FILE_NAME inside
     * Constants.apkFilePath and returns a file URI to it.
     */
    protected Uri getICAFile(DSClientExecutionContext executionContext, Context applicationContext, Application application) throws DeliveryServicesException {
        StoreServiceClient client = m_profileData.getStoreServiceClient(executionContext);
        String deviceId = DeviceUtils.getLocalIPAddress();
        try {
            DSDownloadICAFileResult downloadIcaFile = client.getICAFile(executionContext, application.getICAFileLaunchURL(), deviceId, AndroidReceiverDeviceId);
            final String filename = ICA_FILE_NAME;
            FileOutputStream fos = null;
            File directory = new File(Constants.apkFilePath);
            // mkdir creates only the last directory level. If its parent is missing, mkdir fails,
            // and the FileOutputStream constructor below throws FileNotFoundException, which is
            // wrapped as a DeliveryServicesException.
            if (!directory.isDirectory()) {
                directory.mkdir();
            }
            File icaFile = new File(directory, filename);
            fos = new FileOutputStream(icaFile);
            try {
                // getBytes uses the platform default charset, which is UTF-8 on Android.
                byte[] icaFileContents = downloadIcaFile.icaFileStr.getBytes();
                fos.write(icaFileContents, 0, icaFileContents.length);
                // A cancel here throws after the file is written but before the stream is flushed.
                executionContext.throwIfCancelled();
                Uri appLaunchUri = Uri.fromFile(icaFile);
                fos.flush();
                return appLaunchUri;
            } finally {
                // Closing in finally releases the stream on every path, including the cancellation
                // thrown before the flush.
                fos.close();
            }
        } catch (FileNotFoundException e) {
            throw new DeliveryServicesException(e);
        } catch (IOException e) {
            throw new DeliveryServicesException(e);
        }
    }

    /**
     * Resolves the resource id within the given profile, not necessarily this controller's
     * profile, and then removes the app by its row id.
     */
    public void unInstallApplication(DSClientExecutionContext executionContext, Context applicationContext, int profileId, String resourceId) throws DeliveryServicesException {
        Application application = ApplicationHelper.getApplicationByResourceId(m_helper, profileId, resourceId);
        if (application == null) {
            m_logger.w(String.format("App %s does not exist in native side. Skip uninstallation", resourceId));
            throw new DeliveryServicesException(AsyncTaskStatus.StatusApplicationRemoved);
        }
        unInstallApplication(executionContext, applicationContext, application.m_id);
    }

    /**
     * Chooses among three paths. On an MDM-enrolled device the uninstall is requested from the MDM
     * service. On a non-enrolled device a MAM app goes to the system uninstaller. Anything else is
     * treated as a web link, which is marked not installed and has its home screen shortcut
     * removed.
     */
    public void unInstallApplication(DSClientExecutionContext executionContext, Context applicationContext, int rowId) throws DeliveryServicesException {
        executionContext.throwIfCancelled();
        Application application = ApplicationHelper.getApplication(m_helper, rowId);
        if (application == null) {
            throw new DeliveryServicesException(AsyncTaskStatus.StatusApplicationRemoved);
        } else if (WorkUtils.isMDMEnrolled(applicationContext)) {
            ProfileController profileController = ProfileController.getInstance(applicationContext, m_profileData.getProfileRowId());
            // The MDM pre-condition must succeed before the uninstall request is sent. A failure
            // here throws and leaves the row unchanged.
            profileController.doOperation(executionContext, ProfileControllerConstants.APP_UNINSTALL_MDM_PRE_CONDITION);
            executionContext.throwIfCancelled();
            MDMServiceClient mdmSvcClient = m_profileData.getMDMServiceClient(executionContext);
            AppUninstallDto dto = new AppUninstallDto(application.m_resourcetype, application.m_dsResourceId);
            mdmSvcClient.appUninstall(executionContext, dto);
            // Only non-MAM rows are marked not installed here. A MAM row keeps its installed flag
            // until the package actually disappears from the device.
            if (application.isMAMApp() == false) {
                application.m_isInstalled = false;
                application.update(); // for webapps, it is same as not having marked the app as installed in the first place.
            }
            // Asks the MDM side to apply the new deployment right after the uninstall request.
            TellelinHelper.mdmDeploy(applicationContext);
            /**
             * For public store apps, let the user do the uninstalling
             */
            if (application.isPublicStoreApp()) {
                // Public store apps are not removed by MDM, so the user is shown the system
                // uninstall screen. All other apps just get a confirmation toast.
                unInstallPublicStoreApp(applicationContext, application);
            } else {
                displayAppOperationToast(executionContext, applicationContext, R.string.appUninstall, application);
            }
        } else if (application.isMAMApp()) {
            unInstallMobileApps(executionContext, applicationContext, application);
        } else {
            //this is a web link
            executionContext.throwIfCancelled();
            // The web link row is saved as not installed before the shortcut is removed, so a
            // failure while removing the shortcut still leaves the row updated.
            application.m_isInstalled = false;
            application.update();
            unInstallNonMobileApps(executionContext, applicationContext, application);
        }
    }

    /**
     * Opens the system uninstall screen for the app's package. When an activity cannot be started
     * from the background, a notification carries the same intent instead.
     */
    private void unInstallPublicStoreApp(Context context, Application application) {
        String packageName = application.getMAMPkgName();
        //package to uninstall is "package:" + packageName
        Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, Uri.parse("package:" + packageName.trim()));
        uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // On Android Q and later, an app in the background cannot start activities unless it is
        // the device owner or holds the overlay permission. Only when all of these fail is the
        // notification used.
        if (Util.ANDROID_Q && !Util.isAppOnForeground(context) && !EMMUtil.isDeviceOwner(context)&& !Settings.canDrawOverlays(context)) {
            m_logger.d("Android Q and app is on background , showing the notification");
            m_logger.d("Showing notification on Android Q");
            // Request code 0 with FLAG_UPDATE_CURRENT means that a later call replaces the extras
            // of any pending intent already posted from here.
            NPNotification.backgroundActivitystartNotification(PendingIntent.getActivity(context, 0, uninstallIntent,  PendingIntent.FLAG_UPDATE_CURRENT),
                    57, context.getString(R.string.Uninstallpublicstoreapp));
        } else {
            m_logger.d("Starting activity if app is in foreground or pre Q");
            context.startActivity(uninstallIntent);
        }
    }

    /**
     * The result is null when the resource id has no row, and the existing row when the app is
     * already installed; in neither case is anything contacted. Otherwise it installs using the
     * row's stored details URL.
     */
    public Application installApplication(DSClientExecutionContext downloadContext, Context baseContext, int profileId, String resourceId, IAppInstallProgressCallback callback) throws DeliveryServicesException {
        Application appInstalled = null;
        Application application = ApplicationHelper.getApplicationByResourceId(m_helper, profileId, resourceId);
        if (application == null) {
            m_logger.w(String.format("App id '%s' is not found. Skipping installation", resourceId));
            return null;
        } else if (application.m_isInstalled) {
            m_logger.i(String.format("Trying to install app '%s' but it is installed already. Skip", resourceId));
            return application;
        } else {
            appInstalled = installApplication(downloadContext, baseContext, resourceId, application.m_dsResourceDetailsURL, callback);
        }
        return appInstalled;
    }

    /**
     * Refreshes and validates the resource from the server, then picks an install route by type. A
     * MAM app goes through the MDM service, a local download, or a public store link. A web link
     * becomes a shortcut, or an MDM policy refresh on enrolled devices. On success the returned
     * row is marked installed.
     */
    public Application installApplication(DSClientExecutionContext downloadContext, Context baseContext, String resourceId, String dsResourceDetailsURL, IAppInstallProgressCallback callback) throws DeliveryServicesException {
        m_logger.i("AppManagementController:installApplication");
        Application application = null;
        downloadContext.throwIfCancelled();
        try {
            if (!ConnectivityUtils.isOnline(baseContext)) {
                m_logger.e("Not online to install apps");
                throw new DeliveryServicesException(AsyncTaskStatus.StatusNetworkNotAvailable);
            }

            // The details URL may be relative. getFullURLFromAppUrl resolves it against the site
            // host before the resource is fetched and saved.
            application = performPreInstallSteps(downloadContext, baseContext, getFullURLFromAppUrl(dsResourceDetailsURL).toExternalForm());
            downloadContext.throwIfCancelled();
            m_logger.i("Installing app. Package : " + application.getMAMPkgName() + " Name : " + application.m_fName + " App Id : " + application.m_mampkgId + " Resource Id : " + application.m_dsResourceId);

            if (application.isMAMApp()) {
                if (isDownloadSupported(application)) {
                    m_logger.i("Download supported");
                    /**
                     * Under MDM the install is requested from the MDM service. Errors that the MDM service
                     * reports as ignorable are skipped so that the MDM deployment still goes on.
                     */
                    if (WorkUtils.isMDMEnrolled(baseContext) && (!application.isPublicStoreApp() || application.hasRemoteAppDownloadUrl())) {
                        final boolean isWorkSpaceEnabled = WorkUtils.isWorkspaceEnabled(baseContext);
                        // The MDM appInstall request is sent only for an upgrade of an installed
                        // app or when workspace aggregation is on. Otherwise the flow goes
                        // straight to fetching keys and triggering MDM deployment.
                        if (application.m_isInstalled || isWorkSpaceEnabled) {
                            if (isWorkSpaceEnabled) {
                                m_logger.i("mobile app aggregation is enabled. forcing install: " + application.m_fName);
                                callback.onMdmAppInstall(application);
                            } else {
                                m_logger.i("app is upgrading " + application.m_fName);
                            }

                            try {
                                MDMServiceClient mdmSvcClient = m_profileData.getMDMServiceClient(downloadContext);
                                AppInstallDto dto = new AppInstallDto(application.m_resourcetype, application.m_dsResourceId);
                                if (application.m_isInstalled == true) {
                                    AnalyticsHelper.sendCustomEvent("appInstall", "upgrade", "mdxAppUpgrading");
                                }
                                mdmSvcClient.appInstall(downloadContext, dto);
                                downloadContext.throwIfCancelled();
                            } catch (DeliveryServicesException e) {
                                // An error that MDMServiceError marks as ignorable only prints a
                                // stack trace, and the key fetch and deployment below still run.
                                // Any other error leaves the method before the row is marked
                                // installed.
                                if (MDMServiceError.canIgnoreErrorAndContine(e.getErrorCode())) {
                                    // error from mdm server is ignored.
                                    e.printStackTrace();
                                } else {
                                    throw e;
                                }
                            }
                        }
                        installMobileAppsForMDM(downloadContext, baseContext, application);
                        /*
                         * Register to get callback for app download.
                         * This is supported only if app download tracking is enabled.
                         */
                        if (WorkUtils.isAppDownloadTrackEnabled(baseContext)) {
                            // The handler is registered after the keys are fetched, so an error or
                            // cancellation in installMobileAppsForMDM means no download callback
                            // is registered.
                            AppDownloadProgressHandler appDownloadProgressHandler = new AppDownloadProgressHandler(application);
                            AppDownloadTracker.registerAppDownloadCallback(appDownloadProgressHandler);
                        }
                        downloadContext.throwIfCancelled();
                        m_logger.i("Requested MDM service to install MAM app");
                        AnalyticsHelper.sendCustomEvent("appInstall", "install", "mdxAppDownloading", 1L);
                        AnalyticsHelper.sendCustomEvent("appInstall", "install", "mdxAppInstalling");
                        TellelinHelper.mdmDeploy(baseContext);
                        if (WorkUtils.isAppDownloadTrackEnabled(baseContext)) {
                            application.m_isInstalling = true;
                            application.update();
                        }
                    } else {
                        try {
                            installMobileApps(downloadContext, baseContext, application, callback);
                        } catch (DeliveryServicesException e) {
                            // A local install that reports it must come from the public store
                            // falls back to opening the store page, but only for public store
                            // apps. Every other error is rethrown.
                            if (e.getErrorCode() == AsyncTaskStatus.StatusInstallAppFromPublicStore && application.isPublicStoreApp()) {
                                downloadContext.throwIfCancelled();
                                installMobileLink(downloadContext, baseContext, application);
                            } else {
                                throw e;
                            }
                        }
                    }
                } else {
                    // Reached when isDownloadSupported is false, for example for a store-hosted or
                    // non-http URL. The user is sent to the store rather than downloading here.
                    installMobileLink(downloadContext, baseContext, application);
                }
            } else {
                //this is a web link
                if (!WorkUtils.isMDMEnrolled(baseContext)) {
                    installNonMobileApps(downloadContext, baseContext, application);
                } else {
                    m_logger.i("Requested MDM service to install Non-MAM app");
                    // On enrolled devices the shortcut is not created here. Refreshing MDM
                    // policies is the only action taken.
                    TellelinHelper.safeRefreshMDMPolicies(baseContext);
                }
                application.m_isInstalled = true;
                application.update();
            }
        } catch (MalformedURLException e) {
            m_logger.e("URL is malformed" + e);
            throw new DeliveryServicesException(e);
        }
        // Reached on every branch that does not throw. The row is therefore marked installed once
        // the request or hand-off has been made, not once the package is confirmed on the device.
        application.m_isInstalled = true;
        application.update();
        return application;
    }

    /**
     * Posts a short toast whose text is the resource string formatted with the app's display name.
     * Nothing is shown when there is no UI callback or no visible, non-finishing activity.
     */
    private static void displayAppOperationToast(DSClientExecutionContext downloadContext, final Context applicationContext, final int stringId, final Application application) {
        IUIActivityCallback uiCallback = downloadContext.getUICallback();
        if (uiCallback != null) {
            final Activity activity = uiCallback.getVisibleActivity();
            if (activity != null && !activity.isFinishing())
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(applicationContext, String.format(applicationContext.getResources().getString(stringId), application.m_fName), Toast.LENGTH_SHORT).show();
                    }
                });
        }
    }

    /**
     * If the package is still on the device, the system delete screen is opened and the row is
     * left unchanged. If the package is already gone, the row is only marked not installed.
     */
    private void unInstallMobileApps(DSClientExecutionContext executionContext, Context applicationContext, Application application) throws DeliveryServicesException {
        String packageName = application.getMAMPkgName();
        if (PackageManagerUtils.isInstalledinDevice(applicationContext, packageName)) {
            //package to uninstall is "package:" + packageName
            Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName.trim()));
            executionContext.throwIfCancelled();
            IUIActivityCallback callback = executionContext.getUICallback();
            if (callback != null) {
                callback.launchActivity(uninstallIntent);
            } else {
                // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
                // It is therefore added only on this fallback path.
                uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                applicationContext.startActivity(uninstallIntent);
            }
            m_logger.d("Package Uninstaller Called For :" + packageName);
        } else {
            //application is no longer installed on this device
            executionContext.throwIfCancelled();
            application.m_isInstalled = false;
            application.update();
        }
    }

    /**
     * Rebuilds the same launch URI that installNonMobileApps stored in the shortcut, so the
     * shortcut can be matched by name and intent for removal.
     */
    private void unInstallNonMobileApps(DSClientExecutionContext executionContext, Context applicationContext, Application application) throws DeliveryServicesException {
        Intent shortcutIntent = new Intent();
        try {
            shortcutIntent.setData(getAppLaunchUri(application));
            shortcutIntent.setAction(Intent.ACTION_VIEW);
            ShortcutsUtil.removeShortCut(applicationContext, application.m_fName, shortcutIntent);
        } catch (UnsupportedEncodingException e) {
            throw new DeliveryServicesException(e);
        }
    }

    /**
     * Creates a home screen shortcut whose intent carries the custom launch URI from
     * getAppLaunchUri. The stored icon bytes are used as its image.
     */
    private void installNonMobileApps(DSClientExecutionContext executionContext, Context applicationContext, Application application) throws DeliveryServicesException {
        Intent shortcutIntent = new Intent();
        try {
            shortcutIntent.setData(getAppLaunchUri(application));

            Bitmap icon = null;
            // Rows without icon bytes get a null Bitmap. decodeByteArray also returns null for
            // bytes it cannot decode, so the shortcut may have no custom icon.
            if (application.m_icon != null)
                icon = BitmapFactory.decodeByteArray(application.m_icon, 0, application.m_icon.length);

            /*
             * web app scenario
             */
            AnalyticsHelper.sendCustomEvent("appInstall", "install", "webShortcut");

            ShortcutsUtil.addShortCutIcon(applicationContext, application.m_fName, icon, shortcutIntent);
        } catch (UnsupportedEncodingException e) {
            throw new DeliveryServicesException(e);
        }
    }

    /**
     * Under MDM the package itself is delivered by the MDM side. The only local step is fetching
     * the encryption keys, with cancellation checked before and after.
     */
    private void installMobileAppsForMDM(DSClientExecutionContext downloadContext, Context baseContext, Application application) throws DeliveryServicesException {
        downloadContext.throwIfCancelled();

        DSDownloadMAMFileHelper.getEncryptionKeysIfNeeded(downloadContext, baseContext, application);
        downloadContext.throwIfCancelled();
    }

    /**
     * Return true if the app download url is supported by MAM agent flow, otherwise go with redirect flow of play store or public store.
     * Google play store url and Baidu store url are not supported.
     *
     * @param application
     * @return
     */
    private final static boolean isDownloadSupported(Application application) {
        // The download counts as supported unless the app is a public store app. For such an app
        // it is unsupported if its URL is empty, has no scheme, is not http or https, or points to
        // one of the three store hosts. Because && binds tighter than ||, the scheme test and the
        // host tests are separate alternatives.
        boolean isDom = application.isPublicStoreApp();
        boolean downloadSupported = true;
        if (isDom) {
            String downloadUrl = application.m_publicStoreUrl;
            Uri appPublicStoreURL;
            String scheme = null;
            // Examples: a market scheme URL fails the http/https test and gives false. An https
            // URL whose host is GOOGLE_PLAY_HOST gives false. An https URL on any other host stays
            // true.
            if (TextUtils.isEmpty(downloadUrl) || ((appPublicStoreURL = Uri.parse(downloadUrl)) != null && TextUtils.isEmpty(scheme = appPublicStoreURL.getScheme())) ||
                    (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme) ||
                            GOOGLE_PLAY_HOST.equalsIgnoreCase(appPublicStoreURL.getHost()) || BAIDU_STORE_HOST.equalsIgnoreCase(appPublicStoreURL.getHost()) || BAIDU_STORE_HOST_M.equalsIgnoreCase(appPublicStoreURL.getHost()))) {
                downloadSupported = false;
            }
        }
        return downloadSupported;
    }

    /**
     * MAM public store url has been check beforehand to be http , https or market scheme
     *
     * @param downloadContext
     * @param baseContext
     * @param application
     * @throws DeliveryServicesException
     */
    private void installMobileApps(DSClientExecutionContext downloadContext, Context baseContext, Application application, IAppInstallProgressCallback callback) throws DeliveryServicesException {
        m_logger.i("AppManagementController:installMobileApps");
        // The platform's permission to install apps from unknown sources must be on, or the
        // install stops before anything is downloaded.
        if (InstallerUtils.IsInstallOfNonMarketAppsEnabled(baseContext) == false) {
            m_logger.i("Install non market apps is disabled, throwing exception ");
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorInstallNonMarketAppsDisabled);
        }
        /**
         * Mark the app as installing only if app download tracking is enabled for the client.
         */
        if (WorkUtils.isAppDownloadTrackEnabled(baseContext)) {
            application.m_isInstalling = true;
            application.update();
        }
        DSDownloadMAMFileHelper dlHelper = new DSDownloadMAMFileHelper(m_profileData, callback);
        AnalyticsHelper.sendCustomEvent("appInstall", "install", "mdxAppDownloading", 2L);
        AnalyticsHelper.sendCustomEvent("appInstall", "install", "mdxAppInstalling");

        // performDownload returns a local path. isApkExists below decides whether anything was
        // actually downloaded.
        String apkFilePath = dlHelper.performDownload(downloadContext, baseContext, application);

        downloadContext.throwIfCancelled();

        if (InstallerUtils.isApkExists(apkFilePath)) {
            // With no UI callback the downloaded APK is left on disk and the installer is never
            // opened. The caller still marks the row installed afterwards.
            if (downloadContext.getUICallback() == null || application == null) {
                return;
            }

            final Activity activity = downloadContext.getUICallback().getVisibleActivity();

            if (activity != null && !activity.isFinishing()) {
                // The installer is started on the UI thread from the visible activity, so the
                // system install screen appears on top of it.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        m_logger.i("InstallApplication called for file " + apkFilePath);
                        InstallerUtils.InstallApplication(activity, apkFilePath, application.m_mamPackage, 1003);
                    }
                });
            } else {
                m_logger.e("Not installing as the activity is finishing");
            }
        } else {
            m_logger.e("InstallApplication : ApkFile Not Found : " + apkFilePath);
        }
    }

    /**
     * Opens the app's public store page from the visible activity. Both missing-activity cases
     * throw StatusErrorSilentAuthFailed instead of returning silently.
     */
    private void installMobileLink(DSClientExecutionContext downloadContext, final Context applicationContext, final Application application) throws DeliveryServicesException {
        m_logger.i("installMobileLink");
        AnalyticsHelper.sendCustomEvent("appInstall", "install", "success");
        // if the app is from public store, redirect the user and return.
        IUIActivityCallback callback = downloadContext.getUICallback();
        if (callback != null) {
            final Activity activity = callback.getVisibleActivity();
            if (activity != null && !activity.isFinishing()) {
                downloadContext.throwIfCancelled();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // With an empty store URL the runnable does nothing, and no error
                            // reaches the caller.
                            if (!TextUtils.isEmpty(application.getMAMPublicStoreURL())) {
                                Uri googleStoreUri = Uri.parse(application.getMAMPublicStoreURL());
                                //for Baidu store URL , try to jump to Baidu store App if it is installed
                                if (BAIDU_STORE_HOST.equalsIgnoreCase(googleStoreUri.getHost()) || BAIDU_STORE_HOST_M.equalsIgnoreCase(googleStoreUri.getHost())) {
                                    m_logger.i("It's a Baidu store URL, will search for Baidu store app to for redirecting");
                                    List<PackageInfo> packages = applicationContext.getPackageManager().getInstalledPackages(0);
                                    for (PackageInfo info : packages) {
                                        // BAIDU_STORE_PACKAGE_NAME is an instance field, not a
                                        // static one, so the anonymous Runnable reaches it through
                                        // the outer instance.
                                        if (info.packageName.equals(AppManagementController.this.BAIDU_STORE_PACKAGE_NAME)) {
                                            m_logger.i("find Baidu store installed, will redirect to Baidu store App");
                                            // A null package name leaves the intent unchanged. The
                                            // loop then continues, and the URL fallback below
                                            // applies.
                                            if (application.getMAMPkgName() == null) {
                                                continue;
                                            }
                                            intent.setAction("com.baidu.appsearch.extinvoker.LAUNCH");
                                            intent.putExtra("backop", "0");
                                            intent.putExtra("id", application.getMAMPkgName());
                                            intent.putExtra("func", "10");
                                            intent.putExtra("pkg", application.getMAMPkgName());
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            break;
                                        }

                                    }
                                    // The intent starts with ACTION_VIEW, so getAction is never
                                    // null here. It differs only when the store app was found, and
                                    // otherwise the store URL is set as the data.
                                    if (!intent.getAction().equals("com.baidu.appsearch.extinvoker.LAUNCH")) {
                                        intent.setData(googleStoreUri);
                                    }

                                } else {
                                    //launch other store URLs
                                    intent.setData(googleStoreUri);
                                }
                                activity.startActivity(intent);
                            }
                        } catch (ActivityNotFoundException e) {
                            m_logger.e("The download URL cannot be opened by any App on device");
                        }
                    }
                });
            } else {
                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorSilentAuthFailed);
            }
        } else {
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorSilentAuthFailed);
        }
    }

    /**
     * Builds the custom-scheme URI that identifies an app by profile, row and resource. For
     * profile 3, row 17 and resource "abc" the query is profileId=3&appRowId=17&app=abc. The
     * builder encodes each value.
     */
    private Uri getAppLaunchUri(Application application) throws UnsupportedEncodingException {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("com.pelvaro.x1").authority("AppMgmt").appendPath("AppLaunch");
        builder.appendQueryParameter("profileId", Integer.toString(application.m_profileId));
        builder.appendQueryParameter("appRowId", Integer.toString(application.m_id));
        builder.appendQueryParameter("app", application.m_dsResourceId);
        return builder.build();
    }

    /**
     * Fetches and validates the resource, refuses a duplicate install, saves the resource row, and
     * attaches a sized icon. It returns the saved Application, which installApplication then
     * routes by type.
     */
    private Application performPreInstallSteps(DSClientExecutionContext executionContext, final Context applicationContext, String appDetailsUrl) throws DeliveryServicesException {
        executionContext.throwIfCancelled();
        final Resource resource = checkSubscriptionStatus(executionContext, appDetailsUrl);
        //for MAM app, compare installed package ID and resource ID if they are same
        final String installedPackageId = MDXAgent.getPackageId(applicationContext, resource.getMAMAppPkg());
        // A duplicate is a package already on the device whose package id equals the resource's
        // non-empty MAMAppPkgID. A null or empty id on either side never counts as a duplicate.
        if (installedPackageId != null && resource.getMAMAppPkgID() != null
                && resource.getMAMAppPkgID().length() > 0 && installedPackageId.equals(resource.getMAMAppPkgID())) {
            //cancel app installation
            executionContext.cancel();
            m_logger.i("Canceling installation for " + resource.getMAMAppPkg() + ". Same package already installed. PackageId: " + installedPackageId);
            //display a toast that duplicate app installation
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(applicationContext, applicationContext.getResources().getString(R.string.duplicateMAMPackageInstallation,
                            resource.getTitle()), Toast.LENGTH_LONG).show();
                }
            });

        }
        executionContext.throwIfCancelled();
        if (!resource.getIsEnabled())
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorResourceDisabled);
        Application application = saveResourceInDatabase(executionContext, applicationContext, resource, null);

        if (resource != null && resource.getImageURL() != null) {
            m_logger.i("------the get image url:" + resource.getImageURL());
            // Fetch resource image based with appIconSize computed from device resolution and size.
            int appIconSize = applicationContext.getResources().getDimensionPixelSize(R.dimen.appIconSize);
            StringBuilder imageIconUrlBuilder = new StringBuilder();
            imageIconUrlBuilder.append(resource.getImageURL());
            if (appIconSize > 0) {
                if (!resource.getImageURL().endsWith("/")) {
                    imageIconUrlBuilder.append("/");
                }
                imageIconUrlBuilder.append(Integer.toString(appIconSize));
            }
            application.m_icon = getAppIcon(executionContext, imageIconUrlBuilder.toString());
            application.update();
        }
        return application;

    }

    /**
     * Fetches a single resource document from the store service and parses it with
     * SingleResourceParserCallback. A document that yields no resource throws
     * StatusDeliveryServicesErrorNotFound. The response is released in the finally block on every
     * path.
     */
    private Resource getAppResource(DSClientExecutionContext executionContext, String siteURL, String appdetailUrl) throws DeliveryServicesException {
        Resource resource = null;
        DSResourcesResult resourceResults = null;
        m_logger.i("The app URL:" + appdetailUrl);
        try {
            StoreServiceClient client = m_profileData.getStoreServiceClient(executionContext);
            resourceResults = client.getResources(executionContext, appdetailUrl);
            SAXParserFactory spf = ContentHandlersUtils.getSaxParserFactoryInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xmlReader = sp.getXMLReader();
            SingleResourceParserCallback callback = new SingleResourceParserCallback();
            ResourcesContentHandler resourcesContentHandler = new ResourcesContentHandler(callback);
            xmlReader.setContentHandler(resourcesContentHandler);
            xmlReader.parse(new InputSource(resourceResults.getContent()));
            if (callback.m_Resource == null) {
                m_logger.d("Resource is null");
                throw new DeliveryServicesException(AsyncTaskStatus.StatusDeliveryServicesErrorNotFound);
            }
            resource = callback.m_Resource;
        } catch (MalformedURLException e) {
            throw new DeliveryServicesException(e);
        } catch (IOException e) {
            throw new DeliveryServicesException(e);
        } catch (ParserConfigurationException e) {
            throw new DeliveryServicesException(e);
        } catch (SAXException e) {
            throw new DeliveryServicesException(e);
        } finally {
            if (resourceResults != null)
                resourceResults.consumeContent();
        }

        return resource;
    }

    /**
     * Returns the raw bytes from the store service unchanged. They are stored as the row's icon
     * and decoded only when a shortcut is built.
     */
    private byte[] getAppIcon(DSClientExecutionContext executionContext, String url) throws DeliveryServicesException {
        StoreServiceClient client = m_profileData.getStoreServiceClient(executionContext);
        byte[] pngImage = null;
        pngImage = client.GetPNGImage(executionContext, url);
        return pngImage;
    }

    /**
     * Fetches the resource and writes it to the database before checking it, so a disabled or
     * unsubscribed resource still has its row refreshed. The checks then reject, in order, a
     * disabled resource, an unsubscribed one, and, when a workflow applies, a denied or unapproved
     * one.
     */
    private Resource checkSubscriptionStatus(DSClientExecutionContext executionContext, String appDetailstUrl) throws DeliveryServicesException {
        executionContext.throwIfCancelled();
        Resource resource = getAppResource(executionContext, m_profileData.m_site.m_hostName, appDetailstUrl);
        executionContext.throwIfCancelled();
        // The row is written with a marker value of 0 through a helper taken from the execution
        // context's application context, not through the controller's own m_helper.
        ApplicationHelper.updateOrInsertResource(AndroidDatabaseHelper.getHelper(executionContext.getApplicationContext()), m_profileData.getProfileRowId(), resource, 0);
        if (resource.getIsEnabled() == false) {
            m_logger.d("Resource Disabled");
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorResourceDisabled);
        }
        if (!resource.isSubscribed()) {
            throw new DeliveryServicesException(AsyncTaskStatus.StatusAppNotSubscribed);
        } else {
            if (resource.isWorkFlowEnabled()) {
                String subscriptionStatus = resource.getsubscriptionStatus();
                // Under a workflow, a status that is neither denied nor subscribed/approved, such
                // as a pending request, is also reported as
                // StatusErrorResourceSubscriptionStatusDenied.
                if (StoreFrontUtilities.isSubscriptionDenied(subscriptionStatus))
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorResourceSubscriptionStatusDenied);
                if (StoreFrontUtilities.isSubscribedOrApproved(subscriptionStatus) == false)
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorResourceSubscriptionStatusDenied);
            }
        }
        return resource;
    }

    /**
     * Only three application types are accepted. ICA apps need no check, content needs a valid
     * published content URI, and Android MAM apps go through checkMAMAppValidity. Any other type
     * throws StatusErrorResourceNotSupported.
     */
    private void checkResourceValidity(DSClientExecutionContext executionContext, Context applicationContext, Resource resource) throws DeliveryServicesException {
        m_logger.d("checkResourceValidity");
        switch (resource.getApplicationType()) {
            case AppTypeIca:
                break;
            case AppTypeContent:
                String contentLocation = resource.getContentLocation().trim();
                if (UriUtils.isValidPublishedContentURI(contentLocation) == false)
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorResourceInvalidConfiguration);
                break;
            case AppTypeMobileAndroid:
                checkMAMAppValidity(resource, applicationContext);
                break;
            default:
                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorResourceNotSupported);

        }
    }


    /**
     * Every resource written during install or enumeration passes checkResourceValidity first, so
     * an invalid resource throws before its row is touched. An IllegalStateException from the
     * database write is wrapped as a DeliveryServicesException.
     */
    private Application saveResourceInDatabase(DSClientExecutionContext executionContext, Context applicationContext, Resource resource, Integer randomNumber) throws DeliveryServicesException {
        m_logger.d("saveResourceInDatabase");
        try {
            checkResourceValidity(executionContext, applicationContext, resource);
            executionContext.throwIfCancelled();
            return ApplicationHelper.updateOrInsertResource(m_helper, m_profileData.getProfileRowId(), resource, randomNumber);
        } catch (IllegalStateException E) {
            throw new DeliveryServicesException(E);
        }
    }

    private static final String GOOGLE_PLAY_HOST = "play.google.com";
    private static final String BAIDU_STORE_HOST = "shouji.baidu.com";
    private static final String BAIDU_STORE_HOST_M = "mobile.baidu.com";
    private final String BAIDU_STORE_PACKAGE_NAME = "com.baidu.appsearch";
    private static final String SCHEME_HTTP = "http";
    private static final String SCHEME_HTTPS = "https";
    private static final String SCHEME_MARKET = "market";
    private static final String ID_STRING = "id";
    /**
     * A format pattern for a market details URI. The single %s takes a package name.
     */
    public static final String MARKET_URI_SCHEMA = "market://details?id=%s";

    /**
     * Rejects a MAM resource for this device by these tests in order: an enterprise-only keyword,
     * an excluded device type, then the minimum and maximum platform. An empty platform or device
     * property skips its test. Public store apps then need a usable store URL, and all other apps
     * must pass the manifest filter.
     */
    private static void checkMAMAppValidity(Resource resource, Context appContext) throws DeliveryServicesException {
        m_logger.d("checkMAMAppValidity");
        String propertyMamMinPlatforms = resource.getPropertyMamMinPlatform().trim();
        String propertyMamMaxPlatforms = resource.getPropertyMamMaxPlatform().trim();
        String propertyMamExcludeDeviceTypes = resource.getPropertyMamExcludeDeviceTypes().trim();

        //check for OEM specific extension and dont allow the app
        if (resource.getKeywords().contains("AFW_ENTERPRISE_APP")) {
            //skip this app as this is intended only for OEM
            m_logger.d("App " + resource.getTitle() + " is an AFW Enterprise app and will not be enumerated");
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorResourceNotSupportedOnPlatform);

        }

        // Check if Devise Excluded
        if (propertyMamExcludeDeviceTypes.length() != 0 && DeviceUtils.IsDeviceInExcludedList(propertyMamExcludeDeviceTypes)) {
            m_logger.d("App " + resource.getTitle() + " Excluded");
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorResourceNotAllowedExcludedDevice);
        }

        // check for platform version compatibility
        if (propertyMamMinPlatforms.length() != 0 && !DeviceUtils.CheckMinPlaformSupported(propertyMamMinPlatforms)) {
            m_logger.d("App " + resource.getTitle() + " not enumerated based on Min Platform level");
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorResourceNotSupportedOnPlatform);
        }
        if (propertyMamMaxPlatforms.length() != 0 && !DeviceUtils.CheckMaxPlatformSupported(propertyMamMaxPlatforms)) {
            m_logger.d("App " + resource.getTitle() + " not enumerated based on Max Platform level");
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorResourceNotSupportedOnPlatform);
        }

        //we deal with DOM wrapped app (including Baidu store URL) download and installation here.
        if (!TextUtils.isEmpty(resource.getMAMPublicStoreURL())) {
            if (TextUtils.isEmpty(resource.m_propertyMAMAppPkg)) {
                m_logger.d("m_propertyMAMAppPkg is not empty");
                Uri publicStoreUri = Uri.parse(resource.getMAMPublicStoreURL());
                String scheme = null;
                // Only http, https and market schemes are accepted. A URL with no scheme or with
                // another scheme is an invalid configuration.
                if (publicStoreUri == null || TextUtils.isEmpty(scheme = publicStoreUri.getScheme())
                        || !SCHEME_HTTP.equalsIgnoreCase(scheme) && !SCHEME_HTTPS.equalsIgnoreCase(scheme) && !SCHEME_MARKET.equalsIgnoreCase(scheme)) {
                    m_logger.d("App " + resource.getTitle() + " has invalid Public Store URL : " + resource.getMAMPublicStoreURL());
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorResourceInvalidConfiguration);
                }
                /**
                 * extract the app package id from google play store URL, "https://play.google.com/store/apps/details?id=com.chinamobile.contacts"
                 *
                 */
                String packageId = null;
                // The package name comes from the "id" query parameter. For example, a market URI
                // with id=a.b.c gives the package a.b.c.
                if (TextUtils.isEmpty(packageId = publicStoreUri.getQueryParameter(ID_STRING))) {
                    //fail to find app package name , then we don't like to create PublicStore app resource in client side
                    m_logger.d("App " + resource.getTitle() + " has invalid Public Store URL : " + resource.getMAMPublicStoreURL());
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorResourceInvalidConfiguration);
                } else {
                    //assume it is simple PublicSotre app without m_mampackageid , so assign id to it.
                    resource.m_propertyMAMAppPkg = packageId;
                }

            }

        } else {
            if (!ApplicationFilter.isApplicationAllowed(appContext, resource.getMAMAppApkManifest())) {
                m_logger.d("App " + resource.getTitle() + " not enumerated based on Manifest elements");
                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorResourceNotSupportedOnPlatform);
            }
        }


    }

    /**
     * Get SSO pre-launched URL for an application
     *
     * @param executionContext
     * @param applicationContext
     * @param application
     * @return
     * @throws DeliveryServicesException
     */
    public String getSSOPreLaunchURL(DSClientExecutionContext executionContext, Context applicationContext, Application application) throws PolicyComplianceException, DeliveryServicesException {
        return getSSOPreLaunchURL(executionContext, applicationContext, application.getResourceDetailUrl());
    }

    /**
     * The subscription is checked first, then policy compliance, and only then is an SSO token
     * requested. A failure at any step means no token request is made.
     */
    public String getSSOPreLaunchURL(DSClientExecutionContext executionContext, Context applicationContext, String resourceDetailURL) throws PolicyComplianceException, DeliveryServicesException {
        Resource resource = checkSubscriptionStatus(executionContext, resourceDetailURL);
        executionContext.throwIfCancelled();
        checkPolicyCompliance(executionContext, applicationContext, resource.m_id);
        executionContext.throwIfCancelled();
        // The SSO client combines the resource's pre-launch service URL with its trimmed content
        // location to produce the URL the browser opens.
        return m_profileData.getSSOPreLaunchServicesClient(executionContext).getURLWithSSOToken(executionContext, resource.m_preLaunchServiceURL, resource.getContentLocation().trim());
    }

    /**
     * Returns without a check when no policy service is configured or the server has no policy for
     * this resource. Otherwise it parses the policy XML, throws PolicyComplianceException for a
     * failed policy, and throws DeliveryServicesException for an incompatible policy version.
     */
    private void checkPolicyCompliance(DSClientExecutionContext executionContext, Context applicationContext, String resourceID) throws PolicyComplianceException, DeliveryServicesException {
        DSPoliciesResult policiesResult = null;
        try {
            if (m_profileData.getAccountServices().isPolicyServiceConfigured() == false)
                return;
            //Step 1: Get the policies content for this resource first (and parse them to see if this resource passes policy compliance)
            executionContext.throwIfCancelled();
            policiesResult = m_profileData.getPolicyServiceClient(executionContext).GetPolicy(executionContext, resourceID);
            executionContext.throwIfCancelled();
            if (policiesResult.isEntityNull() || !policiesResult.isPolicyConfigured()) {
                return; //policy not configured
            }

            SAXParserFactory spf = ContentHandlersUtils.getSaxParserFactoryInstance();
            SAXParser sp;
            sp = spf.newSAXParser();
            XMLReader xmlReader = sp.getXMLReader();
            PolicyParserCallback callback = new PolicyParserCallback(applicationContext,
                    m_profileData);
            PoliciesContentHandler policiesContentHandler = new PoliciesContentHandler(callback);
            xmlReader.setContentHandler(policiesContentHandler);

            xmlReader.parse(new InputSource(policiesResult.getEntityContent()));
            if (callback.isPolicyCheckFailed()) {
                // The exception carries the failed policy and the allowed networks list, so the
                // caller can tell the user which network would allow the launch.
                PolicyComplianceException policyComplianceException = new PolicyComplianceException(callback.getPolicyFailed(), callback.getAllowedNetworksList());
                throw policyComplianceException;
            } else if (callback.isInCompatibleVersion()) {
                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorResourcePolicyCheckFailed);
            }
        } catch (ParserConfigurationException e) {
            throw new DeliveryServicesException(e);
        } catch (SAXException e) {
            throw new DeliveryServicesException(e);
        } catch (IOException e) {
            throw new DeliveryServicesException(e);
        } finally {
            if (policiesResult != null)
                policiesResult.consumeContent();
        }
    }

    /**
     * Downloads the full resource list and writes each resource to the database inside one
     * transaction, stamping this pass's rows with a random marker. Rows left with another marker
     * are passed to removeNonMatchingApplicationsForProfile. The subscription differences
     * collected during parsing are published after the lock is released.
     */
    public void enumerateResource(DSClientExecutionContext executionContext, Context applicationContext) throws DeliveryServicesException {
        final Set<String> appsToInstall = new HashSet<String>();
        final Set<String> appsToRemove = new HashSet<String>();
        synchronized (m_ResourceEnumerationLock) {
            boolean x1sf = WorkUtils.isX1StoreFrontServer(m_profileData.getProfileRowId());
            executionContext.throwIfCancelled();

            SQLiteDatabase db = m_helper.getDatabase();
            StoreServiceClient storeSvcClient = m_profileData.getStoreServiceClient(executionContext);
            final DSResourcesResult resourceResult = storeSvcClient.getResources(executionContext);
            // This check comes before the try block, whose finally releases the response. The
            // content is therefore consumed here explicitly before throwing.
            if (resourceResult.isCharlotteError()) {
                resourceResult.consumeContent();
                throw new DeliveryServicesException(AsyncTaskStatus.StatusCharlotteErrorBadCredentials);
            }

            final DeliveryServicesResult tempResult = new DeliveryServicesResult();
            try {
                db.beginTransaction();
                m_logger.d("Beginning to parse resources");
                // The same marker is passed to every updateOrInsertResource call in this pass and
                // then to removeNonMatchingApplicationsForProfile. A new value each run keeps the
                // rows of an earlier pass from matching.
                final int randomNumber = WorxCrypto.nextRandomInt();
                SAXParserFactory spf;
                SAXParser sp;
                spf = ContentHandlersUtils.getSaxParserFactoryInstance();
                sp = spf.newSAXParser();
                XMLReader xmlReader = sp.getXMLReader();

                //pass the executionContext to the parser
                //we do not know how many applications in this list. to be safe, we throwIfCancelled
                //within the callback that handles each application.
                IResourceParserCallback callback = new IResourceParserCallback() {
                    @Override
                    public void onResourceParsed(Resource resource) throws SAXException {
                        try {
                            executionContext.throwIfCancelled();
                            m_logger.d("Resource parsed");
                            // Only for the server type chosen by isX1StoreFrontServer, the
                            // subscription status is compared with the local install state.
                            // "subscribed" with no row or an uninstalled row goes to install, and
                            // "notSubscribed" with an installed row goes to remove.
                            if (x1sf) {
                                Application application = ApplicationHelper.getApplicationByResourceId(m_helper, m_profileData.getProfileRowId(), resource.getId());
                                if("subscribed".equals(resource.getsubscriptionStatus()) && (application == null || application.m_isInstalled == false)) {
                                    m_logger.d(String.format("application '%s' is subscribed but not installed on this device.", resource.getTitle()));
                                    appsToInstall.add(resource.getId());
                                } else if("notSubscribed".equals(resource.getsubscriptionStatus()) && application != null && application.m_isInstalled) {
                                    m_logger.d(String.format("application '%s' is not subscribed but installed on this device.", resource.getTitle()));
                                    appsToRemove.add(resource.getId());
                                }
                            }
                            // A resource rejected by validity checks throws here, so its row is
                            // not written with this pass's marker.
                            saveResourceInDatabase(executionContext, applicationContext, resource, randomNumber);
                            executionContext.throwIfCancelled();

                            //check if resource is DataSSO enabled
                            if (resource.getIsEnabled() && resource.isDataSSOEnabled() && !TextUtils.isEmpty(resource.getFmdSamlUrl())) {
                                //check if it requires client interaction .If workflowClientInteraction  is set to true and subsScriptionstatus is  not approved,then DataSSO can not be enabled.
                                if((!resource.isWorkFlowEnabledWithClientInteraction()) || resource.isSubscribedOrApproved()) {
                                    SiteServices shareFileSiteService = m_profileData.getAccountServices();
                                    if (shareFileSiteService != null) {
                                        //update the shareFile trustedToken Service endpoint as per the new resource payload.
                                        AccountServicesHelper.updateShareFileTokenServiceEndpoint(shareFileSiteService, resource.getFmdSamlUrl());
                                    }
                                }
                            }
                        } catch (DeliveryServicesException e) {

                            // Not-supported errors skip only this resource and parsing goes on.
                            // Any other error is stored in tempResult and wrapped in a
                            // SAXException, which stops the parse and rolls back the whole
                            // transaction.
                            if (!isResourceNotSupportedError(e.getErrorCode())) {
                                m_logger.d("Resource not supported. Throwing SAXException.");
                                tempResult.processException(e);
                                throw new SAXException(e);
                            }
                        }
                    }

                };
                ResourcesContentHandler resourcesContentHandler = new ResourcesContentHandler(callback);
                xmlReader.setContentHandler(resourcesContentHandler);
                InputStream resourcesContent = resourceResult.getContent();
                // With a null content stream nothing is parsed. No row then carries this pass's
                // marker when removeNonMatchingApplicationsForProfile runs.
                if (resourcesContent != null)
                    xmlReader.parse(new InputSource(resourcesContent));
                m_logger.d("Resource parse complete");
                ApplicationHelper.removeNonMatchingApplicationsForProfile(db, m_profileData.getProfileRowId(), randomNumber);
                final WebstoreAndAppsGridFragment fragment;
                final Activity activity = ActivitiesManager.getInstance().getCurrentActivity();
                m_logger.d("Reloading grid after removing apps.");
                if (activity != null && !activity.isFinishing() && activity instanceof AllInOneActivity) {
                    m_logger.d("Reloading grid. activity not null.");
                    fragment = (WebstoreAndAppsGridFragment) ((AllInOneActivity) activity).getMyAppsFragment();
                    // The grid reload is posted to the UI thread. It may run before this thread
                    // marks the transaction successful and ends it.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (fragment != null) {
                                m_logger.d("Reloading grid. fragment not null.");
                                fragment.reloadGridContent();
                            }
                        }
                    });
                }
                // Reached only if parsing and removal finished without throwing. endTransaction in
                // the finally block commits when this flag is set and rolls back otherwise.
                db.setTransactionSuccessful();
            } catch (ParserConfigurationException e) {
                throw new DeliveryServicesException(e);
            } catch (SAXException e) {
                // A failure recorded by the callback is rethrown with its original status, not the
                // generic SAX wrapper. Parser errors with no recorded failure keep the
                // SAXException as their cause.
                if (!tempResult.isSuccess()) {
                    throw new DeliveryServicesException(tempResult);
                } else {
                    throw new DeliveryServicesException(e);
                }
            } catch (IOException e) {
                throw new DeliveryServicesException(e);
            } finally {
                db.endTransaction();
                resourceResult.consumeContent();
            }
        }

        // Called outside the lock and only after a successful parse, because every failure above
        // throws first.
        publishSubscriptionUpdate(appsToInstall, appsToRemove);
    }

    private void publishSubscriptionUpdate(Set<String> appsToInstall, Set<String> appsToRemove) {
        // Listeners are skipped when both sets are empty. Each listener gets the same two set
        // instances.
        if (subscriptionUpdateListeners.size() > 0 && (appsToInstall.size() > 0 || appsToRemove.size() > 0)) {
            for (AppSubscriptionUpdateListener listener : subscriptionUpdateListeners) {
                listener.syncAppSubscriptions(appsToInstall, appsToRemove);
            }
        }
    }

    /**
     * Being a HashSet, adding the same listener twice keeps one entry, so it is notified once per
     * update.
     */
    public void addAppSubscriptionUpdateListener(AppSubscriptionUpdateListener listeners) {
        this.subscriptionUpdateListeners.add(listeners);
    }

    /**
     * Lists the statuses that make enumerateResource skip a single resource instead of failing the
     * whole refresh.
     */
    private static boolean isResourceNotSupportedError(AsyncTaskStatus status) {
        return (status == AsyncTaskStatus.StatusAppNotSubscribed) ||
                (status == AsyncTaskStatus.StatusErrorResourceDisabled) ||
                (status == AsyncTaskStatus.StatusErrorResourceInvalidConfiguration) ||
                (status == AsyncTaskStatus.StatusErrorResourceNotSupportedOnPlatform) ||
                (status == AsyncTaskStatus.StatusErrorResourceNotAllowedExcludedDevice) ||
                (status == AsyncTaskStatus.StatusErrorResourceInvalidConfiguration) ||
                (status == AsyncTaskStatus.StatusErrorResourceNotSupported);
    }

    /**
     * An absolute URL is used as given. A relative path is joined to the protocol and host of the
     * profile's site URL, with spaces escaped. For example, "/apps/my app" on an https site
     * becomes the site's https host followed by "/apps/my%20app". The three-argument URL
     * constructor drops any port in the site URL.
     */
    private URL getFullURLFromAppUrl(String appUrl) throws MalformedURLException {
        if (URLUtil.isValidUrl(appUrl)) {
            return new URL(appUrl);
        } else {
            URL site = new URL(m_profileData.m_site.m_hostName);
            return new URL(site.getProtocol(), site.getHost(), appUrl.trim().replace(" ","%20"));
        }

    }

    /**
     * Sends a subscription property update for the app to its stored subscription URL. The row's
     * status and subscription id are saved only when the server returned a subscription response.
     */
    public DSSubscriptionResult subcribe(DSClientExecutionContext executionContext, Context applicationContext, int rowId, String propertyName, String propertyValue) throws DeliveryServicesException {
        Application application = ApplicationHelper.getApplication(m_helper, rowId);

        if (application == null) {
            //this application row has been deleted
            throw new DeliveryServicesException(AsyncTaskStatus.StatusApplicationRemoved);
        } else {
            StoreServiceClient client = m_profileData.getStoreServiceClient(executionContext);
            DSSubscriptionResult result = client.Subscribe(executionContext, application.m_dsSubscriptionUrl, new SubscriptionUpdateDto(propertyName, propertyValue, null));
            if (result.subscriptionResponse != null) {
                application.m_dSSubscriptionStatus = result.subscriptionResponse.status;
                application.m_dsSubscriptionId = result.subscriptionResponse.subscriptionId;
                application.update(); // save changed state to the db.
            }
            return result;
        }
    }

    /**
     * Runs the web store pre-condition and a resource refresh, then gets the store launch URL.
     * Before returning, it reports the installed apps to the store. The server version decides
     * which store client is used. The final URL comes from ProfileHelper.getWebLaunchURL with
     * in-browser launch turned off.
     */
    public String getWebStoreLaunchURL(DSClientExecutionContext executionContext, Context applicationContext) throws DeliveryServicesException {
        if (!ConnectivityUtils.isOnline(applicationContext)) {
            throw new DeliveryServicesException(AsyncTaskStatus.StatusNetworkNotAvailable);
        }
        executionContext.throwIfCancelled();
        m_logger.d ("tiffanyStore LAUNCH_WEB_STORE_PRE_CONDITION");
        ProfileController profileController = ProfileController.getInstance(applicationContext, m_profileData.getProfileRowId());
        profileController.doOperation(executionContext, ProfileControllerConstants.LAUNCH_WEB_STORE_PRE_CONDITION);
        executionContext.throwIfCancelled();
        m_logger.d ("Fetching resources");
        // Resources are refreshed before the stock update, so the installed apps list sent below
        // reflects the latest enumeration.
        profileController.doOperation(executionContext, ProfileControllerConstants.REFRESH_RESOURCES);
        executionContext.throwIfCancelled();

        final String strWebStoreLaunchURL;
        if (!WorkUtils.isServerMidasOrNewer()) {
            m_logger.d ("tiffanyStore getWebStoreClient()");
            WebStoreClient client = m_profileData.getWebStoreClient(executionContext);
            strWebStoreLaunchURL = client.retrieveLaunchUrl(executionContext);
            executionContext.throwIfCancelled();
            String jsonStringUpdate = AppJsonData.toJsonString(ApplicationHelper.getAllInstalledApplicationsList(m_helper, m_profileData.getProfileRowId()));
            m_logger.d("TiffanyStore doStockUpdate(). Payload: " + jsonStringUpdate);
            executionContext.throwIfCancelled();
            client.doStockUpdate(executionContext, jsonStringUpdate);
            executionContext.throwIfCancelled();
        }
        else {
            m_logger.d ("tiffanyStore getWebStoreClientNew()");
            WebStoreClientNew client = m_profileData.getWebStoreClientNew(executionContext);
            strWebStoreLaunchURL = client.retrieveLaunchUrl(executionContext);
            executionContext.throwIfCancelled();
            String jsonStringUpdate = AppJsonData.toJsonString(ApplicationHelper.getAllInstalledApplicationsList(m_helper, m_profileData.getProfileRowId()));
            m_logger.d("TiffanyStore doStockUpdate(). Payload: " + jsonStringUpdate);
            executionContext.throwIfCancelled();
            client.doStockUpdate(executionContext, jsonStringUpdate, null);
            executionContext.throwIfCancelled();
        }
        executionContext.throwIfCancelled();
        boolean shouldLaunchOpenUrlInWorxWeb = false;
        return ProfileHelper.getWebLaunchURL(executionContext, strWebStoreLaunchURL, m_profileData, shouldLaunchOpenUrlInWorxWeb);
    }

    /**
     * Like getWebStoreLaunchURL, but it always uses the older WebStoreClient and skips the
     * resource refresh. It returns an Intent for WebViewActivity that carries the
     * gateway-translated URL and the profile's authentication and key data.
     */
    public Intent getWebStoreLaunchURLIntent(DSClientExecutionContext executionContext, Context applicationContext) throws DeliveryServicesException {
        if (!ConnectivityUtils.isOnline(applicationContext)) {
            throw new DeliveryServicesException(AsyncTaskStatus.StatusNetworkNotAvailable);
        }
        executionContext.throwIfCancelled();
        ProfileController profileController = ProfileController.getInstance(applicationContext, m_profileData.getProfileRowId());
        profileController.doOperation(executionContext, ProfileControllerConstants.LAUNCH_WEB_STORE_PRE_CONDITION);
        executionContext.throwIfCancelled();
        WebStoreClient client = m_profileData.getWebStoreClient(executionContext);
        String strWebStoreLaunchURL = client.retrieveLaunchUrl(executionContext);
        executionContext.throwIfCancelled();
        String jsonStringUpdate = AppJsonData.toJsonString(ApplicationHelper.getAllInstalledApplicationsList(m_helper, m_profileData.getProfileRowId()));
        m_logger.d("getWebStoreLaunchURLIntent - TiffanyStore doStockUpdate(). Payload: " + jsonStringUpdate);
        executionContext.throwIfCancelled();
        client.doStockUpdate(executionContext, jsonStringUpdate);
        executionContext.throwIfCancelled();
        String agURL;
        try {
            // The store URL is rewritten through the profile's authentication info. A malformed
            // result surfaces as a DeliveryServicesException.
            agURL = m_profileData.getAGAuthenticationInfo().getTranslatedUrl(strWebStoreLaunchURL);
        } catch (MalformedURLException e) {
            throw new DeliveryServicesException(e);
        }

        return WebViewActivity.getLaunchIntent(applicationContext,
                m_profileData.getProfileRowId(),
                agURL,
                true,
                m_profileData.getAGAuthenticationInfo(),
                m_profileData.getKeyManagerData(executionContext));
    }

    /**
     * Returns the unique app names of this profile's installed applications, in the order
     * ApplicationHelper lists them. When none are installed, the array is empty.
     */
    public String[] getInstalledApps(){
        final List<AppJsonData> installedApplicationsList = ApplicationHelper.getAllInstalledApplicationsList(m_helper,m_profileData.getProfileRowId());
        final ArrayList<String> appNames= new ArrayList<String>();
        for(AppJsonData a:installedApplicationsList){
            appNames.add(a.m_uniqueAppName);
        }
        final String[] stAppNames=appNames.toArray(new String[appNames.size()]);
        return stAppNames;
    }

    /**
     * Starts the device registration activity for this profile. It requires a logged-in profile,
     * then a visible activity, and fails with different statuses if either is missing.
     */
    public void launchAADUserReg(DSClientExecutionContext executionContext,
                                 Context applicationContext) throws DeliveryServicesException {
        if (m_profileData.isLoggedIn() == false) {
            m_logger.d("AAD registration flow is requested but user is not logged in. Prompting the user for credentials");
            throw new DeliveryServicesException(
                    AsyncTaskStatus.StatusAGAuthenticationCredentialsRequired);
        }
        m_logger.d("Launching the Device Registration app.");
        AnalyticsHelper.sendCustomEvent("app_launch", "webapplaunch", "AAD_DeviceRegistration");
        Intent i = new Intent();
        i.setClass(executionContext.getApplicationContext(), MSALActivity.class);
        i.putExtra("profileRowId", m_profileData.getProfileRowId());
        IUIActivityCallback callback = executionContext.getUICallback();
        Activity currentVisibleActivity = callback != null ? callback.getVisibleActivity() : null;
        // A missing UI callback and a missing visible activity are both reported as
        // StatusErrorSilentAuthFailed.
        if (currentVisibleActivity == null) {
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorSilentAuthFailed);
        }
        currentVisibleActivity.startActivity(i);
    }


}
