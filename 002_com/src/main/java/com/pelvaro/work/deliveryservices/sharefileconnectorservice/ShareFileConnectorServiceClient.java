/*
 * Fetches the connector text for one app from delivery services. It sends a GET to the server
 * address with the app ID in a header, returns the body on a 200 response and turns every other
 * outcome into a DeliveryServicesException. The response is consumed in the finally block whether
 * the call returns or throws.
 */
package com.pelvaro.work.deliveryservices.sharefileconnectorservice;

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
import java.net.MalformedURLException;
import java.net.URL;

public class ShareFileConnectorServiceClient extends DeliveryServiceClient
{
    private static final Logger m_logger = Logger.getLogger(ShareFileConnectorServiceClient.class);

    // Constants.
    private static final String CITRIX_APP_ID_HEADER_KEY = "X-Citrix-AppID";

    /**
     * @param deliveryServicesPrimaryAddress
     * @param authManager
     * @param customHeaders
     */
    public ShareFileConnectorServiceClient(String deliveryServicesPrimaryAddress, ISFAuthHandler authManager, HttpRequestParameters customHeaders)
    {
        super(deliveryServicesPrimaryAddress, authManager, customHeaders);
    }

    /**
     * Retrieves the ShareFile connector from delivery services for the specified ShareFile app.
     *
     * @param executionCallbacks
     * @param appId
     * @return
     * @throws DeliveryServicesException
     */
    public String GetShareFileConnector(DSClientExecutionContext executionCallbacks, String appId) throws DeliveryServicesException
    {
        DSHttpResponse httpResponse = null;

        try
        {
            // The server address is used as is, with no path added; a malformed address is wrapped
            // below as a DeliveryServicesException.
            URL connectorEndpoint = new URL(m_serverAddress);
            // A fresh header set is built on each call and carries only the app ID header; the
            // constructor's custom headers go to the base class.
            HttpRequestParameters customHeaders = new HttpRequestParameters();
            customHeaders.addHeader(CITRIX_APP_ID_HEADER_KEY, appId);
            httpResponse = get(executionCallbacks, connectorEndpoint, customHeaders);
            // Responses that isSuccess rejects are thrown here with the response attached, so the
            // switch sees only the ones it accepts.
            if (!httpResponse.isSuccess())
            {
                throw new DeliveryServicesException(httpResponse);
            }

            int statusCode = httpResponse.getStatusCode();
            switch (statusCode)
            {
                case 200:
                    // Connector obtained.
                    m_logger.d("Received HTTP 200 response with resources");
                    // The body is read into a string here because the finally block consumes the
                    // response before the caller gets control back.
                    return CtxIoUtils.toString(httpResponse.getContent());

                case 404:
                    // Application has been removed.
                    m_logger.e("Received HTTP 404 response");
                    // A 404 is reported as the application having been removed rather than as a
                    // general failure.
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusApplicationRemoved);

                default:
                    // Unknown response received.
                    m_logger.e("Received unexpected HTTP " + statusCode + " response");
                    // Any other status that isSuccess accepted, such as a 204, is reported as an
                    // unexpected response.
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedResourcesResponse);
            }
        }
        catch (MalformedURLException exception)
        {
            throw new DeliveryServicesException(exception);
        }
        catch (IOException exception)
        {
            throw new DeliveryServicesException(exception);
        }
        finally
        {
            // Still null when building the URL or the get call threw before anything was assigned.
            if (httpResponse != null)
            {
                httpResponse.consume();
            }
        }
    }
}
