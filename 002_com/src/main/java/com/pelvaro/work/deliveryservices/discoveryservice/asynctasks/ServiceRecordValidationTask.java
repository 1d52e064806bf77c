package com.pelvaro.work.deliveryservices.discoveryservice.asynctasks;

import android.os.AsyncTask;

import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.certificatehandling.CertificateUtility;
import com.pelvaro.work.deliveryservices.discoveryservice.asynctasks.callbacks.ServiceRecordValidationCallback;
import com.pelvaro.work.deliveryservices.discoveryservice.asynctasks.params.ServiceRecordValidationParams;
import com.pelvaro.work.deliveryservices.discoveryservice.asynctasks.results.ServiceRecordValidationResult;
import com.pelvaro.work.deliveryservices.discoveryservice.asynctasks.results.ServiceRecordValidationResult.ValidatedServer;
import com.pelvaro.work.deliveryservices.discoveryservice.asynctasks.results.ServiceRecordValidationResult.ValidationResult;
import com.pelvaro.work.deliveryservices.discoveryservice.parser.GatewayInfo;
import com.pelvaro.work.deliveryservices.discoveryservice.parser.StoreInfo;
import com.pelvaro.work.http.HttpFactory;
import com.pelvaro.work.log.Logger;

import java.io.IOException;
import java.net.URL;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * Task to determine whether one of the types of address specified in the service record is valid or
 * not. The types of address in the service record are (in order)
 * <ul>
 * <li>Default gateway url</li>
 * <li>Store data URL</li>
 * </ul>
 * If the gateway address exists but its validation fails with an I/O or other unspecified error,
 * the store address is attempted. Once an address succeeds or results in any other failure the
 * validation stops.
 */
public class ServiceRecordValidationTask extends AsyncTask<ServiceRecordValidationParams, Void, ServiceRecordValidationResult> {

    /**
     * Log tag is this class, so every line below is attributed to the validation task.
     */
    private static final Logger m_logger = Logger.getLogger(ServiceRecordValidationTask.class);
    
    private AsyncTaskEventSinks.UIEventSink m_uiCallback;
    
    private ServiceRecordValidationCallback m_callback;
    
    /**
     * Compared case-sensitively with URL.getProtocol(). Any other scheme fails the gateway step
     * but passes the store step.
     */
    private static final String HttpsProtocol = "https";

    public ServiceRecordValidationTask(AsyncTaskEventSinks.UIEventSink uiCallback, ServiceRecordValidationCallback callback) {
        m_callback = callback;
        m_uiCallback = uiCallback;
    }

    /**
     * Called on the UI thread before the async job begins, to set up the UI
     */
    @Override
    protected void onPreExecute() {
        m_logger.d("onPreExecute");
        // The cancel callback interrupts the background work and notifies the owner. After cancel
        // AsyncTask calls onCancelled instead of onPostExecute, so neither the succeeded nor the
        // failed callback follows.
        m_uiCallback.onAysncTaskPreExecute(this, new AsyncTaskEventSinks.AsyncTaskCancelCallback() {
            @Override
            public void onCancelled() {
                cancel(true);
                m_callback.onServiceRecordValidationCancelled();
            }
        }, true);
    }


    @Override
    protected ServiceRecordValidationResult doInBackground(ServiceRecordValidationParams... params) {
        m_logger.d("doInBackground entry");
        long startTime = System.currentTimeMillis();
        // The result starts as ValidationFailedOther. So when the store has no gateway at all, the
        // check below falls through to the store URL.
        ServiceRecordValidationResult result = new ServiceRecordValidationResult();
        
        ServiceRecordValidationParams theParams = params[0];
        // Expects the parser to have produced at least one store entry.
        StoreInfo store = theParams.parser.m_stores.get(0);
        if ( store != null ) {
            URL gateway = getDefaultGateway(store);
            URL storeUrl = store.getDiscoveryUrl();
            try {
                // test the gateway url
                if ( gateway != null ) {
                    if ( gateway.getProtocol().equals(HttpsProtocol)) {
                        m_logger.d("Validating default gateway URL " + gateway.toExternalForm());
                        // The gateway check builds its own client that accepts user-selected
                        // certs, rather than using theParams.httpClient as the store check does.
                        HttpClient httpClient = HttpFactory.createHttpClientWhichAcceptsUserSelectedCerts(10000, null);
                        result.validationResult = checkServerCertValidity(gateway, httpClient);
                        if (result.validationResult == ValidationResult.ValidationSucceeded) {
                            // here if we were successful, no need to try a store URL
                            m_logger.d("Successfully validated default gateway");
                            result.validatedServer = ValidatedServer.ValidatedDefaultGateway;
                        }
                    } else {
                        // A non-https gateway is a final failure; the store URL is not tried.
                        m_logger.e("Default gateway had non-https address, validation fails");
                        result.validationResult = ValidationResult.ValidationFailedNotHttps;
                    }
                }
                // Only these two outcomes count as the gateway being unreachable. UntrustedCert
                // and NotHttps stop here and are reported unchanged.
                if (result.validationResult == ValidationResult.ValidationFailedIoException || 
                        result.validationResult == ValidationResult.ValidationFailedOther) {
                    
                    m_logger.d("Validating store URL " + storeUrl);
                    // A plain http store has no certificate to check, so it passes without any
                    // request being made.
                    if ( storeUrl.getProtocol().equals(HttpsProtocol)) {
                        result.validationResult = isDocumentReachable(storeUrl, theParams.httpClient);                  
                    } else {
                        m_logger.d("https not being used for storefront address - validation succceeds");
                        result.validationResult = ValidationResult.ValidationSucceeded;
                    }                    
                }
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                result.validationResult = ValidationResult.ValidationFailedOther;
            } catch (KeyStoreException e) {
                e.printStackTrace();
                result.validationResult = ValidationResult.ValidationFailedOther;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                result.validationResult = ValidationResult.ValidationFailedOther;
            }
        }
        m_logger.d("doInBackground result = " + result.validationResult + " time = " + (System.currentTimeMillis() - startTime));
        return result;
    }

