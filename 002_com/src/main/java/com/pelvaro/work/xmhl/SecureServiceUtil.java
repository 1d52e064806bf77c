/*
 * Drives app installation and sign-in through a secure gateway, either by launching an activity or
 * by a chain of HTTPS requests. getAuthStoreUrl POSTs to the gateway and builds a store URL from
 * the JSON it returns. getCSRFValue GETs that URL without following redirects and takes a
 * CsrfToken from a Set-Cookie header. getAppInstallUrl builds an install URL with the app id
 * encoded into its path. getAppInstallUri POSTs a link URL, sending the token as both header and
 * cookie, and returns the "url" field of the reply. Every request uses the static keyManager, and
 * failures are written to the static secureRpcResult code.
 */
package com.pelvaro.work.xmhl;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.pelvaro.work.activities.AppManagementWorkerActivity;
import com.pelvaro.work.activities.SignInActivity;
import com.pelvaro.work.activities.params.SignInActivityParams;
import com.pelvaro.work.analytics.AnalyticsHelper;
import com.pelvaro.work.certificatehandling.AcceptUserSelectedCertsFtuTrustManager;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Site;
import com.pelvaro.work.database.helpers.SiteHelper;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.networkservices.mdm.MDMNetworkServiceClient;
import com.tellelin.Util;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509KeyManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static, so every caller shares one key manager and one result code. Each request
 * helper records its failure in secureRpcResult; installApp resets it and returns it on success.
 */
@Deprecated
public class SecureServiceUtil
{
    private static final String TAG = SecureServiceUtil.class.getSimpleName();
    private static final Logger logger = Logger.getLogger(SecureServiceUtil.class.getSimpleName());
    /**
     * Client-side key manager placed on each HttpRequestParameters built here, so all requests
     * present the same client credentials.
     */
    private static X509KeyManager keyManager;

    private static SSLContext sslctx = null;
    private static SSLSocketFactory sslsf = null;

    /*
     * Result of the RPC calls made to the services on the secure hub:
     * 0: success, -1: generic error, -2: forbidden (403), -3: unknown host
     */
    private static int secureRpcResult = 0;

    public SecureServiceUtil()
    {
    }

    /*
     * Launches the app management activity to install the app at the given url, using the store of
     * the first account.
     */
    public static int installApp(final Context context, final String appUrl, final String csrfToken)
    {
        secureRpcResult = 0;
        try
        {
            // The analytics event is sent before the intent is built, so it is counted even when
            // the launch fails.
            AnalyticsHelper.sendCustomEvent("Workspace", "InstallApp");

            Intent intent = new Intent();
            intent.setClass(context, AppManagementWorkerActivity.class);
            intent.setAction("AppInstall");
            intent.setData(Uri.parse(appUrl));
            // Reads the account with id 1, takes its service record id as the "store" extra, and
            // closes the helper before starting the activity, so the database stays closed while
            // the activity starts.
            AndroidDatabaseHelper dbHelper = AndroidDatabaseHelper.getHelper(context);
            Site account = SiteHelper.getAccount(dbHelper, 1);
            dbHelper.close();
            intent.putExtra("store", account.m_serviceRecordId);
            intent.putExtra("appURL", appUrl);
            // The caller's Context is not assumed to be an Activity, and Android needs
            // FLAG_ACTIVITY_NEW_TASK to start an activity from a non-Activity context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            // ActivityNotFoundException is a RuntimeException, so it must be caught first. Every
            // failure here returns -1 directly and leaves secureRpcResult unchanged.
            Logger.e(TAG, "installApp:" + e, e);
            return -1;
        }
        catch (RuntimeException e)
        {
            Logger.e(TAG, "installApp:" + e, e);
            return -1;
        }
        catch (Exception e)
        {
            Logger.e(TAG, "installApp:" + e, e);
            return -1;
        }

        Logger.i(TAG, "App install request successful");
        // On success this returns the code stored since the reset above, so a failure that an
        // earlier request recorded is not reported here.
        return secureRpcResult;
    }

