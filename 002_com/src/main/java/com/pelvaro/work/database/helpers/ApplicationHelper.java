package com.pelvaro.work.database.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;
import com.pelvaro.mdx.agent.interfaces.MDXApplicationInfo;
import com.pelvaro.mdx.agent.subsystem.MDXAgent;
import com.pelvaro.mdx.lib.PolicyParser;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Application;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.storeservice.parser.Resource;
import com.pelvaro.work.deliveryservices.webstore.AppJsonData;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.PackageManagerUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes the store's apps of a profile in the Applications table. A row is keyed by the
 * profile and the store's resource id; managed (MAM) apps also carry their package name. The
 * sequence column holds the tag of the resource pass that last saved the row, so that a full
 * enumeration can drop the rows that the store no longer lists.
 */
public class ApplicationHelper {

    private static final Logger m_logger = Logger.getLogger(ApplicationHelper.class);

    private static final String WHERE_ID = Application.COLUMN_APPLIST_ID + " = ?";
    private static final String WHERE_PROFILE = Application.COLUMN_APPLIST_PROFILE_ID + " = ?";
    private static final String WHERE_PROFILE_RESOURCE = WHERE_PROFILE + " AND "
            + Application.COLUMN_APPLIST_DS_RESOURCEID + " = ?";
    private static final String WHERE_PACKAGE = Application.COLUMN_APPLIST_MAM_PACKAGE + " = ?";
    private static final String WHERE_PROFILE_PACKAGE = WHERE_PROFILE + " AND " + WHERE_PACKAGE;

    /** The row with this _id, or null. */
    public static Application getApplication(AndroidDatabaseHelper helper, int rowId) {
        return first(helper, WHERE_ID, Integer.toString(rowId));
    }

    /** The profile's row for this store resource, or null. */
    public static Application getApplicationByResourceId(AndroidDatabaseHelper helper, int profileId, String resourceId) {
        if (resourceId == null) {
            return null;
        }
        return first(helper, WHERE_PROFILE_RESOURCE, Integer.toString(profileId), resourceId);
    }

    /** Every row (of any profile) of this managed package; the caller closes the cursor. */
    public static Cursor getApplicationByMAMPackageName(AndroidDatabaseHelper helper, String packageName) {
        return query(helper, WHERE_PACKAGE, packageName);
    }

    /**
     * The rows of this managed package in the profile; a non-null resource id must match as well.
     * The caller closes the cursor.
     */
    public static Cursor getApplicationByMAMPackageName(AndroidDatabaseHelper helper, String packageName, int profileId, String resourceId) {
        if (resourceId == null) {
            return query(helper, WHERE_PROFILE_PACKAGE, Integer.toString(profileId), packageName);
        }
        return query(helper, WHERE_PROFILE_PACKAGE + " AND " + Application.COLUMN_APPLIST_DS_RESOURCEID + " = ?",
                Integer.toString(profileId), packageName, resourceId);
    }

    /** Whether the profile has this managed package marked installed. */
    public static boolean isMAMAppInstalled(AndroidDatabaseHelper helper, int profileId, String packageName) {
        for (Application app : list(helper, WHERE_PROFILE_PACKAGE, Integer.toString(profileId), packageName)) {
            if (app.isMAMApp() && app.m_isInstalled) {
                return true;
            }
        }
        return false;
    }

    /** Whether any row of this package is a public-store app (a MAM app with a store URL). */
    public static boolean isPublicStoreApp(Context context, String packageName) {
        for (Application app : list(AndroidDatabaseHelper.getHelper(context), WHERE_PACKAGE, packageName)) {
            if (app.isPublicStoreApp()) {
                return true;
            }
        }
        return false;
    }

    /** Whether the profile's policies turn the managed apps' VPN on. */
    public static boolean isVPNPolicyEnabled(PolicyParser policyParser, AndroidDatabaseHelper helper, int profileId) {
        return policyParser.isVpnEnabled();
    }

