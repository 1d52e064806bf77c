/*
 * Requests an authentication token for a user by POSTing a form to the server's
 * generateAuthenticationToken endpoint. When the keystore holds a device certificate, the request
 * is set up to present it. doInBackground builds the HTTPS URL, sends the user name, the
 * enrollment mode and an optional COSU device id, and parses the JSON reply into an AWAuthToken.
 * Each outcome is mapped to an AsyncTaskStatus inside an AWAuthResult. onPostExecute sends an
 * analytics event and routes the result to one GetAuthenticationCallbacks method. The
 * three-argument constructor builds the network client; the two-argument one needs
 * setNetworkServiceClient before the task runs.
 */
package com.pelvaro.work.enrollment.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.work.EMM.AndroidWork.pojo.AWAuthToken;
import com.pelvaro.work.UICallbackActivity;
import com.pelvaro.work.analytics.AnalyticsHelper;
import com.pelvaro.work.asynctask.BaseAsyncTask;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.work.enrollment.results.AWAuthResult;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.networkservices.mdm.MDMNetworkServiceClient;
import com.melveren.npcommon.util.User;
import com.tellelin.autodiscovery.DiscoveryManager;
import com.tellelin.certificate.Cert;
import com.tellelin.monitor.Monitor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.X509KeyManager;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class GenerateAuthenticationToken extends BaseAsyncTask<String, Void, AWAuthResult> {

    private static final Logger m_logger = Logger.getLogger(GenerateAuthenticationToken.class.getSimpleName());
    private static final String ENDPOINT = "/cxf/afw/generateAuthenticationToken";
    /**
     * These are the JSON keys read by parseResponse: the token value, its kind, and a numeric
     * error code.
     */
    private static final String AW_UNIQUE_ID = "token";
    private static final String AW_KIND = "kind";
    private static final String AW_ERROR = "error";

    private GetAuthenticationCallbacks mCallbacks;
    private Context mContext;
    private UICallbackActivity mUICallback;
    private MDMNetworkServiceClient networkServiceClient;

    public interface GetAuthenticationCallbacks {
        void onSuccess(AWAuthToken awAuthToken);

        void onCancelled();

        void onFailure(AWAuthResult result);
    }

    /**
     * Sets only the context and callbacks, so networkServiceClient stays null until
     * setNetworkServiceClient supplies one for the post in doInBackground.
     */
    public GenerateAuthenticationToken(Context serviceContext, GetAuthenticationCallbacks callback) {
        super(null, null);
        mContext = serviceContext;
        mCallbacks = callback;
    }

    public GenerateAuthenticationToken(UICallbackActivity uiCallback, Context mDMServiceContext, GetAuthenticationCallbacks callback) {
        super(uiCallback, mDMServiceContext);
        mCallbacks = callback;
        mContext = mDMServiceContext;
        mUICallback = uiCallback;
        networkServiceClient = new MDMNetworkServiceClient(DiscoveryManager.getCheckServerCert(mContext), 45000);
        HttpRequestParameters mHTTPRequestParams = new HttpRequestParameters();

        //Try to search Android's keystore for Device certificate
        if (Cert.haveCerts(Monitor.getAppContext())) {
            // Certificates are loaded before the key manager is read. The first key manager is
            // taken as an X509KeyManager, so the HTTPS request can offer the device's client
            // certificate.
            Cert.getCertificates(Monitor.getAppContext());
            X509KeyManager x509Key = (X509KeyManager) Cert.getKeyManager()[0];
            mHTTPRequestParams.setKeyManager(x509Key);
        } else {
            // Without a key manager the client gets request parameters with no client certificate,
            // and the constructor still completes.
            m_logger.w("No Device cert found. This call might fail.");
        }

        networkServiceClient.setHttpRequestParams(mHTTPRequestParams);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    public AWAuthResult doInBackground(String... params) {
        StringBuffer sb = new StringBuffer();
        // params must contain the server address first and the user name second.
        String targetedServer = params[0];
        String userName = params[1];
        String defaultInstanceName = DiscoveryManager.getInstanceName(mContext);

        // A null or empty server address ends the task at once with StatusInvalidAddress, and no
        // network call is made.
        if (targetedServer == null || targetedServer.length() == 0) {
            m_logger.e("Invalid URL supplied. Cannot fetch authentication token");
            return new AWAuthResult(null, null, AsyncTaskStatus.StatusInvalidAddress);
        }

        m_logger.i("Fetching Authentication Token");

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

        m_logger.d("Token Url = " + url);
        HttpResponse response = null;
        AWAuthResult result;

        try {

            List<NameValuePair> postParameters = new ArrayList<>(1);
            // Form field "u" carries the normalized user name and "em" carries the enrollment
            // mode.
            postParameters.add(new BasicNameValuePair("u", User.normalize(userName)));

            String enrollmentMode = WorkUtils.getEnrollmentMode(mContext);
            postParameters.add(new BasicNameValuePair("em", enrollmentMode));

            String deviceId = WorkUtils.getCosuDeviceId(mContext);
            // "cdi" is added only for a non-empty COSU device id, so other requests carry just the
            // two fields above.
            if (!TextUtils.isEmpty(deviceId)) {
                m_logger.i("Requesting auth token for COSU mode with id: " + deviceId);
                postParameters.add(new BasicNameValuePair("cdi", deviceId));
            }

            UrlEncodedFormEntity form = new UrlEncodedFormEntity(postParameters, "UTF-8");
            networkServiceClient.setEntity(form);
            response = networkServiceClient.post(url);

            int statusCode = response.getStatusLine().getStatusCode();
            String statusMessage = response.getStatusLine().getReasonPhrase();

            m_logger.i("token endpoint fetch returned:  " + statusCode);

            // Only HTTP 200 is parsed. Any other code returns the reason phrase as the response
            // text, with StatusErrorMDMServiceUnexpectedResponse.
            if (statusCode == 200) {
                String jsonResponse = EntityUtils.toString(response.getEntity());
                // A server error code still produces StatusSuccess here, because parseResponse
                // returns it inside the token instead of throwing. The onSuccess receiver
                // therefore gets that token.
                AWAuthToken authTokenObj = parseResponse(jsonResponse);
                result = new AWAuthResult(authTokenObj, jsonResponse, AsyncTaskStatus.StatusSuccess);
            } else {
                result = new AWAuthResult(null, statusMessage, AsyncTaskStatus.StatusErrorMDMServiceUnexpectedResponse);
            }

        } catch (IllegalArgumentException ex) {
            // parseResponse throws this when the token or kind is empty, and it maps to
            // StatusParsingConfigXMLFailed.
            result = new AWAuthResult(null, ex.getMessage(), AsyncTaskStatus.StatusParsingConfigXMLFailed);
        } catch (IOException iox) {
            m_logger.e("IOException fetching the token", iox);
            result = new AWAuthResult(null, iox.getMessage(), AsyncTaskStatus.StatusIOException);
        } catch (Exception ex) {
            m_logger.e("Exception fetching the token", ex);
            // Any other failure becomes StatusErrorOther with its message. This includes a
            // JSONException from a malformed body or a missing token or kind key.
            result = new AWAuthResult(null, ex.getMessage(), AsyncTaskStatus.StatusErrorOther);
        } finally {
            // response is set only once post has returned. Consuming the entity releases it
            // whether parsing succeeded or failed.
            if (response != null) {
                try {
                    response.getEntity().consumeContent();
                } catch (IOException e) {
                    m_logger.e("IOException consuming content", e);
                }
            }
        }

        return result;
    }

    @Override
    public void onPostExecute(AWAuthResult result) {
        super.onPostExecute(result);

        if (isCancelled()) {
            AnalyticsHelper.sendCustomEvent("Enrollment", "EMMGenerateToken", "Cancel");
            m_logger.i("Fetching auth token was cancelled.");
            mCallbacks.onCancelled();
        } else if (result.getStatus() == AsyncTaskStatus.StatusSuccess) {
            AnalyticsHelper.sendCustomEvent("Enrollment", "EMMGenerateToken", "success");
            m_logger.i("Fetching auth token was success");
            // onSuccess receives only the token, while onFailure gets the whole result so the
            // status and message can be read.
            mCallbacks.onSuccess(result.getAwAuthToken());
        } else {
            AnalyticsHelper.sendCustomEvent("Enrollment", "EMMGenerateToken", "failed");
            m_logger.w("fetching auth token failed.");
            mCallbacks.onFailure(result);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        AnalyticsHelper.sendCustomEvent("Enrollment", "EMMGenerateToken", "Cancel");
        m_logger.i("Fetching auth token was cancelled.");
        mCallbacks.onCancelled();
    }

    /**
     * Replaces the client and its request parameters set in the constructor. It takes effect only
     * if called before doInBackground runs.
     */
    public void setNetworkServiceClient(MDMNetworkServiceClient networkServiceClient) {
        this.networkServiceClient = networkServiceClient;
    }

    /**
     * Parses the authentication token from the server response.
     *
     * @param strResp JSON response of the token endpoint
     * @return AWAuthToken object
     * @throws IllegalArgumentException
     * @throws JSONException
     */
    public AWAuthToken parseResponse(String strResp) throws IllegalArgumentException, JSONException {
        // Example: {"error":7} returns a token with null id and kind and error code 7, while
        // "error":-1 or no error key goes on to read token and kind.
        JSONObject json = new JSONObject(strResp);

        if (json.has(AW_ERROR)
                && (json.getInt(AW_ERROR) != -1)) {
            int errorCode = json.getInt(AW_ERROR);
            m_logger.e("Error returned by server: " + errorCode);
            return new AWAuthToken(null, null, errorCode);
        }

        // getString throws JSONException when either key is missing; present but empty values are
        // rejected just below.
        String uniqueId = json.getString(AW_UNIQUE_ID);
        String kind = json.getString(AW_KIND);

        if ("".equals(kind) || "".equals(uniqueId)) {
            m_logger.e("Token configuration is invalid, missing required attributes.");
            throw new IllegalArgumentException("token configuration is invalid, missing required attributes.");
        }

        return new AWAuthToken(uniqueId, kind);
    }


}
