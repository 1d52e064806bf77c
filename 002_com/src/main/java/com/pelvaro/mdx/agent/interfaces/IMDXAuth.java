/*
 * Declares the sign-in contract, mostly keyed by MDXAgentParams: loading stored auth info,
 * checking authentication and preferred AG status, reading or clearing network location, online
 * and offline logon, logging off every profile, and converting an activity result into an
 * MDXAgentResult.
 */
package com.pelvaro.mdx.agent.interfaces;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;

public interface IMDXAuth
{
    boolean    loadAuthInfoFromDatabase( MDXAgentParams params );

    boolean    isAuthenticated( MDXAgentParams params );
    boolean    isLoggedOnToPreferredAG(MDXAgentParams params );
    boolean    isConfiguredWithPreferredAG(MDXAgentParams params );

    void  initializeAuthCustomArgs( MDXAgentParams params );

    void       clearNetworkLocation( MDXAgentParams params );
    MAMAppInfo.NetworkLocation getNetworkLocation( MDXAgentParams params );

    /**
     * Keyed by profile id instead of MDXAgentParams.
     */
    void       clearAccessGatewaySessionState(int profileId );

    /**
     * Returns void and receives a Bundle alongside the profile id.
     */
    void getAuthState(Context context, int profileId, Bundle params );

    // Logon
    boolean    logonOnline( Activity activity, MDXAgentParams params );
    /**
     * Offline logon takes only a package name, not MDXAgentParams.
     */
    boolean    logonOffline( Activity activity, String pkg_name );

    void       logOffAllProfiles( Context ctx );

    // get a result object back from an Activity.startActivityForResult() call
    MDXAgentResult getSignInResult( MDXAgentParams params, int requestCode, Intent resultData );
}
