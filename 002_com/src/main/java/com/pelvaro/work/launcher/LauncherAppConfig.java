package com.pelvaro.work.launcher;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;

import com.pelvaro.work.EMM.AndroidWork.AndroidWorkProvider;
import com.pelvaro.work.EMM.EMMUtil;
import com.pelvaro.work.appconfiguration.IAppConfig;
import com.pelvaro.work.log.Logger;
import com.tellelin.monitor.Monitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LauncherAppConfig implements IAppConfig {

    private static final Logger logger = Logger.getLogger(LauncherAppConfig.class);
    private final String LAUNCHER_BINDING_SERVICE =
            "com.pelvaro.launcher.services.ContentQueryingService";
    private final String LAUNCHER_APP_NAME = "com.pelvaro.launcher";

    public LauncherAppConfig() {}

    /**
     * Configure Launcher App with the payload provided. The payload is provided as a JSON format
     * as follows:
     * <pre>
     * {@code
     * {
     *     "apps": [
     *          {
     *              "appid": "com.example.sampleapp"
     *          },
     *          {
     *              "appid": "com.example.photogallery"
     *          }
     *       ]
     * }
     *}
     *</pre>
     *
     * <p>
     * The payload is updated in the content provider accessible to the launcher app.
     * <br>
     * It also sets up Lock Task Packages using the apps provided in the payload
     * </p>
     *
     * @param context the context
     * @param payload Configuration in JSON format which contains the list of apps
     * @return {@code true} if successful else {@code false}
     */
    @Override
    public boolean configureApp(Context context, String payload) {
        logger.d("Configuring app with payload");
        setLockTaskPackages(context, getAppPackages(payload));
        return updateContentProviderWithPayload(context, payload);
    }

    /**
     * Asks the Launcher app to wipe its configuration by starting its content querying service
     * with the wipe command.
     *
     * @param context the context
     * @param payload the reason for wiping, used for logging
     * @return true
     */
    @Override
    public boolean wipeAppConfiguration(Context context, String payload) {
        logger.i("Wiping Launcher configuration because of: " + payload);
        Intent launcherIntent = new Intent();
        launcherIntent.putExtra(LauncherContract.LAUNCHER_COMMUNICATION_KEY,
                LauncherContract.LAUNCHER_WIPE_CONFIG);
        launcherIntent.setComponent(new ComponentName(EMMUtil.isCosuMode(context)
                ? LauncherContract.LAUNCHER_COSU_PACKAGE_NAME : getConfiguredAppName(),
                getBindingServiceIntentAsString()));
        context.startService(launcherIntent);
        return true;
    }

    /**
     * Communicate to the agent on whether the Launcher App is installed or not based on isCOSUMode
     *
     * @param isCOSUMode boolean value of whether COSU Mode is set
     * @return true if installed else false.
     */
    @Override
    public boolean isAppInstalled(boolean isCOSUMode) {
        // Check if the app is installed
        List<ApplicationInfo> packages = Monitor.getAppContext().getPackageManager().getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packages) {
            if ((isCOSUMode && "com.pelvaro.launcher.droid".equals(packageInfo.packageName)) ||
                    (!isCOSUMode && "com.pelvaro.launcher".equals(packageInfo.packageName))) {
                logger.d("Launcher is installed");
                return true;
            }
        }

        logger.i("Launcher is not installed. Ignoring processing payload and sending failure");
        return false;
    }

    /**
     * This method updates the Launcher Provider with the received payload
     * @param context the context
     * @param payload The provided payload
     * @return true when successful else false
     */
    private boolean updateContentProviderWithPayload(Context context, String payload) {
        logger.d("Updating content provider with payload");
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(LauncherContract.LAUNCHER_PROPERTIES_PAYLOAD_KEY, payload);
        values.put(LauncherContract.AGENT_PACKAGE_NAME_KEY, context.getPackageName());
        Uri result = contentResolver.insert(getUri(), values);
        return result != null;
    }

    private Uri getUri() {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(LauncherContract.AUTHORITY)
                .appendPath(LauncherContract.CONTENT_URI).build();
    }

    /**
     * To get the apps from the app payload
     *
     * @param payload Configuration in JSON format
     * @return The list of packages' names
     */
    List<String> getAppPackages(String payload) {
        Objects.requireNonNull(payload);
        logger.i("Getting the apps from the payload");
        List<String> appsList = new ArrayList<>();
        payload = payload.replace("&quot;", "\"");
        try {
            final JSONObject jsonObject = new JSONObject(payload);
            final JSONArray apps = jsonObject.getJSONArray("apps");
            for (int i = 0; i < apps.length(); i++) {
                JSONObject tmp = new JSONObject(apps.get(i).toString());
                String packageName = tmp.get("appid").toString();
                appsList.add(packageName);
            }
        } catch (JSONException e) {
            logger.e("Exception during getting the App packages");
        }
        return appsList;
    }

    /**
     * Adding the allowlisted apps to the Agent as Lock Task Packages
     *
     * @param context context
     * @param allowlist the list of packages to add to the lock task
     */
    void setLockTaskPackages(Context context, List<String> allowlist) {
        logger.i("Adding the allowlisted apps to LockTaskPackages");
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        devicePolicyManager.setLockTaskPackages((AndroidWorkProvider.getComponentName(context)),
                allowlist.toArray(new String[allowlist.size()]));
    }

    public String getBindingServiceIntentAsString() {
        return LAUNCHER_BINDING_SERVICE;
    }

    @Override
    public String getConfiguredAppName() {
        return LAUNCHER_APP_NAME;
    }
}