    /**
     * Returns 0 once the sign-in activity has been started and -1 on any caught failure. Unlike
     * the request helpers, it never reads or writes secureRpcResult.
     */
    public static int signInToSecureHub(final Context context)
    {
        Logger.d(TAG, "signInToSecureHub");

        AnalyticsHelper.sendCustomEvent("Workspace", "RequestSignIn");

        try
        {
            Util.mustBeBackground();

            // A DeliveryServicesException thrown here is caught below with its own log message and
            // gives -1.
            int profileId = WorkUtils.getModifiedProfileId(-1);

            // The sign-in screen runs in online-only mode for the modified profile id, and the
            // caller's package name is passed on in the params.
            SignInActivityParams activityParams = new SignInActivityParams(profileId, true, SignInActivity.SignInMode.ONLINE_ONLY);
            activityParams.m_appPackage = context.getPackageName();
            Intent intent = SignInActivity.getLaunchIntent(context, activityParams);
            // Indicate this sign in was requested in order to install an application
            intent.putExtra("signInForAppInstall", true);
            // The context is the secure service, not an Activity, so the screen needs a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return 0;
        }
        catch (ActivityNotFoundException e)
        {
            Logger.e(TAG, "signInToSecureHub:" + e, e);
            return -1;
        }
        catch (DeliveryServicesException e)
        {
            Logger.e(TAG, "Exception trying to retrieve profile ID.", e);
            return -1;
        }
        catch (RuntimeException e)
        {
            Logger.e(TAG, "signInToSecureHub: " + e, e);
            return -1;
        }
    }

    /**
     * Method to get the AuthStore path from a POST request to the gateway url.
     *
     * @param params An object containing all the params necessary to create the request
     * @return The AuthStore URL, or Null if there was an error
     */
    static String getAuthStoreUrl(AuthStoreUrlParams params, MDMNetworkServiceClient networkServiceClient)
    {
        String storeUrl;
        HttpResponse response = null;
        try
        {
            // Only the hosts of the gateway and store URLs are used. A malformed URL throws
            // URISyntaxException, which the generic catch turns into -1 and null.
            URI gatewayUri = new URI(params.gatewayUrl);
            String gatewayHost = gatewayUri.getHost();

            URI storeUri = new URI(params.storeUrl);
            String storeHost = storeUri.getHost();

            // The store is reached through the gateway: the POST URL is the full gateway URL, then
            // a constant, the store host and a second constant.
            String postUrl = params.gatewayUrl + SecureServiceUtilConstants.CVPN_HTTPS + storeHost + SecureServiceUtilConstants.STOREWEB_TIFFANY_STORE_LAUNCH1;
            URL url = new URL(postUrl);

            HttpRequestParameters httpRequestParameters = new HttpRequestParameters();
            // The trust manager is one shared instance, so all three requests apply the same
            // certificate acceptance rules.
            httpRequestParameters.setKeyManager(keyManager);
            httpRequestParameters.setTrustManager(AcceptUserSelectedCertsFtuTrustManager.getInstance());
            httpRequestParameters.setTimeout(15000);
            httpRequestParameters.setUserAgent(SecureServiceUtilConstants.AUTH_STORE_USER_AGENT);

            httpRequestParameters.addHeader("Accept", SecureServiceUtilConstants.APPLICATION_JSON);
            httpRequestParameters.addHeader("X-Citrix-Device-ID", params.deviceIdHeader);
            httpRequestParameters.addHeader("Accept-Language", SecureServiceUtilConstants.EN_US_EN);
            httpRequestParameters.addHeader("Authorization", params.authTokenHeader);
            httpRequestParameters.addHeader("X-Citrix-Gateway", gatewayHost);
            // The Host header names the gateway host with port 8081, whatever port the gateway URL
            // itself carries.
            httpRequestParameters.addHeader("Host", gatewayHost + ":8081");
            httpRequestParameters.addHeader("Connection", "Keep-Alive");
            // The caller's session cookie is sent with an extra NSC_FSSO=1 pair appended to it.
            httpRequestParameters.addHeader("Cookie", params.sessionCookieHdr + "; NSC_FSSO=1");
            httpRequestParameters.addHeader("Cookie2", "$Version=1");
            httpRequestParameters.addHeader("Accept-Encoding", "gzip");

            networkServiceClient.setHttpRequestParams(httpRequestParameters);
            // response is assigned before any status check, so the finally block can consume its
            // entity on every exit path after the POST.
            response = networkServiceClient.post(url.toString());

            int statusCode = response.getStatusLine().getStatusCode();

            // Status handling: 200 parses the body, 403 records -2, and any other code records -1.
            // All non-200 paths return null.
            if (statusCode == 200)
            {
                String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");

                JSONObject jsonobj = new JSONObject(responseString);
                String gatewayRedirectUrl = jsonobj.getString("url");
                int locAuthStoreUrl = gatewayRedirectUrl.indexOf("StoreWeb");
                gatewayRedirectUrl = gatewayRedirectUrl.substring(locAuthStoreUrl);

                String authStoreUrl = params.gatewayUrl + SecureServiceUtilConstants.CVPN_HTTPS + storeHost + ":8443/";
                storeUrl = authStoreUrl + gatewayRedirectUrl;
            }
            else if (statusCode == 403)
            {
                Logger.e(TAG, "Received 403 for POST request");
                secureRpcResult = -2;
                return null;
            }
            else
            {
                Logger.e(TAG, "POST request failed");
                secureRpcResult = -1;
                return null;
            }
        }
        catch (UnknownHostException uhe)
        {
            // UnknownHostException and SSLHandshakeException are IOExceptions and must come before
            // the generic catch. Only the unknown-host case gets its own code, -3.
            Logger.e(TAG, "UnknownHostException: " + uhe, uhe);
            secureRpcResult = -3;
            return null;
        }
        catch (SSLHandshakeException ssle)
        {
            Logger.e(TAG, "SSLHandshakeException: " + ssle, ssle);
            secureRpcResult = -1;
            return null;
        }
        catch (JSONException je)
        {
            Logger.e(TAG, "JSONException: " + je, je);
            secureRpcResult = -1;
            return null;
        }
        catch (Exception e)
        {
            Logger.e(TAG, "Exception: " + e, e);
            secureRpcResult = -1;
            return null;
        }
        finally
        {
            // This runs after the early returns too, so the response entity is consumed whether
            // the call succeeds or fails.
            if (response != null)
            {
                try
                {
                    HttpEntity entity = response.getEntity();
                    entity.consumeContent();
                }
                catch (IOException e)
                {
                    logger.e("IOException consuming content", e);
                }
            }
        }

        // Reached only on the 200 path; every other path has already returned null.
        return storeUrl;
    }

