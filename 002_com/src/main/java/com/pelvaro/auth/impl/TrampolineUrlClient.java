/*
 * Produces a URL for reaching a resource. If the store's route is direct, the original URL comes
 * back unchanged. Otherwise the gateway's ticketing service is sent a POST carrying the Base64
 * form of the canonical URL, and the URL in its plain-text reply is returned.
 * generateTrampolineUrl drives this: it resolves a route, builds the request with
 * createTicketRequestUrl, executes it and reads the body through getResponseEntityAsString. The
 * three fields are set only by the constructor and are read afterwards.
 */
package com.pelvaro.auth.impl;

import android.text.TextUtils;
import android.util.Base64;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.Route;
import com.pelvaro.auth.StoreConfiguration;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.FormatException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;

public class TrampolineUrlClient
{
    private final InternalRequestParams m_params;
    private final AMUrl                 m_url;
    /**
     * Decides whether the ticket request carries the securebrowse=Y& query parameter ahead of the
     * url parameter.
     */
    private final boolean               m_bSecureBrowseEnabled;

    private static final String PLAINTEXT_CONTENT_TYPE = "text/plain";
    /**
     * A successful body must begin with this two-character prefix, and the URL follows directly
     * after it.
     */
    private static final String PREFIX_Y = "Y:";
    private static final String URL_SUFFIX = "url=";
    private static final String SECURE_BROWSE_SUFFIX = "securebrowse=Y&";
    private static final String AG_TICKETING_SERVICE_SUFFIX = "/AGServices/ticketing?";

    public TrampolineUrlClient(final InternalRequestParams params, final AMUrl url, boolean bIsSecureBrowseEnabled)
    {
        m_params = params;
        m_url = url;
        m_bSecureBrowseEnabled = bIsSecureBrowseEnabled;
    }

    /**
     * Returns m_url unchanged for a direct route, otherwise the ticket URL. Throws noConnectivity
     * when no route exists even after one location update. Throws protocolError for any status
     * other than 200 or for an unexpected body. Wraps an IOException as systemError.
     */
    public AMUrl generateTrampolineUrl() throws AuthManException
    {
        Utils.msg("TrampolineUrlClient.getOnetimeUrl starts");

        // Declared outside the try so the finally block can consume it; it is still null if
        // anything fails before execute returns.
        HttpResponse httpResponse = null;
        try
        {
            StoreConfiguration store = m_params.getStore();
            Route route = m_params.getConnectivitySupport().getRouteForResource(store);
            if(route == null)
            {
                Utils.msg("TrampolineUrlClient.getOnetimeUrl Route was null. Trying to update network view.");

                // The location is refreshed only after the first lookup fails, and the second
                // lookup is the last attempt before giving up.
                m_params.getConnectivitySupport()
                        .updateLocationForStore(store, m_params.getOperationCanceller());
                route = m_params.getConnectivitySupport().getRouteForResource(store);
                if(route == null)
                {
                    Utils.msg("TrampolineUrlClient.getOnetimeUrl Route was not available.");
                    throw AuthManException.noConnectivity("Connectivity Support gave no route - no network interface?");
                }
            }

            if(route.getConnectivity() == Route.Connectivity.DIRECT)
            {
                Utils.msg("TrampolineUrlClient.getOnetimeUrl Direct route available so returning direct URL.");
                return m_url;
            }

            Gateway gateway = route.getGateway();
            // A separate params object carries this gateway's info into the ticketing request's
            // caller params.
            InternalRequestParams paramsForTicketing = new InternalRequestParams(m_params.getDependencies(),
                                                                                 m_params.getCallerParams(), m_params.getContext());
            paramsForTicketing.getCallerParams().setGatewayForOnGatewayResourceRequest(gateway.getGatewayInfo());

            AMUrl gatewayTicketingServiceUrl = createTicketRequestUrl(gateway);
            HttpPost httpRequest = new HttpPost(gatewayTicketingServiceUrl.toURI());
            AuthManRequestImpl authManRequestImpl = new AuthManRequestImpl(httpRequest, paramsForTicketing);

            httpResponse = authManRequestImpl.execute();
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            Utils.msg("TrampolineUrlClient.getOnetimeUrl AG status code from response is " + statusCode);

            switch(statusCode)
            {
                // A 302 redirect is not followed; it is reported as a protocol error like any
                // other unexpected status.
                case HttpStatus.SC_MOVED_TEMPORARILY:
                    Utils.msg("TrampolineUrlClient.getOnetimeUrl. Received unexpected " + HttpStatus.SC_MOVED_TEMPORARILY + " response");
                    throw AuthManException.protocolError("TrampolineUrlClient.getOnetimeUrl. Received unexpected " + HttpStatus.SC_MOVED_TEMPORARILY + " response");
                case HttpStatus.SC_OK:

                    // The content type is checked before the body is read, so a 200 with a
                    // different type fails without reading the entity.
                    if(!AuthHttpUtils.responseContainsContentType(httpResponse, PLAINTEXT_CONTENT_TYPE))
                    {
                        Utils.msg("TrampolineUrlClient.getOnetimeUrl " + HttpStatus.SC_OK + " Response received from AG but not the expected content type.");
                        throw AuthManException.protocolError("TrampolineUrlClient.getOnetimeUrl. " + HttpStatus.SC_OK + " Response received from AG but not the expected content type.");
                    }

                    String httpResponseString = getResponseEntityAsString(httpResponse);

                    //The expected response is Y:<encoded url>
                    if (TextUtils.isEmpty(httpResponseString) || ! httpResponseString.startsWith(PREFIX_Y))
                    {
                        Utils.msg("TrampolineUrlClient.getOnetimeUrl failed to read response entity as string.");
                        throw AuthManException.protocolError("TrampolineUrlClient.getOnetimeUrl. There was a problem reading the SC_OK server response");
                    }

                    //Return the AMUrl
                    String url = httpResponseString.substring(2);
                    Utils.msg("TrampolineUrlClient.getOnetimeUrl Returning new ticket URL: '%s'", url);
                    // The text after the two-character prefix goes to AMUrl as it stands, with no
                    // decoding here. For example, "Y:abc" yields "abc".
                    return new AMUrl(url);
                default:
                    Utils.msg("TrampolineUrlClient.getOnetimeUrl : Unexpected response from AG ticketing service: " + statusCode);
                    throw AuthManException.protocolError("TrampolineUrlClient.getOnetimeUrl. Server returned " + statusCode);
            }
        }
        catch (IOException e)
        {
            throw AuthManException.systemError(e, "TrampolineUrlClient.getOnetimeUrl failed. See exception cause.");
        }
        finally
        {
            // This runs on every exit path, including the direct-route return and every exception
            // thrown above.
            AuthHttpUtils.consumeResponse(httpResponse);
            Utils.msg("TrampolineUrlClient.getOnetimeUrl finished");
        }
    }

