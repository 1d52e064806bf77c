package com.pelvaro.work.deliveryservices.branding;

import com.pelvaro.work.authcontroller.ISFAuthHandler;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.DeliveryServiceClient;
import com.pelvaro.work.deliveryservices.utilities.DSHttpResponse;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.CtxIoUtils;
import com.pelvaro.work.util.DeviceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Worx Home Branding(Workspace control) Service Client
 */
public class BrandingServicesClient extends DeliveryServiceClient
{
    private static final Logger m_logger = Logger.getLogger(BrandingServicesClient.class);

    private static final String FETCH_CATALOGUE = "/Citrix/StoreWeb/Tiffany/branding/list";
    private static final String FETCH_RESOURCE = "/Citrix/StoreWeb/Tiffany/";

    private static final String JSON_ARRAY_NAME = "results";
    private static final String JSON_RESOURCE_NAME_IDENTIFIER = "name";
    private static final String JSON_RESOURCE_PATH_IDENTIFIER = "location";

    private static final String CATALOGUE_PHONE = "iPhone";
    private static final String CATALOGUE_TABLET = "iPad";

    public BrandingServicesClient(final String serverAddr, final ISFAuthHandler authController,
            final HttpRequestParameters reqParams)
    {
        super(serverAddr, authController, reqParams);
    }

    /**
     * Fetches the list of resource ascociated with Worx home branding service.
     * This will be used as input to fetch the branded resource from server
     * 
     * @param clientExecutionContext {@link DSClientExecutionContext} context in which the HTTP client service is executed.
     * @return <code>Map</code> of resource name and relative url
     * @throws DeliveryServicesException
     */
    public Map<String, String> getBrandingCatalogue(final DSClientExecutionContext clientExecutionContext)
        throws DeliveryServicesException
    {
        final Map<String, String> resourceList = new HashMap<String, String>();
        String catalog;
        DSHttpResponse httpResponse = null;

        try {
            // Append the device type for which resource request is intended for
            if (DeviceUtils.isTablet()) {
                catalog = String.format("%s/%s", FETCH_CATALOGUE, CATALOGUE_TABLET);
            } else {
                catalog = String.format("%s/%s", FETCH_CATALOGUE, CATALOGUE_PHONE);
            }
            URL requestURL = getBrandingUrl(m_serverAddress, catalog);
            HttpRequestParameters httpParams = null;
            // The request parameters start from the client's defaults when present, otherwise
            // blank. The accept type is then set on this object only.
            if (m_httpRequestParameters != null) {
                httpParams = new HttpRequestParameters(m_httpRequestParameters);
            } else {
                httpParams = new HttpRequestParameters();
            }

            httpParams.setAcceptType("application/json");

            // Get the resource list from server
            httpResponse = get(clientExecutionContext, requestURL, httpParams);
            // A failed request is raised with its own response details. A success other than 200
            // gets the unexpected-resources status below instead.
            if (!httpResponse.isSuccess()) {
                throw new DeliveryServicesException(httpResponse);
            }
            int httpStatus = httpResponse.getStatusCode();
            if (httpStatus != 200) {
                // unexpected response
                m_logger.e("Received unexpected HTTP " + httpStatus + " response");
                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedResourcesResponse);
            }

            m_logger.d("Received 200 response");

            // Extract response as Json Object
            InputStream inputStream = httpResponse.getContent();
            String jsonStr = CtxIoUtils.toString(inputStream);
            inputStream.close();
            JSONObject json = new JSONObject(new JSONTokener(jsonStr));

            JSONArray configArray = json.getJSONArray(JSON_ARRAY_NAME);
            int count = configArray.length();
            for (int i = 0; i < count; i++) {
                JSONObject configObject = configArray.getJSONObject(i);
                // A repeated name overwrites the earlier entry, so the last one in the array wins.
                // A missing "results", name or location raises JSONException, which is rethrown as
                // DeliveryServicesException. An empty array yields an empty map.
                resourceList.put(configObject.getString(JSON_RESOURCE_NAME_IDENTIFIER),
                        configObject.getString(JSON_RESOURCE_PATH_IDENTIFIER));
            }

            inputStream.close();

        } catch (DeliveryServicesException e) {
            throw e;
        } catch (JSONException e) {
            throw new DeliveryServicesException(e);
        } catch (IOException e) {
            throw new DeliveryServicesException(e);
        } finally {
            if (httpResponse != null) {
                httpResponse.consume();
            }
        }