    /**
     * Method to get the CSRF Value from a GET request to the AuthStoreUrl
     *
     * @param csrfValueParams An object containing all the params necessary to make this request
     * @return the csrf Value, or null if there was an error
     */
    private static String getCSRFValue(CsrfValueParams csrfValueParams, MDMNetworkServiceClient networkServiceClient)
    {
        // Stays null unless a 302 carries a Set-Cookie header containing CsrfToken=, so a missing
        // token and a failure both give null.
        String csrfValue = null;
        HttpResponse response = null;
        try
        {
            URI gatewayUri = new URI(csrfValueParams.gatewayUrl);
            String gatewayHost = gatewayUri.getHost();

            URL url = new URL(csrfValueParams.authStoreUrl);

            HttpRequestParameters httpRequestParameters = new HttpRequestParameters();
            httpRequestParameters.setKeyManager(keyManager);
            httpRequestParameters.setTrustManager(AcceptUserSelectedCertsFtuTrustManager.getInstance());
            httpRequestParameters.setTimeout(15000);
            httpRequestParameters.setUserAgent(SecureServiceUtilConstants.CSRF_UNIQUE_ID_REQUEST_USER_AGENT);
            httpRequestParameters.setAcceptType(SecureServiceUtilConstants.CSRF_UNIQUE_ID_ACCEPT_PROPERTY);

            httpRequestParameters.addHeader("Host", gatewayHost + ":8081");
            httpRequestParameters.addHeader("Connection", "keep-alive");
            httpRequestParameters.addHeader("Upgrade-Insecure-Requests", "1");
            httpRequestParameters.addHeader("User-Agent", SecureServiceUtilConstants.CSRF_UNIQUE_ID_REQUEST_USER_AGENT);
            httpRequestParameters.addHeader("Cookie", csrfValueParams.sessionCookieHeader);
            httpRequestParameters.addHeader("Accept", SecureServiceUtilConstants.CSRF_UNIQUE_ID_ACCEPT_PROPERTY);
            httpRequestParameters.addHeader("Accept-Encoding", SecureServiceUtilConstants.GZIP_DEFLATE);
            httpRequestParameters.addHeader("Accept-Language", "en-US");
            httpRequestParameters.addHeader("X-Requested-With", SecureServiceUtilConstants.SECURE_HUB_PACKAGENAME);
            httpRequestParameters.addHeader("Content-Length", "0");
            // Redirects are turned off because the token is read from the 302 response itself;
            // following the redirect would replace that response.
            httpRequestParameters.setRedirection(false);

            networkServiceClient.setHttpRequestParams(httpRequestParameters);
            response = networkServiceClient.get(url.toString());

            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == 302)
            {
                Header[] headers = response.getHeaders("Set-Cookie");
                if ((headers != null) && (headers.length > 0))
                {
                    // The first Set-Cookie header holding the token is used. The 10 skipped
                    // characters are the length of "CsrfToken=".
                    for (Header header : headers)
                    {
                        String headerValue = header.getValue();
                        int locCSRFUniqueIdPrefix = headerValue.indexOf("CsrfToken=");
                        if (locCSRFUniqueIdPrefix >= 0)
                        {
                            // The end index is the first semicolon anywhere in the header value.
                            // For "CsrfToken=ab12; Path=/" the start is 0 + 10 and the end is 14,
                            // giving "ab12". A value with no semicolon throws
                            // StringIndexOutOfBoundsException, and the generic catch then records
                            // -1.
                            csrfValue = headerValue.substring(locCSRFUniqueIdPrefix + 10, headerValue.indexOf(";"));
                            break;
                        }
                    }
                }
            }
            else
            {
                // On a non-302 status only the code is logged; secureRpcResult keeps its earlier
                // value and null is returned.
                Logger.e(TAG, "GET request failed, code = " + statusCode);
            }
        }
        catch (NoSuchAlgorithmException e)
        {
            // Each of the three catches records -1 and falls through to return csrfValue, which is
            // still null because the exceptions are thrown before the assignment.
            Logger.e(TAG, "SSLHandshakeException: " + e, e);
            secureRpcResult = -1;
        }
        catch (KeyStoreException e)
        {
            Logger.e(TAG, "SSLHandshakeException: " + e, e);
            secureRpcResult = -1;
        }
        catch (Exception e)
        {
            Logger.e(TAG, "Exception: " + e, e);
            secureRpcResult = -1;

        }
        finally
        {
            if (response != null)
            {
                try
                {
                    HttpEntity entity = response.getEntity();
                    // The entity is checked for null here before it is consumed.
                    if (entity != null)
                    {
                        entity.consumeContent();
                    }
                }
                catch (IOException e)
                {
                    logger.e("IOException consuming content", e);
                }
            }
        }

