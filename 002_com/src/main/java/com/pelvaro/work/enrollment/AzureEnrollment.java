/*
 * Keeps the DefaultEnrollment flow unchanged and adds static helpers around one private
 * SharedPreferences file, named by GetIDPConfigurationTask.PREFS_IDP_CONFIG.
 * updateIDPConfigurationPreferences copies the fields of an IDPConfiguration into that file
 * through a single editor. getIDPType and isSSOEnabled read two of those values back, and
 * clearIDPConfiguration empties the file. Every key comes from GetIDPConfigurationTask, so the
 * writer and the readers only agree while they use those same constants.
 */
package com.pelvaro.work.enrollment;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvaro.work.common.discover.multimode.MultiModeClient;
import com.pelvaro.work.enrollment.tasks.GetIDPConfigurationTask;

/**
 * The enrollment of a server whose users sign in at an identity provider (IDP): the default flow,
 * with the provider's configuration kept in the "IDPConfig" preferences (written at silent
 * enrollment, read for analytics and cleared at unenroll).
 */
public class AzureEnrollment extends DefaultEnrollment {

    public AzureEnrollment(MultiModeClient client) {
        super(client);
    }

    /**
     * Every helper opens the file through this method, so all of them see the same file in
     * MODE_PRIVATE.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(GetIDPConfigurationTask.PREFS_IDP_CONFIG, Context.MODE_PRIVATE);
    }

    public static void updateIDPConfigurationPreferences(Context context, IDPConfiguration config) {
        // All eleven values are staged on one editor, so they are applied together rather than one
        // by one. A null config throws NullPointerException at the first getter.
        SharedPreferences.Editor editor = prefs(context).edit()
                .putString(GetIDPConfigurationTask.AUTH_ENDPOINT, config.getAuthEndpoint())
                .putString(GetIDPConfigurationTask.CLIENTID, config.getClientId())
                .putString(GetIDPConfigurationTask.DISCOVERY_URL, config.getDiscoveryURL())
                .putString(GetIDPConfigurationTask.IDP_TYPE, config.getIdpType())
                .putString(GetIDPConfigurationTask.REDIRECT_URI, config.getRedirectURI())
                .putString(GetIDPConfigurationTask.RESPONSE_TYPE, config.getResponseType())
                .putString(GetIDPConfigurationTask.SCOPES, config.getScope())
                .putBoolean(GetIDPConfigurationTask.SSO_ENABLED, config.isSSOEnabled())
                .putString(GetIDPConfigurationTask.TENANTID, config.getTenantId())
                .putString(GetIDPConfigurationTask.UNIQUE_ID_ENDPOINT, config.getTokenEndpoint())
                .putString(GetIDPConfigurationTask.LOGOUT_URL, config.getLogoutEndpoint());
        // apply updates the in-memory values at once and writes them to disk in the background
        // without reporting a result, so a read straight after sees the new values.
        editor.apply();
    }

    public static String getIDPType(Context context) {
        // Returns an empty string when no type was ever written or after clearIDPConfiguration.
        return prefs(context).getString(GetIDPConfigurationTask.IDP_TYPE, "");
    }

    public static boolean isSSOEnabled(Context context) {
        // Defaults to false in the same cases, so SSO counts as off until a configuration is
        // stored.
        return prefs(context).getBoolean(GetIDPConfigurationTask.SSO_ENABLED, false);
    }

    public static void clearIDPConfiguration(Context context) {
        // clear removes every key in this preferences file, not only the ones written above.
        prefs(context).edit().clear().apply();
    }
}
