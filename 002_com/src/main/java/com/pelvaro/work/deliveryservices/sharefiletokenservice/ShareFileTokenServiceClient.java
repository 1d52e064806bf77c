/*
 * Fetches a SAML token as raw text from a configured ShareFile token service address with an HTTP
 * GET. getDataSAMLToken builds per-call request parameters, adds an optional device id header,
 * sends the request through the inherited get, and reads the body only on HTTP 200. Other success
 * statuses, an empty address or a missing body become DeliveryServicesException. The response is
 * consumed on the way out whenever one was received.
 */
package com.pelvaro.work.deliveryservices.sharefiletokenservice;

import android.text.TextUtils;

import com.pelvaro.work.authcontroller.ISFAuthHandler;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.DeliveryServiceClient;
import com.pelvaro.work.deliveryservices.utilities.DSHttpResponse;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.CtxIoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ShareFileTokenServiceClient extends DeliveryServiceClient
{
    /**
     * Header that carries the ShareFile device id; it is sent only when a non-empty id is given.
     */
    private static final String DEVICE_ID_HEADER = "X-Citrix-ShareFile-Device-Id";
    private static final Logger m_logger = Logger.getLogger(ShareFileTokenServiceClient.class);

    public ShareFileTokenServiceClient(String serverAddress, ISFAuthHandler authHandler, HttpRequestParameters httpRequestParameters)
    {
        super(serverAddress, authHandler, httpRequestParameters);
    }

    public String getDataSAMLToken(DSClientExecutionContext executionContext, String deviceID) throws DeliveryServicesException//NOPMD
    {
        DSHttpResponse httpResponse = null;
        HttpRequestParameters requestParameters;
        // Builds a new parameters object, from the client's defaults when they exist, so the
        // device header goes onto it rather than onto m_httpRequestParameters.
        if (m_httpRequestParameters == null)
        {
            requestParameters = new HttpRequestParameters();
        }
        else
        {
            requestParameters = new HttpRequestParameters(m_httpRequestParameters);
        }

        if (!TextUtils.isEmpty(deviceID))
        {
            requestParameters.addHeader(DEVICE_ID_HEADER, deviceID);
            m_logger.d("Adding deviceId as header");
        }

        try
        {
            // An empty or null address is rejected before any URL is built, with the same status
            // used for a bad SAML response.
            if (TextUtils.isEmpty(m_serverAddress))
            {
                m_logger.d("Server address is NULL, skipping SAML fetch");
                throw new DeliveryServicesException(AsyncTaskStatus.StatusDataSSOInvalidSAMLResponse);
            }
            // Call the client to get the SSO SAML resources
            final URL resourceURL = new URL(m_serverAddress);
            httpResponse = get(executionContext, resourceURL, requestParameters);

            // A response that does not report success skips this block and falls through to the
            // final return of null.
            if (httpResponse.isSuccess())
            {
                int statusCode = httpResponse.getStatusCode();
                if (statusCode == HttpURLConnection.HTTP_OK)
                {
                    m_logger.d("Received HTTP 200 response for request for " + m_serverAddress);
                    final InputStream is = httpResponse.getContent();
                    if (is == null)
                    {
                        throw new DeliveryServicesException(AsyncTaskStatus.StatusDataSSOInvalidSAMLResponse);
                    }

                    m_logger.d("Reading the SAML response");
                    // The body is read to a string here, before the finally block consumes the
                    // response.
                    return CtxIoUtils.toString(is);
                }
                m_logger.e("Received HTTP " + statusCode + " response to request for " + m_serverAddress);
                throw new DeliveryServicesException(AsyncTaskStatus.StatusDataSSOInvalidSAMLResponse);

            }
        }
        catch (MalformedURLException ex)
        {
            throw new DeliveryServicesException(ex);
        }
        catch (IOException e)
        {
            throw new DeliveryServicesException(e);
        }
        finally
        {
            // Null when no response came back, for example after the address check or a URL error.
            if (httpResponse != null)
            {
                httpResponse.consume();
            }
        }
        return null;
    }
}
