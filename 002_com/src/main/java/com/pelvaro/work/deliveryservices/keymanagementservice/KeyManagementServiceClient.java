/*
 * Talks to a key-management service over HTTP POST using the inherited post() and turns each HTTP
 * outcome into a result or a DeliveryServicesException status. getVaultServerURLs posts to the
 * configured server address and parses a count-prefixed list of server addresses from the body.
 * retrieveKey posts an app ID to an endpoint the caller supplies and returns the whole body as the
 * key. Each call builds its own HttpRequestParameters from m_httpRequestParameters, or an empty
 * one when that field is null. Each call also calls consume() on the response in a finally block,
 * so that step runs whether the method returns or throws.
 */
package com.pelvaro.work.deliveryservices.keymanagementservice;

import com.pelvaro.work.authcontroller.ISFAuthHandler;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.DeliveryServiceClient;
import com.pelvaro.work.deliveryservices.utilities.DSHttpResponse;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.CtxIoUtils;
import com.pelvaro.work.xmhl.WorkspaceUtility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class KeyManagementServiceClient extends DeliveryServiceClient{

    /**
     * Value sent with the extra header that retrieveKey adds to its request.
     */
    private static final String YES_STRING = "yes";
    private static final Logger m_logger = Logger.getLogger(KeyManagementServiceClient.class);
    /**
     * Constructor for Key Management Service Client
     */
    public KeyManagementServiceClient(String serverAddress, ISFAuthHandler authHandler,
                                      HttpRequestParameters additionalParameters) {
        super(serverAddress, authHandler, additionalParameters);
    }

    /**
     * Returns the server addresses in the order the body lists them. It throws when the transport
     * reports failure, for a 404, for any status other than 200, and when the first body line is
     * not a number.
     */
    public List<String> getVaultServerURLs(DSClientExecutionContext executionContext) throws DeliveryServicesException {
        DSHttpResponse dsResponse = null;
        List<String> vaultServers = new ArrayList<String>();

        try {
            URL url = new URL(m_serverAddress);

            // Checked before any network work, so a cancelled context never reaches post().
            executionContext.throwIfCancelled();

            HttpRequestParameters additionalParameters;
            if (m_httpRequestParameters == null) {
                additionalParameters = new HttpRequestParameters();
            } else {
                additionalParameters = new HttpRequestParameters(m_httpRequestParameters);
            }

            WorkspaceUtility.cancelAthenaFederatedAuthIfInProgress();
            // The WorkspaceUtility call on the line above must run before this POST; the request
            // goes to m_serverAddress with no body argument.
            dsResponse = post(executionContext, url, additionalParameters);

            // An unsuccessful response carries its own failure details, and the exception is built
            // from the response itself.
            if (!dsResponse.isSuccess()) {
                throw new DeliveryServicesException(dsResponse);
            }

            int statusCode = dsResponse.getStatusCode();
            switch (statusCode) {
            case HttpURLConnection.HTTP_OK:
                // Body: server count on the first line, then one server address per line
                InputStream content = dsResponse.getContent();
                BufferedReader br = new BufferedReader(new InputStreamReader(content));
                // For the body "2\nA\nB" the count is 2 and the list becomes [A, B]. A count of 0
                // yields an empty list. A non-numeric first line raises NumberFormatException,
                // which the catch below wraps.
                int vaultServerCount = Integer.parseInt(br.readLine());
                for (int index = 0; index < vaultServerCount; index++) {
                    String serverAddr = br.readLine();
                    vaultServers.add(serverAddr);
                }
                m_logger.d("Vault servers located successfully");
                br.close();
                content.close();
                break;
            case HttpURLConnection.HTTP_NOT_FOUND:
                m_logger.e("Received HTTP 404 response");
                // A 404 is reported as StatusApplicationRemoved rather than as a generic
                // unexpected response.
                throw new DeliveryServicesException(AsyncTaskStatus.StatusApplicationRemoved);
            default:
                // Unexpected response - assume error
                m_logger.e("Received unexpected HTTP " + statusCode + " response");
                throw new DeliveryServicesException(
                                                    AsyncTaskStatus.StatusErrorUnexpectedResourcesResponse);
            }
        } catch (MalformedURLException e) {
            // Checked failures from URL building, count parsing and stream reading are all
            // rethrown as DeliveryServicesException.
            throw new DeliveryServicesException(e);
        } catch (NumberFormatException e) {
            throw new DeliveryServicesException(e);
        } catch (IOException e) {
            throw new DeliveryServicesException(e);
        } finally {
            // dsResponse is still null when a failure happens before post() returns, for example
            // on a malformed address, so the null check is needed.
            if (dsResponse != null) {
                dsResponse.consume();
            }
        }
        return vaultServers;
    }
    /**
     * @param executionContext
     * @param KMS_END_POINT
     * @param appID
     * @return
     * @throws DeliveryServicesException
     *  Retrieve Key from KMS
     */
    public String retrieveKey(DSClientExecutionContext executionContext, String KMS_END_POINT,
                              String appID) throws DeliveryServicesException {
        // Stays null unless the 200 branch assigns it. If CtxIoUtils.toString yields null, the
        // method only logs an error and returns null instead of throwing.
        String key = null;
        DSHttpResponse dsResponse = null;

        try {
            // Uses the endpoint the caller passed in, not m_serverAddress.
            URL url = new URL(KMS_END_POINT);

            HttpRequestParameters additionalParameters;
            if (m_httpRequestParameters == null) {
                additionalParameters = new HttpRequestParameters();
            } else {
                additionalParameters = new HttpRequestParameters(m_httpRequestParameters);
            }
            // Added only to this call's parameter object, after the copy from
            // m_httpRequestParameters has been made.
            additionalParameters.addHeader("X-Citrix-KMS-Create", YES_STRING);

            // Uses the post overload that takes an extra argument, here appID.
            dsResponse = post(executionContext, url, additionalParameters, appID);

            if (!dsResponse.isSuccess()) {
                throw new DeliveryServicesException(dsResponse);
            }

            int statusCode = dsResponse.getStatusCode();
            switch (statusCode) {
            case HttpURLConnection.HTTP_OK:
                m_logger.d("Received 200 response");
                InputStream content = dsResponse.getContent();
                // The entire response body becomes the key string.
                key = CtxIoUtils.toString(content);
                content.close();
                if (key != null) {
                    m_logger.i("MAM key retrieved successfully");
                } else {
                    m_logger.e("MAM key retrieved failed");
                }
                break;
            case HttpURLConnection.HTTP_NOT_FOUND:
                m_logger.e("Received HTTP 404 response");
                throw new DeliveryServicesException(AsyncTaskStatus.StatusApplicationRemoved);
            default:
                // Unexpected response - assume error
                m_logger.e("Received unexpected HTTP " + statusCode + " response");
                throw new DeliveryServicesException(
                                                    AsyncTaskStatus.StatusErrorUnexpectedResourcesResponse);
            }
        } catch (MalformedURLException e) {
            throw new DeliveryServicesException(e);
        } catch (IOException e) {
            throw new DeliveryServicesException(e);
        } finally {
            if (dsResponse != null) {
                // Runs on every path out of the try, including the 404 and default throws.
                dsResponse.consume();
            }
        }
        return key;
    }
}
