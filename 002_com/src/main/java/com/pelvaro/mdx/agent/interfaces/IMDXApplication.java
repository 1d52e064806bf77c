/*
 * Declares the per-package application contract: looking up application info and objects by
 * context and package name, optionally narrowed by resource id and profile id, reading app state
 * as a string, launching an upgrade activity for a pending file, and receiving install, uninstall
 * and state-change callbacks.
 */
package com.pelvaro.mdx.agent.interfaces;

import android.app.Activity;
import android.content.Context;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;
import com.pelvaro.mdx.lib.PolicyParser;

import java.io.File;

public interface IMDXApplication
{
    /**
     * Takes a PolicyParser alongside the profile, package and resource identifiers.
     */
    MDXApplicationInfo getMDXApplicationInfo( Context context, int profile_id,
                                              String pkg_name,
                                              String resourceId,
                                              PolicyParser ppDefault );


    void startUpgradeActivity(Activity activity, String pkg_name, final File pendingFilePath);

    /**
     * The two overloads differ only in whether a resource id is supplied.
     */
    MDXApplication getMDXApplication( Context context, String pkg_name, String resourceId );
    MDXApplication getMDXApplication( Context context, String pkg_name );

    String getAppState(Context context, int profileId, String pkg_name, String resourceId);

    String getSharedPrefsSecureBrowsePolicy(Context context);
    boolean isPublicStoreApp(Context context, String pkgName);

    /**
     * Unlike the install and state-change callbacks, this one gets no Context, so implementations
     * must work from profile id and package name alone.
     */
    void onAppUninstalled( int profile_id, String pkg_name );
    void onAppStateChange(Context context, String pkg_name, MAMAppInfo.AppState appstate );
    void onAppInstalled(Context context, int profileId, String pkg_name, String resourceId);
}
