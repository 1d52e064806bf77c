package com.pelvaro.work.xmhl;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.impl.TokenData;
import com.pelvaro.auth.ui.AuthWebViewManager;
import com.pelvaro.work.analytics.AnalyticsHelper;
import com.pelvaro.work.authcontroller.AuthManagerSingleton;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.androidkeystore.crypto.Utils;
import com.pelvaro.work.customtab.WebLogOff;
import com.pelvaro.work.customviews.CustomDialog;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.helpers.SiteHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.DeliveryServiceClient;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.profile.SFAuthHandlerSingleton;
import com.pelvaro.work.security.GenericSecretVault;
import com.pelvaro.work.util.httputilities.UserAgentHelper;
import com.pelvaro.work.x1fragments.ServerFragments;
import com.pelvaro.workspace.ssolibaccessor.SSOData;
import com.pelvaro.xmhl.ContentProviderUtil;
import com.pelvaro.xmhl.Info;
import com.pelvaro.xmhl.SecureStorage;
import com.pelvaro.xmhl.XmhlUtil;
import com.google.gson.Gson;
import com.tellelin.configuration.AdminFunction;

import java.net.URL;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The in-progress flags and the WebView manager are static, so they are shared by every instance
 * and reflect the most recent caller.
 */
public class WorkspaceUtility {
    private static final String TAG = WorkspaceUtility.class.getSimpleName();
    private static final Logger logger = Logger.getLogger(WorkspaceUtility.class.getSimpleName());

    public static final String ATHENA_FEDERATED_AUTH = "AthenaFederatedAuth";
    public static final String SSO_LOGOUT = "com.pelvaro.broadcast.SSO_LOG_OUT";
    public static final String PATH_GET_LOGIN_STATE = "getLoginState";

    private static final String CITRIX_WORKSPACE_V1 = "/Citrix/Workspace/v1/";
    private static final String MODE = "Mode";
    private static final String USER_INFO = "userInfo";
    private static final String LOGIN_ID = "loginId";
    private static final String INTENT_KEY_ACTION = "Action";
    private static final String INTENT_KEY_ACTION_LAUNCH = "Launch";
    private static final String INTENT_KEY_SRID = "Srid";
    private static final String RECEIVER_LAUNCHER_ACTIVITY = "com.pelvaro.client.Receiver.ui.activities.ReceiverLauncherActivity";
    /**
     * The unit is days, as converted in hasDialogTimerExpired.
     */
    protected static final int GO_TO_WORKSPACE_DIALOG_FREQUENCY = 1;

    private static boolean workspaceModeApiInProgress = false;
    private static boolean athenaFederatedAuthInProgress = false;
    private static AuthWebViewManager webViewManager = null;

    private static final int DEFAULT_MOBILE_APP_AGGREGATION_VALUE = 0;

    /**
     * Silently check if Workspace store configuration should be displayed to the user.
     * This will return true only if there is no valid Workspace App installed and logged in currently.
     * It will check for the dialog "last shown" timer and will return false if the timer has not expired.
     * This method should be invoked when checking whether to display the store configuration or not.
     * This method will log information that a dialog should be displayed.
     * For dialog that is to be displayed to the user, use shouldDisplayWorkspaceDialog() instead.
     *
     * @param context
     * @return boolean
     */
    public boolean shouldDisplayWorkspaceDialogInStore(Context context) {
        if (WorkUtils.isWorkspaceEnabled(context) && !isValidWorkspaceInstalledAndLoggedIn(context)) {
            // The show time is recorded only when this returns true, so a second call within the
            // same day returns false. shouldDisplayWorkspaceDialog never writes this timer.
            if (hasDialogTimerExpired(context)) {
                // Record the dialog display time in SharedPreference
                WorkUtils.setFrontDoorDialogLastShownTime(context, System.currentTimeMillis());
                // Dialog timer has expired, display the dialog
                Logger.d(TAG, "Updating Workspace dialog last shown time.");
                return true;
            }
        }
        return false;
    }
    