    /**
     * Saves a resource that the store listed: the profile's row for it is updated (its install
     * state, icon and policies kept) or a new, not installed row is added. A non-null tag marks the
     * row as saved by this pass; null keeps its tag.
     */
    public static Application updateOrInsertResource(AndroidDatabaseHelper helper, int profileId, Resource resource, Integer randomNumber) {
        Application app = getApplicationByResourceId(helper, profileId, resource.getId());
        boolean isNew = (app == null);
        if (isNew) {
            app = new Application(helper);
            app.m_profileId = profileId;
        }
        app.m_inName = resource.getId();
        app.m_fName = resource.getTitle();
        app.m_description = resource.getSummary();
        app.m_folderPath = resource.getPath();
        app.m_featured = resource.isFeatured() ? 1 : 0;
        app.m_mobile = resource.isMobile() ? 1 : 0;
        app.m_unikey = resource.isUniKey() ? 1 : 0;
        if (randomNumber != null) {
            app.m_sequenceNum = randomNumber;
        }
        app.m_isContent = TextUtils.isEmpty(resource.getContentLocation()) ? 0 : 1;
        app.m_contentAddress = resource.getContentLocation();
        app.m_appIsDesktop = resource.isDesktop() ? 1 : 0;
        app.m_isDsApp = 1;
        app.m_dsResourceId = resource.getId();
        app.m_dsImageUrl = resource.getImageURL();
        app.m_dsLaunchUrl = resource.getLaunchICAURL();
        app.m_dsSubscriptionUrl = resource.getSubscriptionActionsURL();
        app.m_dSSubscriptionStatus = resource.getsubscriptionStatus();
        app.m_dsSubscriptionId = resource.getSubscriptionId();
        app.m_dsSubscriptionIndex = resource.getSubscriptionPosition();
        app.m_dsResourceDetailsURL = resource.getResourceDetailsUrl();
        app.m_resourcetype = resource.getResourceType();
        app.m_dsMachinePowerOffUrl = resource.getMachinePowerOffURL();
        app.m_dsClientTypes = TextUtils.join(",", resource.getClientTypes());
        app.m_dsKeywords = TextUtils.join(",", resource.getKeywords());
        app.m_dsIsEnabled = resource.getIsEnabled() ? 1 : 0;
        app.m_dsIsWorkFlowEnabled = resource.isWorkFlowEnabled() ? 1 : 0;
        app.m_dsIsWorkFlowWithoutClientInteraction = resource.isWorkFlowWithoutClientInteraction() ? 1 : 0;
        app.m_dsSubscriptionQuestionUrl = resource.getSubscriptionQuestionURL();
        app.m_dsSubscriptionReason = resource.getSubscriptionReason();
        app.m_dsSubscriptionResponseReason = resource.getSubscriptionResponseReason();
        app.m_isSSOEnabled = resource.isSSOEnabled() ? 1 : 0;
        app.m_preLaunchServiceURL = resource.getSSOPreLaunchServiceURL();
        app.m_isVPNRequired = resource.isVPNRequired() ? 1 : 0;
        boolean isMAMApp = resource.getApplicationType() == Resource.ApplicationType.AppTypeMobileAndroid;
        app.m_isMAMApp = isMAMApp ? 1 : 0;
        app.m_MAMAppDownloadUrl = resource.getMAMDownloadURL();
        app.m_publicStoreUrl = resource.getMAMPublicStoreURL();
        app.m_mampkgId = resource.getMAMAppPkgID();
        app.m_mamPackage = resource.getMAMAppPkg();
        app.m_mampolicies = resource.getPropertyMamPolicies();
        app.m_mdxcertificatehash = resource.getMDXCertificateHash();
        app.m_mdxapplicationtype = resource.getMDXApplicationType();
        if (isNew) {
            long rowId = app.create(profileId);
            if (rowId < 0) {
                throw new IllegalStateException("Could not save the resource " + resource.getId());
            }
            app.m_id = (int) rowId;
            Application.setAppPolicies(app.m_id, app.m_mampolicies);
        } else {
            app.update();
        }
        return app;
    }

    /**
     * Drops the profile's rows that the resource pass tagged with randomNumber did not save, with
     * their policies.
     */
    public static void removeNonMatchingApplicationsForProfile(SQLiteDatabase db, int profileId, int randomNumber) {
        String where = WHERE_PROFILE + " AND " + Application.COLUMN_APPLIST_SEQ + " != ?";
        String[] args = {Integer.toString(profileId), Integer.toString(randomNumber)};
        Cursor cursor = db.query(Application.TABLE_NAME, new String[]{Application.COLUMN_APPLIST_ID}, where, args, null, null, null);
        while (cursor.moveToNext()) {
            Application.setAppPolicies(cursor.getInt(0), null);
        }
        cursor.close();
        int removed = db.delete(Application.TABLE_NAME, where, args);
        m_logger.d("Removed " + removed + " applications no longer listed for profile " + profileId);
    }

