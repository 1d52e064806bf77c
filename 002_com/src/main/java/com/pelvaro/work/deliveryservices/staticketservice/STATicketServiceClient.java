/*
 * Requests a ticket from an STA ticket service with an HTTP POST that names the application in a
 * header, and returns the response body as text on HTTP 200. A 404 is reported as the application
 * having been removed, and any other status or a failed response becomes an exception. The
 * response is consumed in the finally block whenever one was received.
 */
package com.pelvaro.work.deliveryservices.staticketservice;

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

public class STATicketServiceClient extends DeliveryServiceClient {

    /**
     * Header that carries the app id on every ticket request.
     */
    private static final String CITRIX_APP_ID_HEADER_KEY = "X-Citrix-AppID";
    private static final Logger m_logger = Logger.getLogger(STATicketServiceClient.class);

    public STATicketServiceClient(String serverAddress, ISFAuthHandler authHandler, HttpRequestParameters httpRequestParameters) {
        super(serverAddress, authHandler, httpRequestParameters);
    }

    public String GetSTATicket(DSClientExecutionContext executionContext, String appId) throws DeliveryServicesException {

        DSHttpResponse httpResponse = null;
        try
        {
            // Call the client to get the STA Ticket
            final URL resourceURL = new URL(m_serverAddress);
            HttpRequestParameters requestParameters;
            if (m_httpRequestParameters == null) {
                requestParameters = new HttpRequestParameters();
            }
            else {
                requestParameters = new HttpRequestParameters(m_httpRequestParameters);
            }
            // Added whatever the value of appId, to a new parameters object rather than to the
            // client's defaults.
            requestParameters.addHeader(CITRIX_APP_ID_HEADER_KEY, appId);

            httpResponse = post(executionContext, resourceURL, requestParameters);

            // A failed response is wrapped whole in the exception, before the status code is
            // examined.
            if (!httpResponse.isSuccess()) {
                throw new DeliveryServicesException(httpResponse);
            }

            int statusCode = httpResponse.getStatusCode();

            switch (statusCode) {
                case HttpURLConnection.HTTP_OK:
                    m_logger.d("Received HTTP 200 response with resources");

                    final InputStream is = httpResponse.getContent();
                    // The body is read here, before finally consumes the response; unlike the
                    // token client, the stream is not checked for null.
                    return CtxIoUtils.toString(is);

                case HttpURLConnection.HTTP_NOT_FOUND:
                    m_logger.e("Received HTTP 404 response");
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusApplicationRemoved);

                // Any status other than 200 or 404, for example 500, maps to
                // StatusErrorUnexpectedResourcesResponse.
                default:
                    m_logger.e("Received unexpected HTTP " + statusCode + " response");
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedResourcesResponse);

            }
        }
        catch (MalformedURLException ex)
        {
            throw new DeliveryServicesException(ex);
        }
        catch (IOException ex)
        {
            throw new DeliveryServicesException(ex);
        }
        finally
        {
            if (httpResponse != null)
            {
                httpResponse.consume();
            }
        }
    }
}