    /**
     *
     * This method checks whether the mobileAppAggregationEnabled
     * value from DB is 1 or not
     *
     * @param profileId
     * @return
     */
    public boolean isMobileAppAggregationEnabled(Context context, int profileId, SiteHelper siteHelperObject) {
        // This stays 0 when the cursor is null or has no row. Only exactly 1 counts as enabled,
        // and any other value is treated as disabled.
        int mobileAppAggregationValue=DEFAULT_MOBILE_APP_AGGREGATION_VALUE;
        Cursor cursor = siteHelperObject.getProfileWithColumnsNonStatic(AndroidDatabaseHelper.getHelper(context),
                profileId, new String[] { "_id", "mobileAppAggregation" });
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                mobileAppAggregationValue = cursor.getInt(cursor.getColumnIndex("mobileAppAggregation"));
            }
            cursor.close();
        }

        Logger.d(TAG, "Mobile app aggregation value: " + mobileAppAggregationValue);
        if (mobileAppAggregationValue == 1)
            return true;
        else
            return false;
    }

    /**
     * Check if Workspace network service exists.
     *
     * @param context
     * @return Returns true if Workspace is installed and user is logged in, false otherwise.
     * Note: this method says Workspace is invalid if further needs to update it's installation.
     */
    public boolean isValidWorkspaceInstalledAndLoggedIn(Context context) {
        try {
            // Get ReceiverInfo using XmhlApi
            Info.ReceiverInfo receiverInfo = XmhlApi.getReceiverInfo(context);

            // Control reaches here if user has some version of the Workspace app
            if (receiverInfo != null) {
                // All three must hold. An installed app with no AuthInfo, or one whose XMHL
                // version is behind, counts as not valid, and any exception also yields false.
                if (receiverInfo.isInstalled
                        && (XmhlApi.getAuthInfo(context) != null)
                        && !shouldUpdateWorkspace(receiverInfo)) {
                    return true;
                }
            }
        } catch(Exception e) {
            Logger.d(TAG, "CWA was not found: " + e.getMessage());
        }

        return false;
    }

    /**
     * Check to see if the Workspace dialog's auto-display timer has expired.
     *
     * @param context
     * @return true if timer is expired and dialog can be displayed, false otherwise.
     */
    protected boolean hasDialogTimerExpired(Context context) {
        // Get current and last dialog shown times
        long currTime = System.currentTimeMillis();
        long lastShownTime = WorkUtils.getFrontDoorDialogLastShownTime(context);
        // The frequency is measured in days.
        long expirationTime = TimeUnit.DAYS.toMillis(GO_TO_WORKSPACE_DIALOG_FREQUENCY);

        // With a frequency of 1 day, the limit is 86,400,000 ms, and the difference must be
        // strictly greater. If the clock has moved back below lastShownTime, the difference is
        // negative and this stays false.
        if ( (currTime - lastShownTime) > expirationTime) {
            return true;
        }

        return false;
    }

    /**
     *
     * Check if Workspace configuration should be displayed to the user.
     * Check to see if there is a "valid Workspace" app installed and logged in.
     *
     * This method will not update the dialog last shown time. So it should be used
     * when you are querying about Workspace app display status for UI that isn't
     * an Alert Dialog. (e.g. ActionBar menu, dropdown in Settings, etc.)
     *
     * @param context
     * @return true if the Workspace configuration should be displayed, false otherwise.
     */
    public boolean shouldDisplayWorkspaceDialog(Context context) {
        if (WorkUtils.isWorkspaceEnabled(context) && !isValidWorkspaceInstalledAndLoggedIn(context)) {
            return true;
            }
        
    return false;
    }

    /**
     * Check if the user is currently logged into the Workspace network service.
     *
     * @param context
     * @return
     */
    public boolean getSSOLoginState(Context context) {
        Uri.Builder builder = SSOData.getInstance().getSSODataLibProviderBuilder();
        builder.path(PATH_GET_LOGIN_STATE);
        final Uri uri = builder.build();

        String column1 = "column1";
        boolean isUserLoggedIn = false;

        Cursor cursor = null;
        ContentProviderClient cp = null;
        try {
            cp = context.getContentResolver().acquireContentProviderClient(uri);
            if (cp != null) {
                cursor = cp.query(uri, null, null, null, null);
                if(cursor != null) {
                    if (cursor.moveToFirst()) {
                        // Only a value of exactly 1 means logged in. A missing provider, a null or
                        // empty cursor, any other value and any exception all return false.
                        int loginState = cursor.getInt(cursor.getColumnIndex(column1));
                        isUserLoggedIn = (loginState == 1);
                    } else {
                        Logger.w(TAG, "Got empty cursor for " + uri);
                    }
                } else {
                    Logger.w(TAG, "Got null cursor from " + uri);
                }
            }
            else {
                Logger.w(TAG, "Failed to get ContentProviderClient for " + uri);
            }

        } catch (RemoteException re) {
            Logger.e(TAG, "Received RemoteException while fetching uri: " + uri.toString(), re);
        } catch (Exception e) {
            Logger.e(TAG, "Received Exception while fetching uri: " + uri.toString(), e);
        } finally {
            // Both resources are released even when the query throws.
            if (null != cp) {
                ContentProviderUtil.closeContentProviderClient(cp);
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        return isUserLoggedIn;
    }

    /**
     * Get an Intent to launch the Workspace app.
     * If Workspace is not installed on the device, this method will return null.
     *
     * @param context
     * @return intent Intent object for the Workspace app launcher.
     * Returns null if Cloud Account information is not set (i.e. CWA is not installed or not logged in)
     */
    public Intent getWorkspaceLauncherIntent(Context context) {
        SecureStorage.AuthInfo authInfo = XmhlApi.getAuthInfo(context);
        Intent workspaceIntent = new Intent(RECEIVER_LAUNCHER_ACTIVITY);

        // Check for null AuthInfo as well
        if ((authInfo != null) && (workspaceIntent.resolveActivity(context.getPackageManager()) != null)) {
            workspaceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            workspaceIntent.putExtra(INTENT_KEY_ACTION, INTENT_KEY_ACTION_LAUNCH);
            // Srid carries the store ID of the logged-in store so Workspace opens that store.
            workspaceIntent.putExtra(INTENT_KEY_SRID, authInfo.storeId);
            logger.d("Returning Workspace launcher intent.");
        } else {
            workspaceIntent = null;
            logger.e("Unable to get the launch intent for Workspace. Is AuthInfo set? "
                    + (authInfo != null));
        }

        return workspaceIntent;
    }

    /**
     * Get the store ID of the currently logged in store.
     *
     * @param context
     * @return the store id, or null if AuthInfo is not set
     */
    public String getWorkspaceStoreId(Context context) {
        SecureStorage.AuthInfo authInfo = XmhlApi.getAuthInfo(context);
        String storeId = null;
        if (authInfo != null) {
            storeId = authInfo.storeId;
        }
        return storeId;
    }

    /**
     * Check if Workspace app should be updated.
     * @param info Workspace's receiver info
     * @return true if Workspace needs an update, false otherwise.
     */
    public boolean shouldUpdateWorkspace(Info.ReceiverInfo info) {
        boolean shouldUpdate = false;

        if (info != null) {
            int workspaceApiVersion = info.xmhlVersion;
            Logger.d(TAG, "Workspace's XMHL version: " + workspaceApiVersion);

            int currentXMHLVersion = XmhlApi.getCurrentXMHLVersion();

            // No need to show Go to Workspace dialog if you are on a lower version of the
            // app catalog than the currently running Workspace version.
            if (workspaceApiVersion != -1 && currentXMHLVersion > info.xmhlVersion) {
                shouldUpdate = true;
            }
        }

        return shouldUpdate;
    }

    /**
     * Display a customized dialog asking the user to install or update the Workspace app based upon their current configuration.
     * Also adds content to the previously instantiated CustomDialog.
     *
     * @param context
     * @param serverFragments
     */
    public void displayWorkspaceDialog(Context context, ServerFragments serverFragments) {
    	AnalyticsHelper.sendCustomEvent("Workspace","WorkspaceDialogDisplayed");

            final CustomDialog.CustomDialogListener dialogListener = new CustomDialog.CustomDialogListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Do nothing
                }

                @Override
                public void onDialogCanceled() {
                    // Do nothing
                }
            };

        // The listener ignores every callback, and the dialog is shown before its layout is
        // chosen. The option passed to setupFrontDoorDialogViews selects the content: 1 for
        // install, 3 for update, 2 for launch.
        CustomDialog dialog = new CustomDialog(context, null, null, null, null, null, -1,
                CustomDialog.CUSTOM_DIALOG_LAYOUT_OPTION.FRONTDOOR_GO_TO_WORKSPACE_LAYOUT, dialogListener, false);
        dialog.setCancelable(false);
        dialog.show();

        // Get receiver info to check if CWA is installed
        Info.ReceiverInfo receiverInfo = XmhlApi.getReceiverInfo(context);
        // Dialog for the install Workspace configuration
        if (!receiverInfo.isInstalled) {
            dialog.setupFrontDoorDialogViews(serverFragments, 1);
        } else {

            // Check if CWA needs to be updated until there is support for XMHL for the newer version of the app catalog.

            WorkspaceUtility workspaceUtility = new WorkspaceUtility();
            if (workspaceUtility.shouldUpdateWorkspace(receiverInfo)) {
                dialog.setupFrontDoorDialogViews(serverFragments, 3);
            } else {
                // Dialog for the launch Workspace configuration
                dialog.setupFrontDoorDialogViews(serverFragments, 2);
            }
        }

    }

    /**
     * Using the Workspace app SSO library, logoff from the Workspace app.
     *  @param context
     */
    public void workspaceSingleSignOut(Context context) {
    	// get the primary token from SSO and check for webLogOff url and invoke weblogoff API if- non null 
    	String primaryTokenString = SSOData.getInstance().getAthenaPrimaryToken(context);
        logger.d("Obtained primary token from SSOLib. is token empty : " + TextUtils.isEmpty(primaryTokenString));
    	// Web logoff is attempted only when an SSO primary token exists and carries a non-empty
    	// logoff URL. Clearing the store data and broadcasting the logout below happen in every
    	// case.
    	if (!TextUtils.isEmpty(primaryTokenString)) {
    		Gson gson = new Gson();
    		TokenData tokenData = gson.fromJson(primaryTokenString, TokenData.class);
    		String webLogOffUrl = tokenData.getTokenValue().getWebLogOffUrl();

    		if(!TextUtils.isEmpty(webLogOffUrl)) { 
    			logger.i("!@ logging off web logoff url...");
                new WebLogOff().logoutSession(context, webLogOffUrl);
    		}
    		else {
    			logger.i("!@ weblogoff url empty...");   			
    		}
    	}

        int retVal = SSOData.getInstance().clearWorkspaceStoreData(context);
        // 0 means success. Any other value is only logged, and the logout broadcast is still sent.
        if (retVal == 0) {
            logger.d("Workspace store data cleared.");
        } else {
            logger.w("Failed to clear workspace store data.");
        }

        // Sending SSO logout intent
        Intent ssoLogoutIntent = new Intent();
        ssoLogoutIntent.setAction(SSO_LOGOUT);
        sendExplicitBroadcast(context, ssoLogoutIntent);

    }

	/**
	 * Android 8.0 and later do not deliver implicit broadcasts to most manifest-declared
	 * receivers, so each receiver that matches the action gets its own copy with an explicit
	 * component. The copies are new Intents, so the caller's intent is left unchanged. If nothing
	 * matches, nothing is sent.
	 */
	private void sendExplicitBroadcast(Context context, Intent ssoLogoutIntent) {
		// Send an explicit broadcast to each matching receiver.
		List<ResolveInfo> resolveInfo = context.getPackageManager().queryBroadcastReceivers(ssoLogoutIntent, 0);
		for(ResolveInfo ri : resolveInfo) {
			Intent intent = new Intent(ssoLogoutIntent);
			ComponentName componentName = new ComponentName(ri.activityInfo.applicationInfo.packageName,ri.activityInfo.name);
			intent.setComponent(componentName);
			context.sendBroadcast(intent);
		}
	}

    /**
     * Make a network call to get the Workspace Mode Info from the given cloud store.
     *
     * @param context
     * @param cloudStoreName
     * @param cloudStorePort
     * @param useHttps
     * @return the response body
     * @throws Exception
     */
    public String getWorkspaceModeInfo(Context context, String cloudStoreName, int cloudStorePort, boolean useHttps) throws Exception {
        HttpResponse httpResponse = null;
        String modeInfoResponse = null;
        String baseCloudURI = null;
        String protocol = "http";
        if (useHttps) {
            protocol += "s";
        }
        if (cloudStorePort == -1) {
            cloudStorePort = 8443;
        }
        String portString = ":" + cloudStorePort;
        baseCloudURI = protocol + "://" + cloudStoreName + portString;

        baseCloudURI += CITRIX_WORKSPACE_V1 + MODE;
        boolean isAGClientCertEnabled = WorkUtils.isAGClientCertEnabled(context);
        try {
            // The gateway client-cert flag is switched off for this request only while FTU is
            // incomplete. The finally block sets it back to true whenever it was true on entry, so
            // a thrown exception does not leave it off.
            if (isAGClientCertEnabled) {
                if (!WorkUtils.isFtuComplete(context)) {
                    // We've already done the mTLS work if the FTU is completed
                    // So just do that for certs if FTU has not yet completed
                    WorkUtils.setAGClientCertEnabled(context, false);
                }
            }

            // Get the primary token from SSOLib and load it into AuthMan else clear previous session
            // state
            String primaryToken = SSOData.getInstance().getAthenaPrimaryToken(context);
            logger.d("Obtained primary token from SSOLib. is token empty : "
                    + TextUtils.isEmpty(primaryToken));

            // AuthMan must match the SSO library before the request goes out. It is loaded with
            // the shared primary token when one exists; otherwise any earlier AuthMan session is
            // logged off, so stale credentials are not sent.
            if (!TextUtils.isEmpty(primaryToken)) {
                // Load the primary token into AuthManager
                loadPrimaryTokenIntoAuthMan(primaryToken);
            } else {
                // Logoff from previous session from Auth Manager
                AuthManagerSingleton.get().logOff();
            }

            logger.d("Workspace mode URL: " + baseCloudURI);
            final HttpRequestParameters params = new HttpRequestParameters();
            params.setTimeout(10000);
            params.setUserAgent(UserAgentHelper.getUserAgentString());
            params.setAthenaAuthDomain(WorkUtils.getAthenaAuthDomain(context));
            // The flag is raised only just before the network call. The finally block clears it on
            // every exit path, including failures earlier in the try block.
            workspaceModeApiInProgress = true;

            final DSClientExecutionContext clientExecutionContext = new DSClientExecutionContext(
                    null, context);
            DeliveryServiceClient workspaceModeClient = new DeliveryServiceClient(baseCloudURI,
                    SFAuthHandlerSingleton.instance(null), params);

            httpResponse = workspaceModeClient.get(clientExecutionContext, new URL(baseCloudURI),
                    params).getHttpResponse();
            // The body is read and returned whatever the status code is; the code is only logged.
            // Callers get error bodies too.
            modeInfoResponse = EntityUtils.toString(httpResponse.getEntity());

            int responseCode = httpResponse.getStatusLine().getStatusCode();
            logger.d("Workspace mode's response code: " + responseCode);
        } catch (SSLException sslEx) {
            logger.e("SSLException thrown for: " + baseCloudURI, sslEx);
            // TLS failures are rethrown as CertificateException so callers can tell certificate
            // problems apart from other network errors, which are rethrown unchanged.
            throw new CertificateException(sslEx);
        } catch (Exception e) {
            logger.e("Exception thrown for: " + baseCloudURI, e);
            throw e;
        } finally {
            if (httpResponse != null) {
                // Consuming the entity releases the underlying connection once the body has been
                // read.
                httpResponse.getEntity().consumeContent();
            }
            if (isAGClientCertEnabled) {
                WorkUtils.setAGClientCertEnabled(context, true);
            }
            workspaceModeApiInProgress = false;
        }

        return modeInfoResponse;
    }

    public void setloginIdforDirectBoot(String loginId){
        SharedPreferences sharedPreferences = null;
        // save the username in DE storage for DirectBoot feature
        sharedPreferences = Utils.getDirectbootSharedPref();
        // Direct Boot preferences live in device-protected storage, so the username there is
        // readable before the user unlocks the device.
        Utils.putString(sharedPreferences, "username", loginId, true);
    }

    /**
     * Write to SharedPreferences and SecureStorage whether or not the given cloud store is in Workspace mode.
     *
     * @param context
     * @param workspaceModeJSONResponse
     * @param cloudStoreName
     */
    public void parseWorkspaceModeInfo(Context context, String workspaceModeJSONResponse, String cloudStoreName) {
        // A null response, unparsable JSON or a missing "workspaceModeEnabled" field all leave
        // this false. Such a response takes the disabled branch below, clearing the Athena auth
        // domain and setting aggregation to 0, just like an explicit false from the server.
        boolean workspaceEnabled = false;
        JSONObject json = null;
        if (workspaceModeJSONResponse != null) {
            try {
                json = new JSONObject(workspaceModeJSONResponse);
                workspaceEnabled = json.getBoolean("workspaceModeEnabled");
            } catch (JSONException e) {
                logger.e("Error parsing JSON response: " + workspaceModeJSONResponse, e);
            }
        }
        if (workspaceEnabled) {
            WorkUtils.setAppCURL(context, cloudStoreName);
            // Setting mobileAppAggregation value as 1, if the Workspace user is in Workspace mode
            XmhlApi.setSecureHubMobileAppAggregationValue(context, 1);
            // Persist the Athena OID and Athena User Name if Workspace user is in Workspace mode
            // Also persist the username into secure storage.
            try {
                // json is non-null here because workspaceEnabled can only be true after a
                // successful parse. If userInfo fields are missing, the error is logged and the
                // token push and mode flag below still run.
                JSONObject userInfoJSON = json.getJSONObject(USER_INFO);
                WorkUtils.setAthenaOID(context, userInfoJSON.getString("athenaOID"));
                String userName = userInfoJSON.getString(LOGIN_ID);
                GenericSecretVault.setValue(context, "username",
                        com.pelvaro.work.Utils.convertStringToBytes(userName));
                setloginIdforDirectBoot(userName);
                SecureStorage.AuthInfo authInfo = XmhlApi.getAuthInfo(context);
                // AuthInfo is updated by clearing it and then writing the changed copy back. Only
                // the user field is replaced.
                if (authInfo != null) {
                    authInfo.user = userName;
                    XmhlApi.clearAuthInfo(context);
                    XmhlApi.setAuthInfo(context, authInfo);
                } else {
                    logger.d("AuthInfo object is null.");
                }

            } catch (JSONException e) {
                logger.e("Error parsing JSON response: " + workspaceModeJSONResponse, e);
            }

            // Pushing athena primary token to SSO shared store.
            // Get the primary token for the store configured before making the call to the mode API.
            try {
                // The primary token is looked up under the store that was active before the mode
                // call, then copied to the SSO store along with the current auth domain. Nothing
                // is pushed if either the store ID or the token is null.
                String cloudStoreId = AuthManagerSingleton.getActiveStoreId();
                if (cloudStoreId != null) {
                    TokenData primaryToken = AuthManagerSingleton.getInstance().getAuthMan()
                                    .getAthenaPrimaryTokenForMigration(cloudStoreId);
                    if (primaryToken != null) {
                        String primaryTokenJSon = new Gson().toJson(primaryToken);
                        logger.i("Pushing athena primary token to SSOData");
                        SSOData.getInstance().setAthenaPrimaryToken(context, primaryTokenJSon);
                        SSOData.getInstance().setAthenaAuthDomain(context,
                                WorkUtils.getAthenaAuthDomain(context));
                    }
                }
            } catch (AuthManException e) {
                logger.e("AuthManException thrown getting Athena Primary Token", e);
            }
        } else {
            // Clear the Athena Auth domain if Workspace user is not in Workspace mode
            WorkUtils.setAthenaAuthDomain(context, null);
            // KNOX_SSO
            SSOData.getInstance().setAthenaAuthDomain(context, null);
            // Setting mobileAppAggregation value as 0, if the Workspace user is not in Workspace mode
            XmhlApi.setSecureHubMobileAppAggregationValue(context, 0);
            AnalyticsHelper.sendCustomEvent("Workspace", "WorkspaceModeDisabledForUser");
        }
        // Save the Workspace mode enabled setting
        WorkUtils.setWorkspaceUserModeEnabled(context, workspaceEnabled);
    }

    /**
     * Load the primary idtoken into AuthMan for user store
     * @param primaryTokenJSon
     */
    public static void loadPrimaryTokenIntoAuthMan(String primaryTokenJSon) {
        logger.d("Loading primary token into AuthMan.");
        // push the primary token to AuthMan
        try {
            Gson gson = new Gson();
            TokenData primaryToken = gson.fromJson(primaryTokenJSon, TokenData.class);
            // overwrite the store id to make sure AuthMan maps the id based on the AuthProfile
            primaryToken.setStoreId(AuthManagerSingleton.getActiveStoreId());
            AuthManagerSingleton.getInstance().getAuthMan().setForeignPrimaryToken(primaryToken);
        } catch (AuthManException e) {
            logger.e("AuthManException thrown while setting the primary token.", e);
        }
    }


    /**
     * @return the workspaceModeApiInProgress
     */
    public static boolean isWorkspaceModeApiInProgress() {
        return workspaceModeApiInProgress;
    }

    /**
     * @return the athenaFederatedAuthInProgress
     */
    public static boolean isAthenaFederatedAuthInProgress() {
        return athenaFederatedAuthInProgress;
    }

    /**
     * @param athenaFederatedAuthInProgress whether Athena Federated WebView Auth is in progress
     * @param webViewManager a reference to the current WebView manager
     */
    public static void setAthenaFederatedAuthInProgress(boolean athenaFederatedAuthInProgress,
                                                        AuthWebViewManager webViewManager) {
        // Both are set together. The WebView manager is kept only so that
        // cancelAthenaFederatedAuthIfInProgress can reach it.
        WorkspaceUtility.athenaFederatedAuthInProgress = athenaFederatedAuthInProgress;
        WorkspaceUtility.webViewManager = webViewManager;
    }

    /**
     * Cancel the Athena Federated WebView Authentication if it is in progress.
     * This method should be called before doing Logoff for any store.
     */
    public static void cancelAthenaFederatedAuthIfInProgress() {
        // Cancelling does not clear the in-progress flag; that happens only through
        // setAthenaFederatedAuthInProgress.
        if (athenaFederatedAuthInProgress) {
            if (webViewManager != null) {
                logger.d("Athena Federated WebView Auth is in progress.  Cancel WebView activity.");
                final boolean invoked = webViewManager.cancel();
                logger.d("Cancel WebView activity invoked? : " + ((invoked) ? "true" : "false"));
            } else {
                logger.e("Athena Federated WebView Auth is in progress but webViewManager is not set.");
            }
        } else {
            logger.d("No Athena Federated WebView Auth in progress.");
        }
    }

    /**
     * Get the user info of the currently logged in user from the given cloud store.
     *
     * @param context
     * @return the user info JSON response
     */

    public String getUserInfo(Context context, String cloudStoreName, boolean useHttps, ProfileData profileData)
            throws DeliveryServicesException {
        HttpResponse httpResponse = null;
        String baseCloudURI = null;
        String userInfoJSONResponse = null;

        String protocol = "http";

        if (useHttps) {
            protocol += "s";
        }

        // The user info API always uses port 8443
        String portString = ":8443";

        baseCloudURI = protocol + "://" + cloudStoreName + portString;

        baseCloudURI += CITRIX_WORKSPACE_V1;
        baseCloudURI += USER_INFO.toLowerCase();
        try {
            logger.d("User info URL: " + baseCloudURI);
            final HttpRequestParameters params = new HttpRequestParameters();
            params.setTimeout(10000);
            params.setUserAgent(UserAgentHelper.getUserAgentString());
            params.setAthenaAuthDomain(WorkUtils.getAthenaAuthDomain(context));
            final DSClientExecutionContext clientExecutionContext = new DSClientExecutionContext(null, context);
            // For SFAuthHandler
            DeliveryServiceClient userInfoClient = new DeliveryServiceClient(baseCloudURI,
                    SFAuthHandlerSingleton.instance(profileData), params);

            httpResponse = userInfoClient.get(clientExecutionContext, new URL(baseCloudURI), params).getHttpResponse();
            userInfoJSONResponse = EntityUtils.toString(httpResponse.getEntity());

            int responseCode = httpResponse.getStatusLine().getStatusCode();
            logger.d("User info's response code: " + responseCode);
            // Unlike the mode call, any status other than 200 is treated as a failure.
            if (responseCode != HttpStatus.SC_OK) {
                logger.e("Received unexpected HTTP " + responseCode + " response.");
                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedResourcesResponse);
            }

        } catch (SSLException e) {
            logger.e("SSLException thrown for: " + baseCloudURI, e);
            throw new DeliveryServicesException(e);
        } catch (Exception e) {
            logger.e("Exception thrown for: " + baseCloudURI, e);
            throw new DeliveryServicesException(e);
        } finally {
            if (httpResponse != null) {
                // A failure while releasing the entity is only logged, so it cannot replace the
                // result or the exception already in flight.
                try {
                    httpResponse.getEntity().consumeContent();
                } catch (Exception exp) {
                    logger.e("Exception consuming content", exp);
                }
            }
        }

        return userInfoJSONResponse;
    }


    /**
     * Parse the JSON response given by the userInfo API, and
     * validate the user by comparing the Athena OID in response with
     * the Athena OID in SharedPreferences
     * @param context
     * @param userInfoJSONResponse
     */
    public void parseAndValidateUserInfo(Context context, String userInfoJSONResponse)
            throws DeliveryServicesException {
        JSONObject json;
        String userOID;
        String userName;
        try {
            // There are three outcomes. With no saved OID, the response is saved as the first
            // login. A matching OID passes. A different OID throws StatusUserMismatch. A response
            // that cannot be parsed is logged and rethrown as a DeliveryServicesException.
            json = new JSONObject(userInfoJSONResponse);
            userOID = json.getString("athenaOID");
            // This mirrors parseWorkspaceModeInfo: the username goes to the secret vault, the
            // Direct Boot preferences and AuthInfo.
            if (TextUtils.isEmpty(WorkUtils.getAthenaOID(context))) {
                logger.d("Saving user info during the first online login.");
                // Saving the user OID and user name to the shared preferences during the first online
                // user info API call for the current Cloud store object.
                WorkUtils.setAthenaOID(context, userOID);
                userName = json.getString(LOGIN_ID);
                GenericSecretVault.setValue(context, "username",
                        com.pelvaro.work.Utils.convertStringToBytes(userName));
                SharedPreferences sharedPreferences = Utils.getDirectbootSharedPref();
                Utils.putString(sharedPreferences, "username", userName, true);
                // update the user name inside the authInfo object
                SecureStorage.AuthInfo authInfo = XmhlApi.getAuthInfo(context);
                if (authInfo != null) {
                    authInfo.user = userName;
                    XmhlApi.clearAuthInfo(context);
                    XmhlApi.setAuthInfo(context, authInfo);
                } else {
                    logger.d("AuthInfo object is null.");
                }
            } else if (WorkUtils.getAthenaOID(context).equals(userOID)) {
                logger.d("Athena OID matched, user validated.");
            } else {
                // User mismatch... Force a log off
                logger.e("Athena OID does not match the saved OID, user validation failed! Forcing a log off.");
                throw new DeliveryServicesException(AsyncTaskStatus.StatusUserMismatch);
            }
        } catch (JSONException e) {
            logger.e("Error parsing JSON response: " + userInfoJSONResponse, e);
            throw new DeliveryServicesException(e);
        }
    }

    /**
     * Save the time interval after which new Athena token must be fetched
     *
     * @param context
     * @param jsonWebToken
     */
    public void saveAthenaTokenDuration(Context context, String jsonWebToken) {
    	// Only save the Athena token duration if device admin is active.
    	if (!TextUtils.isEmpty(jsonWebToken) && WorkUtils.isDeviceAdminEnabled(context)) {
    	    logger.d("Saving Athena token duration into XMHL: " + jsonWebToken);
            long interval = XmhlUtil.convertTokenLifetimeToSeconds(jsonWebToken);
            if (-1L != interval) {
                XmhlApi.setAthenaTokenDurationInSeconds(context, interval);
            }
    	}
    }

    /**
     * Update the Workspace's admin status in SharedPreferences
     * @param context
     */
    public void updateDeviceAdminStatus(Context context) {
    	// Update device admin status.
	    DevicePolicyManager policy = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
	    ComponentName admin = new ComponentName(context, AdminFunction.class);
	    // This only ever writes true. An inactive admin leaves the stored status as it was.
	    if(policy != null && policy.isAdminActive(admin)) {
	        logger.d("Updating the device admin status to true.");
	        WorkUtils.setDeviceAdminEnabled(context, true);
	    }
    }

    /**
     * Send a GET request to get the mode information. From the response,
     * get the userInfo section, store the athena OID of the user and
     * return the username of the user.
     *
     * @param context
     * @param cloudStoreName
     * @param cloudStorePort
     * @return the username, or null if it could not be read
     * @throws Exception
     */
    public String fetchUsername(Context context, String cloudStoreName, int cloudStorePort)
            throws Exception {
        logger.i("fetchUsername entry");

        // The username lookup always uses HTTPS.
        final boolean useSecureConnection = true;
        // Get the Workspace mode information
        String workspaceModeInfo = getWorkspaceModeInfo(context.getApplicationContext(),
                cloudStoreName, cloudStorePort, useSecureConnection);
        // Exceptions from the mode call propagate to the caller. Only a null body returns null
        // here.
        if (workspaceModeInfo == null) {
            // If the workspace mode information is not found return
            logger.e("getWorkspaceModeInfo() response is null.");
            return null;
        }

        String userName = null;

        try {
            JSONObject json = new JSONObject(workspaceModeInfo);
            JSONObject userInfoJSON = json.getJSONObject(USER_INFO);
            // The OID is stored before the login ID is read, so a response without a login ID
            // still saves the OID and returns null.
            WorkUtils.setAthenaOID(context, userInfoJSON.getString("athenaOID"));
            userName = userInfoJSON.getString(LOGIN_ID);
        } catch (JSONException e) {
            logger.e("Error parsing JSON response: " + workspaceModeInfo, e);
        }

        return userName;
    }

}
