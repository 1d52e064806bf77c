/*
 * Top-level agent contract: helpers for analytics ids, launch notifications, database and context
 * access, plus accessors returning sub-interfaces for auth, devices, profiles, applications, async
 * tasks, VPN and the secret vault. AuthStateVPN reaches VPN status and profile info through
 * vpnAPIs() and profileAPIs() on MDXAgent.agent.
 */
package com.pelvaro.mdx.agent.interfaces;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

public interface IMDXAgent
{
    String getUPNDomainForAnalytics(Context context);
    String getEmailDomainForAnalytics(Context context);
    String getAnalyticsClientId(Context context);

    void createLaunchNotification(
            Context context,
            String pkg_name,
            boolean public_app,
            int profile_id,
            int resource_id,
            HashMap<String, Long> map_last_update_time_app_start,
            HashMap<String, Long> map_app_state_failure );

    SQLiteDatabase getSQLiteDatabase(Context context);
    Context getAppContext();

    int getIconResourceID();
    boolean getMigrationCompleted(Context context);

    IMDXAuth authAPIs();
    IMDXDevice deviceAPIs();
    IMDXProfile profileAPIs();
    IMDXApplication applicationAPIs();
    IMDXAsyncTask asyncTaskAPIs();
    IMDXVPN vpnAPIs();
    IMDXSecretVault secretVaultAPIs();
}