    /**
     * Returns the store's default gateway, else the first one listed, else null when the store
     * lists none.
     */
    private static URL getDefaultGateway(StoreInfo storeInfo) {
        GatewayInfo gatewayInfo = storeInfo.getDefaultGateway();
        if ( gatewayInfo == null ) {
            // No default gateway, use the first one listed
            if ( !storeInfo.getGateways().isEmpty() ) {
                gatewayInfo = storeInfo.getGateways().get(0);
            }
        }
        return gatewayInfo != null ? gatewayInfo.location : null;
    }

    /**
     * Called on the UI thread once the aysnc work is complete. Signals to the callback that the
     * validation is complete.
     */
    @Override
    protected void onPostExecute(ServiceRecordValidationResult validationResult) {
        // Every outcome other than ValidationSucceeded goes to the failure callback with the full
        // result, including NotHttps and UntrustedCert.
        if ( validationResult.validationResult == ServiceRecordValidationResult.ValidationResult.ValidationSucceeded ) {
            m_callback.onServiceRecordValidationSucceeded(validationResult);
        } else {
            m_callback.onServiceRecordValidationFailed(validationResult);
        }
    }

    /**
     * Check whether the server cert of the passed address is valid.
     * 
     * @param server
     * @param httpClient
     * @return validation result
     */
    private static ValidationResult checkServerCertValidity(URL server, HttpClient httpClient) {
        ValidationResult result = ValidationResult.ValidationFailedOther;
        try {
            HttpGet request = new HttpGet(server.toExternalForm());
            HttpResponse response = httpClient.execute(request);
            HttpEntity entity = response.getEntity();
            // consume any content - required for subsequent use of http client if content
            // is more than a few bytes. 
            entity.consumeContent();
            result = ValidationResult.ValidationSucceeded;
        } catch (IOException e) {
            e.printStackTrace();
            // check if it's an SSL problem
            if ( CertificateUtility.isKnownSSLException(e) ) {
                if ( CertificateUtility.isCtxCertificateCheckException(e) ) {
                    result = ValidationResult.ValidationFailedUntrustedCert;
                } else {
                    result = ValidationResult.ValidationFailedOther;
                }
            } else {
                result = ValidationResult.ValidationFailedIoException;
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = ValidationResult.ValidationFailedOther;
        }
        return result;
    }
    
    /**
     * Try and GET the discovery document from the passed URL. If it is successful then the document
     * is reachable.
     * 
     * @param storeUrl
     * @param httpClient
     * @return The success of reaching the document.
     */
    private static ValidationResult isDocumentReachable(URL storeUrl, HttpClient httpClient) {
        ValidationResult result = ValidationResult.ValidationFailedOther;
        HttpGet httpGet = new HttpGet(storeUrl.toExternalForm());
        HttpEntity entity = null;
        try {
            HttpResponse response = httpClient.execute(httpGet);
            entity = response.getEntity();
            int httpStatus = response.getStatusLine().getStatusCode();
            
            m_logger.v("Request for discovery document at " + storeUrl.toExternalForm() + " returned status " + httpStatus);
            if ( httpStatus == HttpStatus.SC_OK) {
                result = ValidationResult.ValidationSucceeded;
            } else {
                result = ValidationResult.ValidationFailedNoDiscoveryDocument;
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            // it failed, if it's an SSL exception check if it is due to invalid cert from server
            e.printStackTrace();
            if ( CertificateUtility.isKnownSSLException(e) ) {
                if ( CertificateUtility.isCtxCertificateCheckException(e)) {
                    // invalid cert, done
                    result = ValidationResult.ValidationFailedUntrustedCert;
                } else {
                    result = ValidationResult.ValidationFailedOther;
                }
            } else {
                result = ValidationResult.ValidationFailedIoException;
            }
        }
        // Runs on every path that got a response, so the client's connection is released. A
        // failure here does not change the result.
        try {
            if (entity !=  null) {
                entity.consumeContent();
            }
        } catch (IOException ignored) { }
        return result;
    }
}
