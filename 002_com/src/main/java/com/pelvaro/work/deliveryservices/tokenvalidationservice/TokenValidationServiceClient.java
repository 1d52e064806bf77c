/*
 * Asks the server's token validation endpoint who the current token belongs to, and returns that
 * user name. getUserName builds the endpoint from the server address and sends a GET with the
 * claims identity XML content type. It then checks, in turn, the success flag, an exact 200
 * status, the Content-Type header, the XML read and a non-empty name. Each failed check becomes a
 * DeliveryServicesException. ClaimsPrincipalParser pulls the name out of the parsed document, and
 * the response is released on every exit path.
 */
package com.pelvaro.work.deliveryservices.tokenvalidationservice;

import android.text.TextUtils;

import com.pelvaro.work.authcontroller.ISFAuthHandler;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.DeliveryServiceClient;
import com.pelvaro.work.deliveryservices.tokenvalidationservice.parser.ClaimsPrincipalParser;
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

import org.apache.http.Header;

public class TokenValidationServiceClient extends DeliveryServiceClient {

    /**
     * Sent as the request content type, and required as the prefix of the response Content-Type.
     */
    private static final String CLAIMS_IDENTITY_XML = "application/vnd.citrix.claimsidentity+xml";
    private static final String TVS_SUFFIX = "/Citrix/Authentication/auth/v1/token/validate";
    private static final Logger m_logger = Logger.getLogger("TokenValidationServiceClient");

    public TokenValidationServiceClient(String serverAddress, ISFAuthHandler handler,
                                        HttpRequestParameters httpRequestParameters) {
        super(serverAddress, handler, httpRequestParameters);
    }

    public String getUserName(DSClientExecutionContext ctx) throws DeliveryServicesException {

        URL tokenValidationServiceAddress = getTokenValidationServiceAddress(m_serverAddress);

        // A new parameters object is made so that setting the content type below does not change
        // the m_httpRequestParameters field; with no stored parameters, a default object is used.
        HttpRequestParameters parameters = null;
        if (this.m_httpRequestParameters != null) {
            parameters = new HttpRequestParameters(this.m_httpRequestParameters);
        } else {
            parameters = new HttpRequestParameters();
        }
        parameters.setContentType(CLAIMS_IDENTITY_XML);
        DSHttpResponse response = get(ctx, tokenValidationServiceAddress, parameters);
        try {
            // A response that did not succeed is wrapped whole, so its own status goes with the
            // exception.
            if (!response.isSuccess()) {
                m_logger.e("Token validation failed");
                throw new DeliveryServicesException(response);
            }
            int statusCode = response.getStatusCode();
            // Only 200 is accepted; any other success status, such as 204, is reported as an
            // unexpected token validation response.
            if (statusCode != 200) {
                m_logger.e("Received unexpected HTTP " + statusCode + " response");
                throw new DeliveryServicesException(
                        AsyncTaskStatus.StatusErrorUnexpectedTokenValidationServiceResponse);
            }
            m_logger.d("Received HTTP 200 response with claims principal");
            String contentType = null;
            Header header = response.getFirstHeader("Content-Type");
            if (header != null) {
                contentType = header.getValue();
            }
            // startsWith lets the expected type through with trailing parameters such as a
            // charset; a missing header or any other type fails.
            if (contentType == null || !contentType.startsWith(CLAIMS_IDENTITY_XML)) {
                m_logger.e("Unexpected response header :"
                        + (contentType == null ? "No Content-Type returned" : contentType));
                throw new DeliveryServicesException(
                        AsyncTaskStatus.StatusErrorUnexpectedTokenValidationServiceResponse);
            }
            XMLReadResult result = XmlUtils.readXml(response.getContent());
            if (result.getStatus() == AsyncTaskStatus.StatusSuccess) {
                ClaimsPrincipal cp = ClaimsPrincipalParser.getClaimsPrincipal(result
                        .getDocument());
                String userName = cp.getIdentityName();
                // The parser already rejects a missing name attribute; this rejects one that is
                // present but empty.
                if (TextUtils.isEmpty(userName)) {
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedTokenValidationServiceResponse);
                }
                return userName;
            } else {
                throw new DeliveryServicesException(
                        AsyncTaskStatus.StatusErrorUnexpectedTokenValidationServiceResponse);
            }

        } catch (IOException ioe) {
            throw new DeliveryServicesException(ioe);
        } finally {
            // Runs after a return or a throw alike, so the response entity is always released.
            if (response != null) {
                response.consume();
            }
        }
    }

    /**
     * Keeps the protocol, host and port of the server address and replaces its path with
     * TVS_SUFFIX, dropping any query. If the address gives no port, getPort returns -1 and the new
     * URL keeps it, so the protocol's default port applies.
     */
    private static URL getTokenValidationServiceAddress(String addr)
            throws DeliveryServicesException {
        try {
            URL serverAddress = new URL(addr);
            return new URL(serverAddress.getProtocol(), serverAddress.getHost(),
                    serverAddress.getPort(), TVS_SUFFIX);
        } catch (MalformedURLException exp) {
            throw new DeliveryServicesException(exp);
        }
    }

}