        return resourceList;
    }

    /**
     * Gets the requested resource from server.
     * Returns null if failed to get resource without throwing exception
     * 
     * @param clientExecutionContext {@link DSClientExecutionContext} context in which the HTTP client service is executed.
     * @param relativeUrl
     * @param httpExpectedType expected prefix of the response content type
     * @return Resource blob
     * @throws DeliveryServicesException
     */

    public byte[] getBrandingResources(final DSClientExecutionContext clientExecutionContext, final String relativeUrl,
            final String httpExpectedType)
        throws DeliveryServicesException
    {
        // This stays null unless the status is 200, the type matches and the body was read.
        byte[] resourceBlob = null;

        // The catalogue "location" value is appended after the trailing slash exactly as received.
        // For example, "img/logo.png" gives "/Citrix/StoreWeb/Tiffany/img/logo.png".
        String resourceURL = FETCH_RESOURCE + relativeUrl;
        URL requestURL;
        DSHttpResponse httpResponse = null;
        try {
            requestURL = getBrandingUrl(m_serverAddress, resourceURL);
            HttpRequestParameters httpParams = null;
            if (m_httpRequestParameters != null) {
                httpParams = new HttpRequestParameters(m_httpRequestParameters);
            } else {
                httpParams = new HttpRequestParameters();
            }

            // All branding resource will be image type. So setting HTTP accept type to image/png.
            httpParams.setAcceptType("image/png");
            httpResponse = get(clientExecutionContext, requestURL, httpParams);

            if (!httpResponse.isSuccess()) {
                throw new DeliveryServicesException(httpResponse);
            }

            int iStatus = httpResponse.getStatusCode();
            if (iStatus != 200) {
                m_logger.e("Received unexpected HTTP " + iStatus);
                // Return null without throwing an error since failure of one resources should not
                // block branding process
                return resourceBlob;
            }
            String contentType = null;
            final Header retType = httpResponse.getFirstHeader("Content-Type");

            if (null != retType) {
                contentType = retType.getValue();
            }

            // Unlike a non-200 status, a missing or mismatched Content-Type throws. This is a
            // prefix match, so "image/" accepts both "image/png" and "image/jpeg".
            if (null == contentType || !contentType.startsWith(httpExpectedType)) {
                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedResourcesResponse);
            }

            InputStream inputStream = httpResponse.getContent();
            resourceBlob = CtxIoUtils.toByteArray(inputStream);
            inputStream.close();
        } catch (MalformedURLException e) {
            throw new DeliveryServicesException(e);
        } catch (IOException e) {
            throw new DeliveryServicesException(e);
        } finally {
            // This runs on every exit, including the early null return and thrown exceptions, so
            // the response is always released.
            if (httpResponse != null) {
                httpResponse.consume();
            }
        }

        return resourceBlob;
    }

    /**
     * Gets the fully qualified URL for the file to download.
     * 
     * <p>
     * This method uses the scheme, host, and port from the given serverAddress together with the
     * given relative URL.
     * </p>
     * 
     * @param serverAddress
     * @param relativeUrl
     * @return
     */
    private static URL getBrandingUrl(final String serverAddress, final String relativeUrl)
        throws MalformedURLException
    {
        final URL url = new URL(serverAddress);
        return new URL(url.getProtocol(), url.getHost(), url.getPort(), relativeUrl);

    }

}
