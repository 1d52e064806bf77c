/*
 * Runs a device-integrity check. attest() starts a background thread that fetches a nonce and API
 * key from the management server over a client-certificate connection and passes them to the
 * SafetyNet attest call. The success listener posts the signed JWS result back to the server, and
 * the failure listener posts the error message instead. On a successful post of a real
 * attestation, the server's basicIntegrity and ctsProfileMatch verdicts are stored through
 * GenericSecretVault. The same nonce reply carries an attestationSchedule that can reschedule
 * SafetyNetAttestJob, and mContext feeds both the base URL and the vault writes.
 */
package com.pelvaro.work.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.pelvaro.work.analytics.AnalyticsHelper;
import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.work.job.SafetyNetAttestJob;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.networkservices.mdm.MDMNetworkServiceClient;
import com.pelvaro.work.util.CtxIoUtils;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.tellelin.certificate.Cert;
import com.tellelin.monitor.Monitor;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509KeyManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class SafetyNetAttestation {
    /**
     * Both paths are appended to getBaseURL(); the attest path also gets a status query of 0 for a
     * real result or -1 for a reported failure.
     */
    private static final String ATTEST_API_PATH = "/Citrix/Device/v1/safetynet/attest";
    private static final String GET_NONCE_API_PATH = "/Citrix/Device/v1/safetynet/nonce";
    private static final Logger m_logger = Logger.getLogger(SafetyNetAttestation.class.getSimpleName());
    /**
     * Sent as the failure body when the SafetyNet exception has no message, so a failure report
     * carries a non-empty body when it comes from the failure listener.
     */
    private static final String GOOGLE_API_ERR_MSG = "Google API exception";

    /**
     * Used for the preference-based base URL, the SafetyNet client and the vault writes; getNonce
     * checks certificates against Monitor.getAppContext() instead.
     */
    private Context mContext = null;

    /**
     * Task listeners added without an executor run on the main thread, so the blocking HTTP post
     * is moved to a new thread; the null error argument selects the status=0 branch of
     * postAttestResult.
     */
    private OnSuccessListener<SafetyNetApi.AttestationResponse> mOnSuccessListener = new
            OnSuccessListener<SafetyNetApi.AttestationResponse>() {
                @Override
                public void onSuccess(final SafetyNetApi.AttestationResponse response) {
                    m_logger.i("Attest call success.");
                    AnalyticsHelper.sendCustomEvent("SecurityPolicy", "SafetynetAttestGoogleAttestCall", "success");
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            postAttestResult(response, null);
                        }
                    });
                    thread.start();
                }
            };

    /**
     * Passes a null response, which makes postAttestResult take the status=-1 branch and send the
     * error text as the request body.
     */
    private OnFailureListener mOnFailureListener = new OnFailureListener() {
        @Override
        public void onFailure(final Exception finalEx) {
            m_logger.e("attest failed\n", finalEx);
            AnalyticsHelper.sendCustomEvent("SecurityPolicy", "SafetynetAttestGoogleAttestCall", "failed");
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    String googleApiErrMsg = finalEx.getMessage();
                    // Fall back to a generic message when the exception carries none.
                    if(TextUtils.isEmpty(googleApiErrMsg)) {
                        googleApiErrMsg = GOOGLE_API_ERR_MSG;
                    }
                    postAttestResult(null, googleApiErrMsg);
                }
            });
            thread.start();

        }
    };

    /**
     * Value holder for one nonce reply; for a non-200 reply getNonce fills it with null nonce and
     * key, schedule 24 and the HTTP status.
     */
    public static class GetNonceResult {
        private String mNonce = null;
        private String mApiKey = null;
        private int mAttestSchedule = 24;
        private int mStatusCode = -1;
        public GetNonceResult(String nonce, String apiKey, int attestSchedule, int statusCode) {
            mNonce = nonce;
            mApiKey = apiKey;
            mAttestSchedule = attestSchedule;
            mStatusCode = statusCode;
        }

        public String getNonce() {
            return  mNonce;
        }

        public String getApiKey() {
            return  mApiKey;
        }

        public int getAttestSchedule() {
            return  mAttestSchedule;
        }

        public int getStatusCode() {
            return  mStatusCode;
        }
    }

    // Currently, errorMessage is only googleApiErrMsg.
    private boolean postAttestResult(SafetyNetApi.AttestationResponse response, String errorMessage) {
        boolean success = false;
        // The first key manager is cast to X509KeyManager and paired with the first trust manager,
        // so the post uses the same client certificate as getNonce.
        KeyManager[] keyManagers = Cert.getKeyManager();
        if (keyManagers != null) {
            X509KeyManager keyManager = (X509KeyManager) keyManagers[0];
            MDMNetworkServiceClient client = new MDMNetworkServiceClient();
            HttpRequestParameters requestParameters = new HttpRequestParameters();
            requestParameters.setKeyManager(keyManager);
            requestParameters.setTrustManager(Cert.getTrustManager()[0]);
            client.setHttpRequestParams(requestParameters);

            HttpResponse result = null;
            try {
                // The URL and body are chosen by whether a response exists: a success gives base +
                // path + "?status=0" with the JWS string as body, and a failure gives "?status=-1"
                // with the message as body, or no body if the message is empty.
                String urlStr = "";
                if (response != null) {
                    urlStr = getBaseURL() + ATTEST_API_PATH + "?status=0";
                    StringEntity entity = new StringEntity(response.getJwsResult());
                    client.setEntity(entity);
                } else {
                    // Report the Google API failure to XMS.
                    urlStr = getBaseURL() + ATTEST_API_PATH + "?status=-1";
                    if(!TextUtils.isEmpty(errorMessage)) {
                        StringEntity entity = new StringEntity(errorMessage);
                        client.setEntity(entity);
                    }
                }

                m_logger.d("attest url: " + urlStr);
                result = client.post(urlStr);
                final int statusCode = result.getStatusLine().getStatusCode();
                HttpEntity resultEntity = result.getEntity();
                // A non-200 reply logs the server body and leaves success false, so nothing is
                // written to the vault.
                if (statusCode != HttpURLConnection.HTTP_OK) {
                    m_logger.e("attest() call to XMS failed with statusCode: " + statusCode);
                    m_logger.d("attest() call returns " + CtxIoUtils.toString(resultEntity.getContent()));
                    AnalyticsHelper.sendCustomEvent("SecurityPolicy", "SafetynetAttestPostAttestResult", "failed");
                } else {
                    AnalyticsHelper.sendCustomEvent("SecurityPolicy", "SafetynetAttestPostAttestResult", "success");
                    // Only a real attestation has a verdict to store; getBoolean throws on a
                    // missing key, and the catch below then leaves both stored flags unchanged.
                    if (response != null) {
                        m_logger.i("attest() call to XMS success");
                        JSONObject jsonObject = new JSONObject(CtxIoUtils.toString(resultEntity.getContent()));
                        boolean basicIntegrity = jsonObject.getBoolean("basicIntegrity");
                        boolean ctsProfileMatch = jsonObject.getBoolean("ctsProfileMatch");
                        m_logger.d("Updating results.");
                        GenericSecretVault.setSafetyNetBasicIntegrity(mContext, basicIntegrity);
                        GenericSecretVault.setSafetyCTSProfileMatch(mContext, ctsProfileMatch);
                    }
                    else {
                        m_logger.i("Reported safetynet call error to XMS");
                    }
                    // Also set when the server accepts a failure report, so true means the server
                    // accepted the post, not that the device passed.
                    success = true;
                }
            } catch (Exception ex) {
                m_logger.e("Exception occurred while calling attest() call to XMS: ", ex);
                AnalyticsHelper.sendCustomEvent("SecurityPolicy", "SafetynetAttestPostAttestResult", "failed");
                success = false;
            } finally {
                // Runs on every path, including after an exception; result is null when
                // client.post itself threw, which the null check covers.
                try {
                    if (result != null && result.getEntity() != null)
                        result.getEntity().consumeContent();
                } catch (IOException e) {
                    m_logger.e("Exception happened while consuming content: ", e);
                }
            }
        }
        return success;
    }

    public SafetyNetAttestation(Context context) {
        mContext = context;
    }

    /**
     * Returns at once. The worker thread fetches the nonce, updates the job schedule and only then
     * starts the SafetyNet call, whose outcome arrives through the two listeners.
     */
    public void attest() {
        Thread thread = new Thread(new Runnable() {
            // At most three attempts. A null result counts as a failure like a non-200 one, and
            // the 3000 ms sleep also follows the last failed attempt. For example, three failures
            // take about 9 s and return the last result, which may be null.
            private GetNonceResult getNonceWithRetry() {
                GetNonceResult result = null;

                final int MAX_RETRY_TIMES = 3;
                final int RETRY_INTERVAL = 3000;
                int retry = MAX_RETRY_TIMES;

                while (retry > 0) {
                    result = getNonce();
                    if (result == null || result.getStatusCode() != HttpURLConnection.HTTP_OK) {
                        try {
                            Thread.sleep(RETRY_INTERVAL);
                        }
                        catch (Exception e) {
                            m_logger.e("Failed to sleep", e);
                        }
                        retry--;
                        continue;
                    }
                    break;
                }
                return result;
            }

            @Override
            public void run() {
                GetNonceResult getNonceResult = getNonceWithRetry();
                // Checked again because the loop can end after its last attempt still holding a
                // failed or null result.
                if (getNonceResult != null && getNonceResult.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    // The schedule is applied before the nonce and key are validated, so a 200
                    // reply with a missing nonce still reschedules the job.
                    updateSafetyNetAttestJobSchedule(getNonceResult.getAttestSchedule());

                    String apiKey = getNonceResult.getApiKey();
                    String nonce = getNonceResult.getNonce();
                    if (apiKey != null && nonce != null) {
                        m_logger.d("nonce from xms:" + nonce);
                        // The nonce string becomes bytes through String.getBytes(), which uses the
                        // platform default charset.
                        Task<SafetyNetApi.AttestationResponse> task = SafetyNet.getClient(mContext).attest(nonce.getBytes(), apiKey);
                        task.addOnSuccessListener(mOnSuccessListener).addOnFailureListener(mOnFailureListener);
                    } else {
                        // The API key value is masked in the log, while the nonce is printed as
                        // received.
                        m_logger.e("XMS returns invalid value for nonce call ApiKey:"
                                + (apiKey == null ? "null" : "<redacted>") + " Nonce:" + nonce);
                    }
                }
                else {
                    m_logger.e("Failed to get nonce for SafetyNet call from XMS");
                }
            }
        });
        thread.start();
    }

    /**
     * Returns null when there are no certificates, no key manager, an exception, or a 200 reply
     * without an entity. A non-200 reply returns a result carrying that status code.
     */
    public GetNonceResult getNonce() {
        if (!Cert.haveCerts(Monitor.getAppContext())) {
            return null;
        }

        Cert.getCertificates(Monitor.getAppContext());

        GetNonceResult getNonceResult = null;
        KeyManager[] keyManagers = Cert.getKeyManager();
        if (keyManagers != null) {
            X509KeyManager keyManager = (X509KeyManager) keyManagers[0];
            MDMNetworkServiceClient client = new MDMNetworkServiceClient();
            HttpRequestParameters requestParameters = new HttpRequestParameters();
            requestParameters.setKeyManager(keyManager);
            requestParameters.setTrustManager(Cert.getTrustManager()[0]);
            client.setHttpRequestParams(requestParameters);

            HttpResponse result = null;
            String url = getBaseURL() + GET_NONCE_API_PATH;
            m_logger.d("nonce url: " + url);
            try {
                result = client.get(url);
                final int statusCode = result.getStatusLine().getStatusCode();
                if (statusCode != HttpURLConnection.HTTP_OK) {
                    m_logger.e("getNonce() call failled with statusCode: " + statusCode);
                    AnalyticsHelper.sendCustomEvent("SecurityPolicy", "SafetynetAttestGetNonce", "failed");
                    // A schedule of 24 equals the minimum that updateSafetyNetAttestJobSchedule
                    // accepts, and run() never reads it because it checks for 200 first.
                    getNonceResult = new GetNonceResult(null, null, 24, statusCode);
                } else {
                    m_logger.i("getNonce() call success");
                    AnalyticsHelper.sendCustomEvent("SecurityPolicy", "SafetynetAttestGetNonce", "success");
                    HttpEntity entity = result.getEntity();
                    if (entity != null) {
                        // All three fields are required: getString or getInt throws when one is
                        // missing, the catch leaves getNonceResult null, and the retry loop counts
                        // that as a failure.
                        JSONObject jsonObject = new JSONObject(CtxIoUtils.toString(entity.getContent()));
                        getNonceResult = new GetNonceResult(jsonObject.getString("nonce"),
                                jsonObject.getString("apiKey"),
                                jsonObject.getInt("attestationSchedule"),
                                statusCode);
                    }
                }
            } catch (Exception ex) {
                m_logger.e("Exception occurred while calling getNonce(): ", ex);
                AnalyticsHelper.sendCustomEvent("SecurityPolicy", "SafetynetAttestGetNonce", "failed");
            } finally {
                try {
                    if (result != null && result.getEntity() != null)
                        result.getEntity().consumeContent();
                } catch (IOException e) {
                    m_logger.e("Exception happened while consuming content: ", e);
                }
            }
        }
        return getNonceResult;
    }

    private String getBaseURL() {
        SharedPreferences prefs = mContext.getSharedPreferences("FileConn", Context.MODE_PRIVATE);
        final int port = prefs.getInt("port", 443);
        String portSuffix = (port == -1) ? ("") : (":" + port);
        boolean useSsl = prefs.getBoolean("usePortSSL", true);
        String protocol = "http" + (useSsl ? "s" : "") + "://";
        String ip = prefs.getString("ip", "");
        return protocol + ip + portSuffix;
    }

    /**
     * Reschedules only when the new value is at least 24 hours and differs from the stored one; it
     * returns true only in that case. For example, with 24 stored, a new value of 48 reschedules
     * the job and stores 48, while 12 or 24 does nothing.
     */
    private boolean updateSafetyNetAttestJobSchedule(final int newSchedule) {
        boolean updated = false;
        // Minimum safetynet schedule allowed is not less than 24 hours.
        if (newSchedule >= 24) {
            int savedSchedule = GenericSecretVault.getIntValue(mContext, "safetyNetAttestSchedule");
            if (newSchedule != savedSchedule) {
                m_logger.d("Update SafetyNet Attest Job schedule to " + newSchedule + " hours");
                // The job is rescheduled before the new value is stored, so if scheduleJob throws,
                // the stored value stays old and the next nonce reply tries again.
                SafetyNetAttestJob.scheduleJob(newSchedule);
                GenericSecretVault.setIntValue(mContext, "safetyNetAttestSchedule", newSchedule);
                updated = true;
            }
        }
        return updated;
    }
}
