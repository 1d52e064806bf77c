/*
 * Finishes in every case after routing an app management URI. URIs with either app scheme and the
 * AppMgmt host use their first path segment as the action. MenuNav brings AllInOneActivity to the
 * front; any other action is copied, together with six query parameters, into an intent for
 * AppManagementWorkerActivity. URIs with the storeloaded host bring AllInOneActivity forward with
 * a StoreLoaded extra.
 */
package com.pelvaro.work.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.pelvaro.work.UICallbackActivity;
import com.pelvaro.work.log.Logger;

import java.util.List;

/**
 * Receives app management URIs. Most of the handling code of the intent lives in the worker activity,
 * except for navigation to the main activity, which is done here.
 */
public class AppManagementActivity extends UICallbackActivity 
{
    private static final Logger m_logger = Logger.getLogger(AppManagementActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState); 
        m_logger.v("onCreate()");
        
        handleIntent(getIntent());
    }
    
    private void handleIntent(Intent intent)
    {
        if (intent != null && intent.getData() != null)
        {
            Uri uri = intent.getData();
            if (uri != null && 
                    (AppManagementConstants.ME_AT_WORK_INTENT_SCHEME.equals(uri.getScheme()) ||
                     AppManagementConstants.X1_INTENT_SCHEME.equals(uri.getScheme())) && 
                     AppManagementConstants.APP_MGMT_HOST.equals(uri.getHost()))
            {
                List<String> pathSegments = uri.getPathSegments();
                // A URI with no path segment starts nothing, and the activity just finishes.
                if (pathSegments != null && !pathSegments.isEmpty())
                {
                    String action = pathSegments.get(0);
                    // This match ignores case, so menunav also counts, unlike the scheme and host
                    // checks.
                    if (AppManagementConstants.ACTION_MENU_NAV.equalsIgnoreCase(action)) {
                        // App was launched via main menu intent, launch the main activity if it is not already running
                        handleMenuNavigationClick(intent);
                    } else {                        
                        Intent workerIntent = new Intent();
                        // Any action other than MenuNav is forwarded unchanged, with no check here
                        // against the action constants.
                        workerIntent.setAction(action);
                        workerIntent.setClass(getApplicationContext(), AppManagementWorkerActivity.class);
                        workerIntent.putExtra(AppManagementConstants.PARAM_STORE_ID, uri.getQueryParameter(AppManagementConstants.PARAM_STORE_ID));
                        workerIntent.putExtra(AppManagementConstants.PARAM_USER_ID, uri.getQueryParameter(AppManagementConstants.PARAM_USER_ID));
                        workerIntent.putExtra(AppManagementConstants.PARAM_APP_URL, uri.getQueryParameter(AppManagementConstants.PARAM_APP_URL));
                        workerIntent.putExtra(AppManagementConstants.PARAM_APP_ID, uri.getQueryParameter(AppManagementConstants.PARAM_APP_ID));
                        workerIntent.putExtra(AppManagementConstants.PARAM_PROFILE_ID, uri.getQueryParameter(AppManagementConstants.PARAM_PROFILE_ID));
                        workerIntent.putExtra(AppManagementConstants.PARAM_APP_ROW_ID, uri.getQueryParameter(AppManagementConstants.PARAM_APP_ROW_ID));
                        startActivity(workerIntent);
                    }
                }
            } else if (uri != null && 
                       (AppManagementConstants.X1_INTENT_SCHEME.equals(uri.getScheme()) || 
                        AppManagementConstants.ME_AT_WORK_INTENT_SCHEME.equals(uri.getScheme())) &&
                        AppManagementConstants.STORE_LOADED_HOST.equals(uri.getHost())) {
            	    // This will come when x1 store have loaded successfully
                	handleStoreLoaded(intent);
            }
        }
        // Reached on every path, including after the two helpers, which have already called finish
        // themselves.
        finish();
    }
    
    /**
     * App was launched via main menu intent, launch the main activity if it not already running
     */
    private void handleMenuNavigationClick(Intent intent) {
        
        Intent mainActivityIntent = new Intent(this, AllInOneActivity.class);
        // Marks the launch as menu navigation so that AllInOneActivity can tell it apart from a
        // store-loaded launch.
        mainActivityIntent.putExtra("MenuNav", true);
        // With CLEAR_TOP, a running AllInOneActivity is reused and the activities above it are
        // removed, rather than a second instance being created.
        mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainActivityIntent);
        
        finish();
    }
    
    /**
     * x1 store have successfully loaded, let main launch with it
     */
    private void handleStoreLoaded(Intent intent) {
        
        Intent mainActivityIntent = new Intent(this, AllInOneActivity.class);
        // Same navigation as the menu case, but with the StoreLoaded extra instead of MenuNav.
        mainActivityIntent.putExtra("StoreLoaded", true);
        mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainActivityIntent);
        
        finish();
    }
}
