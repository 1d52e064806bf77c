/*
 * Builds an HTTP client for a server's account service endpoint and turns its reply into an
 * AccountRecord. The constructor rewrites the given server address to the same scheme, host and
 * port with SF_ACCOUNT_SERVICE_SUFFIX as the path, then passes it to DeliveryServiceClient. The
 * no-response GetAccountRecord sends a GET through the inherited get method and hands the reply to
 * the DSHttpResponse overload. That overload maps the HTTP status and XML parse outcome to a
 * record or a DeliveryServicesException, and releases the response body.
 */
package com.pelvaro.work.deliveryservices.accountservice;

import com.pelvaro.work.authcontroller.ISFAuthHandler;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.DeliveryServiceClient;
import com.pelvaro.work.deliveryservices.accountservice.parser.AccountRecord;
import com.pelvaro.work.deliveryservices.utilities.DSHttpResponse;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.XMLReadResult;
import com.pelvaro.work.util.XmlUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.xpath.XPathExpressionException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class AccountServicesClient extends DeliveryServiceClient{

    /**
     * Path used for the account service; AccountServicesHelper also appends it when a discovered
     * address has no path.
     */
    public static final String SF_ACCOUNT_SERVICE_SUFFIX = "/Citrix/Roaming/accounts";
    private static final Logger m_logger = Logger.getLogger(AccountServicesClient.class);
    /**
     * The base class receives the rewritten address, not serverAddress itself, so any path or
     * query in the input is dropped.
     */
    public AccountServicesClient(String serverAddress, ISFAuthHandler authHandler, HttpRequestParameters httpRequestParams) {
        super(getAccountServiceAddress(serverAddress), authHandler, httpRequestParams);
    }

    /**
     * Only protocol, host and port survive: an input with port 8443 and path /x gives port 8443
     * and SF_ACCOUNT_SERVICE_SUFFIX as the path. With no explicit port, getPort returns -1 and no
     * port is written. A malformed address has its stack trace printed and yields an empty string
     * instead of an exception.
     */
    public static String getAccountServiceAddress(String serverAddress) {
        URL accountServiceAddressUrl = null;
        try {
            URL serverUriUrl = new URL(serverAddress);

            accountServiceAddressUrl = new URL(
                    serverUriUrl.getProtocol(),
                    serverUriUrl.getHost(),
                    serverUriUrl.getPort(),
                    SF_ACCOUNT_SERVICE_SUFFIX);

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return accountServiceAddressUrl == null ? "" : accountServiceAddressUrl.toExternalForm();

    }

    /**
     * Adapter for callers holding a raw Apache HttpResponse, which is wrapped so that status
     * handling and cleanup live in one overload.
     */
    public AccountRecord GetAccountRecord(DSClientExecutionContext executionContext, HttpResponse httpResponse) throws DeliveryServicesException
    {
        DSHttpResponse response = new DSHttpResponse();
        response.setHttpResponse(httpResponse);
        return GetAccountRecord(executionContext, response);
    }

    public AccountRecord GetAccountRecord(DSClientExecutionContext executionContext, DSHttpResponse httpResponse) throws DeliveryServicesException
    {
        try {
            // isSuccess is checked before the status code, so a failed request raises the
            // response's own status rather than an HTTP-code error.
            if (!httpResponse.isSuccess())
            {
                // Request did not succeed
                throw new DeliveryServicesException(httpResponse.getStatus());
            }

            int httpResponseStatusCode = httpResponse.getStatusCode();
            switch (httpResponseStatusCode) {
                case HttpStatus.SC_OK:
                {
                    m_logger.d("Received HTTP 200 response with resources");
                    // Parse the account record from the response
                    XMLReadResult xmlReadResult = XmlUtils.readXml(httpResponse.getContent());

                    // Only StatusSuccess yields a record. A SAX failure keeps its own status, so
                    // malformed XML can be told apart from other read failures, which all become
                    // StatusErrorUnexpectedAccountServiceResponse.
                    if(xmlReadResult.getStatus() == AsyncTaskStatus.StatusSuccess) {
                        return AccountRecord.createFromDocument(xmlReadResult.getDocument());
                    } else if(xmlReadResult.getStatus() == AsyncTaskStatus.StatusSAXException){
                        throw new DeliveryServicesException(AsyncTaskStatus.StatusSAXException);
                    } else {
                        throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedAccountServiceResponse);
                    }
                }
                case HttpStatus.SC_NOT_FOUND:
                {
                    m_logger.d("Received HTTP 404 response");
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusDeliveryServicesErrorNotFound);
                }
                default: {
                    m_logger.e("Received unexpected HTTP " + httpResponseStatusCode + " response");
                    // Unexpected HTTP status code in response. Return a general error to the app.
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedAccountServiceResponse);
                }
            }
        } catch (IOException e) {
            throw new DeliveryServicesException(e);
        } catch (XPathExpressionException e) {
            throw new DeliveryServicesException(e);
        } finally {
            if(httpResponse != null) {
                // Runs after a return and after every thrown exception alike, so the body is
                // released whichever branch exits.
                httpResponse.consume();
            }
        }
    }

    public AccountRecord GetAccountRecord(DSClientExecutionContext executionContext) throws DeliveryServicesException {
        try {

            // A fresh HttpRequestParameters is built for each call, from m_httpRequestParameters
            // when that is set, or with defaults when it is null.
            HttpRequestParameters httpReqParams;
            if(m_httpRequestParameters == null) {
                httpReqParams = new HttpRequestParameters();
            } else {
                // Use a copy of the HTTP parameters for this request
                httpReqParams = new HttpRequestParameters(m_httpRequestParameters);
            }
            // m_serverAddress is inherited; if it does not parse as a URL, the error surfaces as a
            // wrapped MalformedURLException.
            URL url = new URL(m_serverAddress);
            DSHttpResponse httpResponse = get (executionContext , url, httpReqParams);
            return GetAccountRecord(executionContext, httpResponse);
        } catch (MalformedURLException e) {
            throw new DeliveryServicesException(e);
        }
    }
}