    /** The profile's rows go with the profile. */
    public static void onDeleteProfile(SQLiteDatabase db, int profileId) {
        db.delete(Application.TABLE_NAME, WHERE_PROFILE, new String[]{Integer.toString(profileId)});
    }

    /** Marks the profile's row of this package (and resource, when given) installed. */
    public static void onAppInstalled(Context context, int profileId, String packageName, String resourceId) {
        AndroidDatabaseHelper helper = AndroidDatabaseHelper.getHelper(context);
        List<Application> apps = (resourceId != null)
                ? list(helper, WHERE_PROFILE_RESOURCE, Integer.toString(profileId), resourceId)
                : list(helper, WHERE_PROFILE_PACKAGE, Integer.toString(profileId), packageName);
        for (Application app : apps) {
            app.m_isInstalled = true;
            app.m_isInstalling = false;
            app.update();
        }
    }

    /** Marks every row of this package not installed. */
    public static void onApplicationUninstalled(Context context, AndroidDatabaseHelper helper, String packageName) {
        ContentValues values = new ContentValues();
        values.put(Application.COLUMN_APPLIST_IS_INSTALLED, 0);
        values.put(Application.COLUMN_APPLIST_IS_INSTALLING, 0);
        helper.getDatabase().update(Application.TABLE_NAME, values, WHERE_PACKAGE, new String[]{packageName});
    }