    /**
     * Helper method to get response entity as a <code>String</code> object.
     * @return response as string or null
     * @throws IOException
     */
    private String getResponseEntityAsString(HttpResponse response) throws IOException
    {
        // Returns null when the response or its entity is missing; otherwise it reads the whole
        // content stream into memory and decodes it as UTF-8.
        String httpResponseString = null;
        if (response == null)
        {
            return null;
        }

        HttpEntity responseEntity = response.getEntity();
        if(responseEntity == null)
        {
            return null;
        }

        byte[] byteEntityContent = IOUtils.toByteArray(responseEntity.getContent());
        httpResponseString = new String(byteEntityContent,  "UTF-8");

        return httpResponseString;
    }

    private AMUrl createTicketRequestUrl(Gateway gateway)
            throws FormatException, MalformedURLException, UnsupportedEncodingException
    {
        // Only the protocol, host and port of the gateway's id URL are kept; its path and query
        // are replaced below.
        URL gatewayBaseUrl = gateway.getIdUrl().toURL();
        // NO_WRAP keeps the Base64 output on a single line, so no line breaks end up inside the
        // query string.
        String encodedUrlStr = Base64.encodeToString(m_url.getCanonicalURL().getBytes("UTF-8"),
                                                     Base64.NO_WRAP);
        URL ticketRequestUrl = null;

        // With secure browse, the file part becomes "/AGServices/ticketing?securebrowse=Y&url="
        // followed by the encoded URL. Without it, the file part is "/AGServices/ticketing?url="
        // followed by the encoded URL.
        if(m_bSecureBrowseEnabled)
        {
            // getPort returns -1 when the id URL names no port, and passing -1 here leaves the new
            // URL on the protocol's default port.
            ticketRequestUrl = new URL(gatewayBaseUrl.getProtocol(),
                                       gatewayBaseUrl.getHost(),
                                       gatewayBaseUrl.getPort(),
                                       AG_TICKETING_SERVICE_SUFFIX + SECURE_BROWSE_SUFFIX + URL_SUFFIX + encodedUrlStr);
        }
        else
        {
            ticketRequestUrl = new URL(gatewayBaseUrl.getProtocol(),
                                       gatewayBaseUrl.getHost(),
                                       gatewayBaseUrl.getPort(),
                                       AG_TICKETING_SERVICE_SUFFIX + URL_SUFFIX + encodedUrlStr);
        }

        return (new AMUrl(ticketRequestUrl));
    }

}
