/*
 * Fetches an identity-provider configuration from the server's public enrollment endpoint with an
 * HTTPS GET and validates it. doInBackground builds the URL from the server address and instance
 * name, parses the JSON body with parseResponse, and wraps the outcome in an IDPResult with an
 * AsyncTaskStatus. onPostExecute passes the parsed IDPConfiguration to onSuccess, or the whole
 * result to onFailure, or reports cancellation. The four-argument constructor builds the network
 * client and callbacks that the background and post-execute steps rely on.
 */
package com.pelvaro.work.enrollment.tasks;

import android.content.Context;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.asynctask.BaseAsyncTask;
import com.pelvaro.work.enrollment.IDPConfiguration;
import com.pelvaro.work.enrollment.results.IDPResult;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.networkservices.mdm.MDMNetworkServiceClient;
import com.pelvaro.work.profile.UserInputData;
import com.tellelin.autodiscovery.DiscoveryManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetIDPConfigurationTask extends BaseAsyncTask<String, Void, IDPResult> {

    public static final String PREFS_IDP_CONFIG = "IDPConfig";
    private static final Logger m_logger = Logger.getLogger(GetIDPConfigurationTask.class);
    private static final String ENDPOINT = "/cxf/public/enrollment";
    /**
     * These keys name the fields of the enrollment JSON that parseResponse reads.
     */
    public static final String UNIQUE_ID_ENDPOINT = "token_endpoint";
    public static final String AUTH_ENDPOINT = "authorization_endpoint";
    public static final String REDIRECT_URI = "redirect_uri";
    public static final String CLIENTID = "clientId";
    public static final String HIDDEN_KEY = "secret";
    public static final String IDP_TYPE = "idpType";
    public static final String IDP_TYPE_ATHENA = "Athena";
    public static final String SCOPES = "scopes_supported";
    public static final String RESPONSE_TYPE = "responseType";
    public static final String LOGOUT_URL = "end_session_endpoint";
    public static final String TENANTID = "tenantId";
    public static final String SSO_ENABLED = "ssoEnabled";
    public static final String ADDITIONAL_PARAMETERS = "additional_params";
    public static final String DISCOVERY_URL = "discoveryUrl";
    public static final String ERRORCODE = "errorCode";
    public static final String ERROR_MESSAGE = "errorMessage";
    private GetIDPConfigurationTaskCallbacks mCallbacks;
    private Context mContext;
    private MDMNetworkServiceClient networkServiceClient;
    private UserInputData userInputData;

    public interface GetIDPConfigurationTaskCallbacks {
        void onSuccess(IDPConfiguration result);

        void onCancelled();

        void onFailure(IDPResult result);
    }

    /**
     * Sets only the context. Callbacks, user input and the network client stay unset, so a client
     * must come from setNetworkServiceClient before doInBackground.
     */
    public GetIDPConfigurationTask(Context serviceContext) {
        super(null, null);
        mContext = serviceContext;
    }

    public GetIDPConfigurationTask(IUIActivityCallback uiCallback, Context mDMServiceContext, UserInputData userInputData, GetIDPConfigurationTaskCallbacks callback) {
        super(uiCallback, mDMServiceContext);
        mCallbacks = callback;
        networkServiceClient = new MDMNetworkServiceClient(DiscoveryManager.getCheckServerCert(mDMServiceContext), 45000);
        mContext = mDMServiceContext;
        this.userInputData = userInputData;
    }

    @Override
    public IDPResult doInBackground(String... params) {

        StringBuffer sb = new StringBuffer();
        // params[0] is the server address; no other entries are read.
        String targetedServer = params[0];

        String defaultInstanceName = DiscoveryManager.getInstanceName(mContext);

        // A null or empty address returns StatusInvalidAddress at once, and no request is made.
        if (targetedServer == null || targetedServer.length() == 0) {
            m_logger.e("Invalid URL supplied. Cannot fetch IDP configuration");
            return new IDPResult(null, AsyncTaskStatus.StatusInvalidAddress);
        }

        m_logger.i("Fetching IDP Configuration");

        if (!targetedServer.startsWith("https://")) {
            sb.append("https://");
            sb.append(targetedServer);
            sb.append("/");
            sb.append(defaultInstanceName);
            sb.append(ENDPOINT);
        } else {
            sb.append(targetedServer);
            sb.append("/");
            sb.append(defaultInstanceName);
            sb.append(ENDPOINT);
        }

        String url = sb.toString();

        m_logger.d("IDP Url = " + url);

        try {
            HttpResponse response = networkServiceClient.get(url);

            int statusCode = response.getStatusLine().getStatusCode();
            String statusMessage = response.getStatusLine().getReasonPhrase();

            m_logger.i("IDP Configuration fetch returned:  " + statusCode);

            // Only HTTP 200 is parsed. Any other code returns the reason phrase with
            // StatusErrorMDMServiceUnexpectedResponse.
            if (statusCode == 200) {
                String jsonResponse = EntityUtils.toString(response.getEntity());
                IDPConfiguration configObj = parseResponse(jsonResponse);
                return new IDPResult(jsonResponse, AsyncTaskStatus.StatusSuccess, configObj);
            } else {
                return new IDPResult(statusMessage, AsyncTaskStatus.StatusErrorMDMServiceUnexpectedResponse);
            }

        } catch (IllegalArgumentException ex) {
            // parseResponse throws this for empty required fields or a non-matching redirect URI,
            // and it maps to StatusParsingConfigXMLFailed.
            return new IDPResult(ex.getMessage(), AsyncTaskStatus.StatusParsingConfigXMLFailed);
        } catch (IOException iox) {
            m_logger.e("IOException fetching the configuration", iox);
            return new IDPResult(iox.getMessage(), AsyncTaskStatus.StatusIOException);
        } catch (Exception ex) {
            m_logger.e("Exception fetching the configuration", ex);
            // JSON problems land here as StatusErrorOther with their message. These include a
            // server-reported errorCode, a missing required key and a malformed body.
            return new IDPResult(ex.getMessage(), AsyncTaskStatus.StatusErrorOther);
        }
    }

    @Override
    public void onPostExecute(IDPResult result) {
        super.onPostExecute(result);

        // Cancellation is checked first, so a cancelled task never reaches onSuccess or onFailure.
        if (isCancelled()) {
            m_logger.i("Fetching IDP configuration was cancelled.");
            mCallbacks.onCancelled();
        } else if (result.getStatus() == AsyncTaskStatus.StatusSuccess) {
            m_logger.i("Fetching IDP was success");
            // On the success path the configuration was set by the three-argument IDPResult
            // constructor.
            mCallbacks.onSuccess(result.getIdpConfiguration());
        } else {
            m_logger.w("IDP configuration failed.");
            mCallbacks.onFailure(result);
        }
    }

    /**
     * Replaces the client; it must be set before doInBackground to take effect.
     */
    public void setNetworkServiceClient(MDMNetworkServiceClient networkServiceClient) {
        this.networkServiceClient = networkServiceClient;
    }

    /**
     * Parses the IDP configuration from the server response.
     *
     * @param strResp JSON response of the enrollment endpoint
     * @return the parsed IDP configuration
     * @throws IllegalArgumentException
     * @throws org.json.JSONException
     */
    public IDPConfiguration parseResponse(String strResp) throws IllegalArgumentException, JSONException {
        JSONObject json = new JSONObject(strResp);

        // Any errorCode key, whatever its value, aborts parsing with a JSONException carrying
        // errorMessage. getString also throws if errorMessage is absent.
        if (json.has(ERRORCODE)) {
            String errorJson = json.getString(ERROR_MESSAGE);
            m_logger.e("Error returned by IDP : " + errorJson);
            throw new JSONException(errorJson);
        }

        // getString and getBoolean throw JSONException for missing keys, so these fields are
        // required. optString returns an empty string when its key is absent.
        String authEndpoint = json.getString(AUTH_ENDPOINT);
        String clientId = json.getString(CLIENTID);
        String discoveryUrl = json.optString(DISCOVERY_URL); // optional
        String idpType = json.getString(IDP_TYPE);
        String redirectUri = json.getString(REDIRECT_URI);
        String responseType = json.optString(RESPONSE_TYPE); // optional
        String scopes = json.getString(SCOPES);
        String secretKey = json.optString(HIDDEN_KEY); // optional
        // Besides a JSON boolean, org.json also accepts the strings "true" and "false" here.
        boolean ssoEnabled = json.getBoolean(SSO_ENABLED);
        String tenantId = json.optString(TENANTID); // optional
        String uniqueIdEndPoint = json.getString(UNIQUE_ID_ENDPOINT);
        String logoutUrl = json.optString(LOGOUT_URL); // optional

        // This object is optional; when it is absent the map stays empty but is still passed on.
        JSONObject additionalParameters = json.optJSONObject(ADDITIONAL_PARAMETERS); // all the additional parameters are stored in this object
        Map<String, String> additionalParamsList = new HashMap<String, String>(); // List for storing all the additional parameters

        if (additionalParameters != null) {
            // When the object exists, "entry" must be present and must be a JSON array of
            // key/value objects.
            JSONArray parametersArray = (JSONArray) additionalParameters.get("entry"); // All the additional parameters are inside "entry"
            if (parametersArray != null) {
                for (int i = 0; i < parametersArray.length(); i++) {
                    JSONObject jsonentry = parametersArray.getJSONObject(i);
                    if (jsonentry != null) {
                        // Duplicate keys keep the last value: entries a=1 then a=2 leave a mapped
                        // to 2.
                        additionalParamsList.put(jsonentry.getString("key"), jsonentry.getString("value"));
                    }
                }
            }
        }

        // basic validation of attributes
        if ("".equals(clientId)
                || "".equals(authEndpoint)
                || "".equals(redirectUri)) {

            // An empty clientId, authorization endpoint or redirect URI is rejected as an
            // IllegalArgumentException and not as a JSONException.
            m_logger.e("IDP configuration is invalid, missing required attributes.");
            throw new IllegalArgumentException("IDP configuration is invalid, missing required attributes.");
        }

        // The redirect URI must equal the fixed app URI exactly; any other string, even one
        // differing only in case, is rejected.
        if (!"com.pelvaro.securehub://oauth/redirect_uri".equals(redirectUri)) {
            m_logger.e("IDP configuration is invalid, redirect URI does not match.");
            throw new IllegalArgumentException("IDP configuration is invalid, redirect uri does not match.");
        }
        // Optional fields that were absent reach the configuration as empty strings.
        IDPConfiguration configObj = new IDPConfiguration(authEndpoint, clientId, discoveryUrl, idpType, redirectUri, responseType, scopes, secretKey, ssoEnabled, tenantId, uniqueIdEndPoint, logoutUrl, additionalParamsList);
        m_logger.d("IDP Configuration = " + configObj.toString());
        return configObj;
    }
}