    /**
     * Asks the system to uninstall the profile's installed managed apps that are still on the
     * device, and marks them all not installed.
     */
    public static void uninstallAllAppsForProfile(DSClientExecutionContext executionContext, AndroidDatabaseHelper helper, int profileId) {
        Context context = executionContext.getApplicationContext();
        for (Application app : getInstalledApplicationsList(helper, profileId)) {
            String packageName = app.getMAMPkgName();
            if (!TextUtils.isEmpty(packageName) && PackageManagerUtils.isInstalledinDevice(context, packageName)) {
                Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName.trim()));
                uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(uninstallIntent);
                MDXAgent.onAppUninstallCalled(context, packageName, profileId);
            }
            app.m_isInstalled = false;
            app.m_isInstalling = false;
            app.update();
        }
    }

    /** Stores the policies that the policy service returned for the profile's rows of this package. */
    public static void updateMAMPoliciesForPackageName(AndroidDatabaseHelper helper, String packageName, int profileId, String policies) {
        for (Application app : list(helper, WHERE_PROFILE_PACKAGE, Integer.toString(profileId), packageName)) {
            Application.setAppPolicies(app.m_id, policies);
        }
    }

    /**
     * The app's state on the store for the agent: enabled or disabled by the store, or not found
     * when the profile has no row for the package (and resource, when given).
     */
    public static void getApplicationInfo(MDXApplicationInfo appInfo, String packageName, AndroidDatabaseHelper helper, int profileId, String resourceId) {
        Application app = firstOfPackage(helper, packageName, profileId, resourceId);
        if (app == null) {
            appInfo.appState = MAMAppInfo.AppState.NotFound;
        } else {
            appInfo.appState = (app.m_dsIsEnabled != 0) ? MAMAppInfo.AppState.Enable : MAMAppInfo.AppState.Disabled;
        }
        appInfo.subscriptionState = MAMAppInfo.SubscriptionState.NOT_AVAILABLE;
    }

    /** The store's subscription status of the profile's row of this package, or null. */
    public static String getAppListState(AndroidDatabaseHelper helper, String packageName, int profileId) {
        return getAppListState(helper, packageName, profileId, null);
    }

    public static String getAppListState(AndroidDatabaseHelper helper, String packageName, int profileId, String resourceId) {
        Application app = firstOfPackage(helper, packageName, profileId, resourceId);
        return (app == null) ? null : app.m_dSSubscriptionStatus;
    }

    /** The profile's installed apps, as the web store's stock update lists them. */
    public static List<AppJsonData> getAllInstalledApplicationsList(AndroidDatabaseHelper helper, int profileId) {
        List<AppJsonData> installed = new ArrayList<AppJsonData>();
        for (Application app : list(helper, WHERE_PROFILE, Integer.toString(profileId))) {
            if (app.m_isInstalled) {
                installed.add(new AppJsonData(app));
            }
        }
        return installed;
    }

    /** The profile's managed apps marked installed. */
    public static List<Application> getInstalledApplicationsList(AndroidDatabaseHelper helper, int profileId) {
        List<Application> installed = new ArrayList<Application>();
        for (Application app : list(helper, WHERE_PROFILE, Integer.toString(profileId))) {
            if (app.isMAMApp() && app.m_isInstalled) {
                installed.add(app);
            }
        }
        return installed;
    }

    /** The profile's managed apps not installed yet. */
    public static List<Application> getNotInstalledApps(AndroidDatabaseHelper helper, int profileId) {
        List<Application> notInstalled = new ArrayList<Application>();
        for (Application app : list(helper, WHERE_PROFILE, Integer.toString(profileId))) {
            if (app.isMAMApp() && !app.m_isInstalled) {
                notInstalled.add(app);
            }
        }
        return notInstalled;
    }

    /** The profile's managed apps that the store marks REQUIRED and that are not installed yet. */
    public static List<Application> getNotInstalledRequiredApps(AndroidDatabaseHelper helper, int profileId) {
        List<Application> required = new ArrayList<Application>();
        for (Application app : getNotInstalledApps(helper, profileId)) {
            if (app.isRequired()) {
                required.add(app);
            }
        }
        return required;
    }

    /** The required, not installed managed apps (public-store and enterprise), by package name. */
    public static Map<String, Application> getNotInstalledRequiredPublicAndEnterpriseApps(AndroidDatabaseHelper helper, int profileId) {
        Map<String, Application> required = new HashMap<String, Application>();
        for (Application app : getNotInstalledRequiredApps(helper, profileId)) {
            if (!TextUtils.isEmpty(app.m_mamPackage)) {
                required.put(app.m_mamPackage, app);
            }
        }
        return required;
    }

    /** The profile's required apps whose icon was not downloaded yet. */
    public static List<Application> getRequiredAppsWithNoIcons(AndroidDatabaseHelper helper, int profileId) {
        List<Application> noIcons = new ArrayList<Application>();
        for (Application app : list(helper, WHERE_PROFILE, Integer.toString(profileId))) {
            if (app.isRequired() && app.m_icon == null) {
                noIcons.add(app);
            }
        }
        return noIcons;
    }

    /** The items of a list separated by the delimiter, trimmed, empty ones left out. */
    public static List<String> convertStringToArrayList(String value, char delimiter) {
        List<String> items = new ArrayList<String>();
        if (value != null) {
            for (String item : TextUtils.split(value, java.util.regex.Pattern.quote(String.valueOf(delimiter)))) {
                String trimmed = item.trim();
                if (!trimmed.isEmpty()) {
                    items.add(trimmed);
                }
            }
        }
        return items;
    }

    private static Application firstOfPackage(AndroidDatabaseHelper helper, String packageName, int profileId, String resourceId) {
        Cursor cursor = getApplicationByMAMPackageName(helper, packageName, profileId, resourceId);
        Application app = cursor.moveToFirst() ? Application.createFromCursor(helper, cursor) : null;
        cursor.close();
        return app;
    }

    private static Cursor query(AndroidDatabaseHelper helper, String where, String... args) {
        return helper.getDatabase().query(Application.TABLE_NAME, Application.columns, where, args, null, null, null);
    }

    private static List<Application> list(AndroidDatabaseHelper helper, String where, String... args) {
        Cursor cursor = query(helper, where, args);
        List<Application> apps = new ArrayList<Application>();
        while (cursor.moveToNext()) {
            apps.add(Application.createFromCursor(helper, cursor));
        }
        cursor.close();
        return apps;
    }

    private static Application first(AndroidDatabaseHelper helper, String where, String... args) {
        Cursor cursor = query(helper, where, args);
        Application app = cursor.moveToFirst() ? Application.createFromCursor(helper, cursor) : null;
        cursor.close();
        return app;
    }
}
