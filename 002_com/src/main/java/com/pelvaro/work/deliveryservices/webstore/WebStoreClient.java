package com.pelvaro.work.deliveryservices.webstore;

import com.pelvaro.work.authcontroller.ISFAuthHandler;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.DeliveryServiceClient;
import com.pelvaro.work.deliveryservices.utilities.DSHttpResponse;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Client of the web store of servers older than Midas, which stands at a fixed path on the store
 * server's host (the branding service sits under the same path): the store page, the check that
 * the server has one, and the stock update (the JSON list of installed apps).
 */
public class WebStoreClient extends DeliveryServiceClient {

    static final String WEB_STORE_PATH = "/Citrix/StoreWeb/Tiffany/";
    static final String STOCK_UPDATE_PATH = WEB_STORE_PATH + "stocktake";
    static final String JSON_CONTENT_TYPE = "application/json";

    private static final Logger m_logger = Logger.getLogger(WebStoreClient.class.getSimpleName());

    public WebStoreClient(String serverAddress, ISFAuthHandler authHandler, HttpRequestParameters httpRequestParameters) {
        super(serverAddress, authHandler, httpRequestParameters);
    }

    /**
     * True when the host serves the web store page (HTTP 200); false when it answers 404 (an old
     * store server without one). Other answers are errors.
     */
    public boolean doesServerHaveStore(DSClientExecutionContext executionContext) throws DeliveryServicesException {
        DSHttpResponse response = get(executionContext, storeUrl(WEB_STORE_PATH), requestParameters(null));
        try {
            if (!response.isSuccess()) {
                throw new DeliveryServicesException(response);
            }
            int status = response.getStatusCode();
            m_logger.d("doesServerHaveStore: HTTP " + status);
            if (status == HttpURLConnection.HTTP_OK) {
                return true;
            }
            if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                return false;
            }
            throw new DeliveryServicesException(AsyncTaskStatus.StatusDeliveryServicesUnexpectedResponse);
        } finally {
            response.consume();
        }
    }

    public String retrieveLaunchUrl(DSClientExecutionContext executionContext) throws DeliveryServicesException {
        return storeUrl(WEB_STORE_PATH).toExternalForm();
    }

    public void doStockUpdate(DSClientExecutionContext executionContext, String json) throws DeliveryServicesException {
        postJson(executionContext, storeUrl(STOCK_UPDATE_PATH), json);
    }

    /**
     * POSTs the JSON body; any answer but 200 or 204 is an error.
     */
    void postJson(DSClientExecutionContext executionContext, URL url, String json) throws DeliveryServicesException {
        DSHttpResponse response = post(executionContext, url, requestParameters(JSON_CONTENT_TYPE), json);
        try {
            if (!response.isSuccess()) {
                throw new DeliveryServicesException(response);
            }
            int status = response.getStatusCode();
            m_logger.d("stock update: HTTP " + status);
            if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_NO_CONTENT) {
                throw new DeliveryServicesException(AsyncTaskStatus.StatusDeliveryServicesUnexpectedResponse);
            }
        } finally {
            response.consume();
        }
    }

    HttpRequestParameters requestParameters(String contentType) {
        HttpRequestParameters params = m_httpRequestParameters == null
                ? new HttpRequestParameters() : new HttpRequestParameters(m_httpRequestParameters);
        if (contentType != null) {
            params.setContentType(contentType);
        }
        return params;
    }

    /** The web store's path on the server address's scheme, host and port (the address may be the account's discovery URL). */
    private URL storeUrl(String path) throws DeliveryServicesException {
        String host = m_serverAddress;
        if (!host.contains("://")) {
            host = "https://" + host;
        }
        try {
            URL server = new URL(host);
            return new URL(server.getProtocol(), server.getHost(), server.getPort(), path);
        } catch (MalformedURLException e) {
            throw new DeliveryServicesException(e);
        }
    }
}
