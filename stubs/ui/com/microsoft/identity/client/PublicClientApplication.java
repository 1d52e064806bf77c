/*
 * Stand-in for the Azure sign-in library (MSAL), which Maven Central does not serve and which needs
 * an Azure app registration. A plain local sign-in: the configuration file must name a client_id;
 * acquireToken signs in one local account and returns an unsigned token whose claims carry the
 * device id, for the store (or its stand-in) to validate.
 */
package com.microsoft.identity.client;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import com.microsoft.identity.client.exception.MsalException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class PublicClientApplication implements ISingleAccountPublicClientApplication {

    private final Context m_context;
    private final String m_clientId;
    private IAccount m_account;

    private PublicClientApplication(Context context, String clientId) {
        m_context = context.getApplicationContext();
        m_clientId = clientId;
    }

    public static ISingleAccountPublicClientApplication createSingleAccountPublicClientApplication(Context context, File configFile)
            throws MsalException, InterruptedException {
        try {
            JSONObject config = new JSONObject(new String(Files.readAllBytes(configFile.toPath()), StandardCharsets.UTF_8));
            String clientId = config.optString("client_id", "");
            if (clientId.isEmpty()) {
                throw new MsalException("no client_id in the configuration");
            }
            return new PublicClientApplication(context, clientId);
        } catch (IOException | JSONException e) {
            throw new MsalException("unreadable configuration: " + e.getMessage());
        }
    }

    @Override
    public synchronized void getCurrentAccountAsync(CurrentAccountCallback callback) {
        // Calls back at once on the caller's thread, with null before any acquireToken; MSAL loads
        // the account in the background first.
        callback.onAccountLoaded(m_account);
    }

    @Override
    public void acquireToken(AcquireTokenParameters parameters) {
        final IAccount account;
        synchronized (this) {
            // MSAL signs in interactively from the given activity; here the first call just takes
            // a fixed local account, with no UI, and the activity and claims go unused.
            if (m_account == null) {
                m_account = () -> "user@localhost";
            }
            account = m_account;
        }
        try {
            JSONObject claims = new JSONObject()
                    .put("aud", m_clientId)
                    .put("upn", account.getUsername())
                    .put("deviceid", Settings.Secure.getString(m_context.getContentResolver(), Settings.Secure.ANDROID_ID))
                    .put("scp", parameters.scopes == null ? "" : String.join(" ", parameters.scopes));
            final String token = b64("{\"alg\":\"none\"}") + "." + b64(claims.toString()) + ".";
            parameters.callback.onSuccess(new IAuthenticationResult() {
                @Override public IAccount getAccount() { return account; }
                @Override public String getAccessToken() { return token; }
            });
        } catch (JSONException e) {
            parameters.callback.onError(new MsalException(e.getMessage()));
        }
    }

    private static String b64(String s) {
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