        return csrfValue;
    }

    /**
     * Method to generate the app install URL to retrieve a URL to install the specified application.
     *
     * @param gatewayUrl The https gateway url
     * @param storeUrl   The https store url
     * @param appId      The application id of the application wanting to be installed
     * @return The constructed app install URL that will be passed into getAppInstallUri.
     */
    private static String getAppInstallUrl(String gatewayUrl, String storeUrl, String appId)
    {
        // Stays null when the store URL cannot be parsed or encoding fails; the exception is only
        // logged.
        String appInstallUrl = null;

        try
        {
            URI storeUri = new URI(storeUrl);
            String storeHost = storeUri.getHost();
            // URLEncoder encodes a space as "+", but the id goes into a URL path, so "+" is
            // replaced: "My App" becomes "My+App" and then "My%20App". A literal "+" in the id has
            // already become "%2B", so the replace does not touch it.
            String encodedAppId = URLEncoder.encode(appId, "UTF-8").replace("+", "%20");
            // Same layout as the auth-store POST URL: gatewayUrl + CVPN_HTTPS + store host, then
            // the install path constant and the encoded id.
            appInstallUrl = gatewayUrl + SecureServiceUtilConstants.CVPN_HTTPS + storeHost + SecureServiceUtilConstants.GET_APP_INSTALL_URL_MOBILE_INSTALL + encodedAppId;
        }
        catch (Exception e)
        {
            Logger.e(TAG, "getAppInstallUrl, e: " + e, e);
        }

        return appInstallUrl;
    }

    /**
     * Method to get the App Install Uri required to install an application. This will contain the
     * mobileapplink required for installation.
     *
     * @param appInstallUriParams An object that holds all the params required to create the request
     * @return The MobileAppLinkUrl required for app installation, or null if there was an error
     */
    static String getAppInstallUri(AppInstallUriParams appInstallUriParams, MDMNetworkServiceClient networkServiceClient)
    {
        String uri = null;
        HttpResponse response = null;
        try
        {
            URI gatewayUri = new URI(appInstallUriParams.gatewayUrl);
            String gatewayHost = gatewayUri.getHost();

            URI storeUri = new URI(appInstallUriParams.storeUrl);
            String storeHost = storeUri.getHost();
            URL url = new URL(appInstallUriParams.appInstallUrl);

            final List<NameValuePair> formParams = new ArrayList<NameValuePair>();
            formParams.add(new BasicNameValuePair("linkurl", appInstallUriParams.mobileAppLinkUrl));
            // The body is built by string concatenation, with mobileAppLinkUrl form encoded.
            StringEntity entity = new StringEntity("linkurl=" + URLEncoder.encode(appInstallUriParams.mobileAppLinkUrl, "UTF-8"));
            // The body is placed on the shared client before the request parameters are set and
            // the POST is sent.
            networkServiceClient.setEntity(entity);

            HttpRequestParameters httpRequestParameters = new HttpRequestParameters();
            httpRequestParameters.setKeyManager(keyManager);
            httpRequestParameters.setTrustManager(AcceptUserSelectedCertsFtuTrustManager.getInstance());
            httpRequestParameters.setTimeout(15000);
            httpRequestParameters.setUserAgent(SecureServiceUtilConstants.GET_APP_INSTALL_URI_USER_AGENT);
            // The content type is set both as a request property and as an explicit Content-Type
            // header, using the same constant.
            httpRequestParameters.setContentType(SecureServiceUtilConstants.GET_APP_INSTALL_URI_CONTENT_TYPE);

            httpRequestParameters.addHeader("Host", gatewayHost + ":8081");
            httpRequestParameters.addHeader("Connection", "Keep-Alive");
            httpRequestParameters.addHeader("Origin", appInstallUriParams.gatewayUrl);
            httpRequestParameters.addHeader("X-Citrix-IsUsingHTTPS", "Yes");
            httpRequestParameters.addHeader("Content-Type", SecureServiceUtilConstants.GET_APP_INSTALL_URI_CONTENT_TYPE);
            httpRequestParameters.addHeader("Accept", SecureServiceUtilConstants.GET_APP_INSTALL_URI_ACCEPT_1);
            httpRequestParameters.addHeader("X-Citrix-Gateway", gatewayHost);
            // The same csrfValue goes in the Csrf-Token header and, below, in a CsrfToken cookie
            // appended to the session cookie, so the token from getCSRFValue must be passed in
            // with the session cookie it came with.
            httpRequestParameters.addHeader("Csrf-Token", appInstallUriParams.csrfValue);
            httpRequestParameters.addHeader("X-Requested-With", SecureServiceUtilConstants.XML_HTTP_REQUEST);
            // The Referer points at a store page reached through the gateway: gateway URL,
            // CVPN_HTTPS, store host, then a constant path.
            httpRequestParameters.addHeader("Referer", appInstallUriParams.gatewayUrl + SecureServiceUtilConstants.CVPN_HTTPS + storeHost + SecureServiceUtilConstants.GET_APP_INSTALL_URI_REFERER_SRC_TYPE);
            httpRequestParameters.addHeader("Accept-Encoding", SecureServiceUtilConstants.GZIP_DEFLATE);
            httpRequestParameters.addHeader("Accept-Language", "en-US");
            httpRequestParameters.addHeader("Cookie", appInstallUriParams.sessionCookieHeader + "; CsrfToken=" + appInstallUriParams.csrfValue);
            httpRequestParameters.addHeader("Accept", SecureServiceUtilConstants.GET_APP_INSTALL_URI_ACCEPT_2);
            httpRequestParameters.addHeader("Accept-Encoding", SecureServiceUtilConstants.GZIP_DEFLATE);
            httpRequestParameters.addHeader("X-Requested-With", SecureServiceUtilConstants.SECURE_HUB_PACKAGENAME);

            networkServiceClient.setHttpRequestParams(httpRequestParameters);
            response = networkServiceClient.post(url.toString());

            int statusCode = response.getStatusLine().getStatusCode();

            // Only a 200 reply is parsed, and its "url" field is returned. Any other status is
            // logged, returns null, and leaves secureRpcResult unchanged.
            if (statusCode == 200)
            {
                String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
                JSONObject jsonobj = new JSONObject(responseString);
                uri = jsonobj.getString("url");
            }
            else
            {
                Logger.e(TAG, "POST request failed, code = " + statusCode);
            }
        }
        catch (UnknownHostException uhe)
        {
            // A missing host records -3; a bad JSON body or any other exception records -1. Each
            // returns null.
            Logger.e(TAG, "UnknownHostException: " + uhe, uhe);
            secureRpcResult = -3;
            return null;
        }
        catch (JSONException je)
        {
            Logger.e(TAG, "JSONException: " + je, je);
            secureRpcResult = -1;
            return null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Logger.e(TAG, "Exception: " + e, e);
            secureRpcResult = -1;
            return null;
        }
        finally
        {
            // Consumes the response entity on every exit after the POST, the early returns
            // included.
            if (response != null)
            {
                try
                {
                    HttpEntity entity = response.getEntity();
                    entity.consumeContent();
                }
                catch (IOException e)
                {
                    logger.e("IOException consuming content", e);
                }
            }
        }

        // Holds the JSON "url" on a 200 reply, and null when the status was not 200.
        return uri;
    }

}
