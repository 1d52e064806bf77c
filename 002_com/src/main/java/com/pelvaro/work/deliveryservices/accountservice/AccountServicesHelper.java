/*
 * Detects which kind of account service answers at an address and works out the address to use for
 * it. The upn entry point finds a server address through a DNS SRV lookup and passes it to the URL
 * entry point. That entry point builds one set of HTTP request parameters (key manager, trust
 * manager, timeout, user agent, auth domain) and hands it to getServerType, which probes the AG
 * discover path first and the SF account service path second. The first probe that matches decides
 * the server type, and the SF case also fills in a default path. getAGAccountServiceUrl is a
 * separate call that reads an account service URL from an AG server's discover response. Every
 * request goes through getHttpResponse, and the response entity is consumed once its status has
 * been checked.
 */
package com.pelvaro.work.deliveryservices.accountservice;

import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.work.Constants;
import com.pelvaro.work.authmanager.storefront.CitrixAuthChallenge;
import com.pelvaro.work.certificatehandling.AcceptUserSelectedCertsFtuTrustManager;
import com.pelvaro.work.certificatehandling.keymanager.KeyManagerFactory;
import com.pelvaro.work.certificatehandling.keymanager.X509CtxKeyManager;
import com.pelvaro.work.certificatehandling.keymanager.X509MDMKeyManager;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.accountservice.results.AGAccountServiceUrlResult;
import com.pelvaro.work.deliveryservices.accountservice.results.DSAccountServiceDetectionResult;
import com.pelvaro.work.deliveryservices.utilities.AGAuthenticationInfo;
import com.pelvaro.work.deliveryservices.utilities.DNSUtils;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.networkservices.mdm.MDMNetworkServiceClient;
import com.pelvaro.work.util.CtxIoUtils;
import com.pelvaro.work.util.httputilities.UserAgentHelper;
import com.tellelin.autodiscovery.DiscoveryManager;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownServiceException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.net.ssl.KeyManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.xbill.DNS.TextParseException;

public class AccountServicesHelper {

    /**
     * Accept type sent on the SF probe. A server that answers that request with 200 or 401 is
     * taken to be an SF account service.
     */
    public final static String SF_ACCEPT_TYPE = "application/vnd.citrix.roamingaccounts+xml";

    // HTTP header
    private final static String WWW_AUTHENTICATE_HEADER = "WWW-Authenticate";
    /**
     * Header whose value must equal "true", in any letter case, on a 403 from the discover path
     * for an address to count as AG.
     */
    private final static String X_Citrix_Session_Expired_HEADER = "X-Citrix-Session-Expired";
    private final static String PWCOUNT_COOKIE = "pwcount";

    private static final Logger m_logger = Logger.getLogger(AccountServicesHelper.class);
    /**
     * Prefix of the SRV name queried for a upn. The upn is appended as given, so for upn
     * "example.com" the query name is this prefix followed by "example.com".
     */
    private final static String DNS_LOOKUP_PREFIX = "_citrixreceiver._tcp.";

    /**
     * Resolves a server address for the upn from DNS SRV records, then runs the URL overload on
     * it, so the result and the UNKNOWN-type failure come from that overload. A null lookup result
     * fails with StatusErrorAccountServiceNotDetected before any HTTP request is made.
     */
    public static DSAccountServiceDetectionResult getAccountServiceDetails(DSClientExecutionContext executionContext, String upn) throws DeliveryServicesException {

        DSAccountServiceDetectionResult details = new DSAccountServiceDetectionResult();
        try {
            URL serverAddressURL = DNSUtils.GetAddressUsingSRVRecords(DNS_LOOKUP_PREFIX + upn);
            // Did DNS lookup return a server address?
            if (serverAddressURL == null) {
                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorAccountServiceNotDetected);
            }
            details.accountServiceAddress= serverAddressURL;
            // Checks for cancellation between the DNS lookup and the HTTP probes.
            executionContext.throwIfCancelled();
            return getAccountServiceDetails(executionContext, serverAddressURL);
        }  catch (MalformedURLException e) {
            throw new DeliveryServicesException(e);
        }catch (TextParseException e) {
            throw new DeliveryServicesException(e);
        } catch (DeliveryServicesException e) {
            throw e;
        } catch (Exception e) {
            throw new DeliveryServicesException(e);
        }
    }

    /**
     * Builds the request parameters used by the probes and detects the server type. The key
     * manager is attached to the result only when detection succeeds, and an UNKNOWN type ends in
     * StatusErrorAccountServiceNotDetected.
     */
    public static DSAccountServiceDetectionResult getAccountServiceDetails(DSClientExecutionContext executionContext, URL accountServiceAddress)
            throws DeliveryServicesException {

        X509CtxKeyManager keyManager = null;
        HttpRequestParameters httpRequestParameters = null;

        try {
            Context context =executionContext.getApplicationContext();
            // With workspace disabled the key manager comes from KeyManagerFactory, which can
            // throw NoSuchAlgorithmException or KeyStoreException. With workspace enabled, an
            // X509MDMKeyManager is built from the context.
            if(!WorkUtils.isWorkspaceEnabled(context))
                keyManager = KeyManagerFactory.getKeyManager(context);
            else
                keyManager = new X509MDMKeyManager(context);

            httpRequestParameters = new HttpRequestParameters();

            httpRequestParameters.setKeyManager(keyManager);

            httpRequestParameters.setTrustManager(new AcceptUserSelectedCertsFtuTrustManager());

            httpRequestParameters.setTimeout(10000);
            httpRequestParameters.setUserAgent(UserAgentHelper.getUserAgentString());
            httpRequestParameters.setAthenaAuthDomain(WorkUtils.getAthenaAuthDomain(executionContext.getApplicationContext()));
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            throw new DeliveryServicesException(e);
        }


        // Runs after the try block, so key store failures above are reported before any network
        // request is attempted.
        DSAccountServiceDetectionResult details = getServerType(executionContext, httpRequestParameters, accountServiceAddress, keyManager);
        if(details.serverType == Constants.ServerType.UNKNOWN){
           m_logger.e("Failed to detect account service Type");
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorAccountServiceNotDetected);
        } else {
            details.keyManager = keyManager;
            return details;
        }
    }

    /**
     * Starts from UNKNOWN and sets the type only when a probe matches, so an address where neither
     * probe matches yields UNKNOWN rather than an exception. Network, URL and URI failures from a
     * probe are wrapped in DeliveryServicesException, and that ends detection without trying the
     * remaining probe.
     */
    public static DSAccountServiceDetectionResult getServerType(DSClientExecutionContext executionContext, HttpRequestParameters httpRequestParameters, URL accountServiceAddressUrl, KeyManager keyManager)
            throws DeliveryServicesException {
        DSAccountServiceDetectionResult details = new DSAccountServiceDetectionResult();
        details.serverType = Constants.ServerType.UNKNOWN;

        try {

            // AG is probed first. SF is probed only when the AG discover request does not return a
            // 403 carrying the session-expired header, so a server that would satisfy both probes
            // is classed as AG.
            if (isAGAccountService(executionContext, httpRequestParameters, accountServiceAddressUrl)) {
                executionContext.throwIfCancelled();
                details.serverType = Constants.ServerType.X1_AG;
                // For AG the address is kept exactly as given, with no default path added.
                details.accountServiceAddress = accountServiceAddressUrl;

            } else if (isSFAccountService(executionContext, httpRequestParameters, accountServiceAddressUrl, details)) {
                executionContext.throwIfCancelled();
                details.serverType = Constants.ServerType.X1_STOREFRONT;
                // A bare host address, or one whose path is "/", gets SF_ACCOUNT_SERVICE_SUFFIX as
                // its path. Any other path is kept as it is.
                if(TextUtils.isEmpty(accountServiceAddressUrl.getPath()) || "/".equals(accountServiceAddressUrl.getPath())){
                    details.accountServiceAddress =  new URL(accountServiceAddressUrl.getProtocol(), accountServiceAddressUrl.getHost(),
                            accountServiceAddressUrl.getPort(), AccountServicesClient.SF_ACCOUNT_SERVICE_SUFFIX);
                } else {
                    details.accountServiceAddress = accountServiceAddressUrl;
                }
            }
        } catch (ClientProtocolException e) {
            throw new DeliveryServicesException(e);
        } catch (MalformedURLException e) {
            throw new DeliveryServicesException(e);
        } catch (UnknownServiceException e) {
            throw new DeliveryServicesException(e);
        } catch (IOException e) {
            throw new DeliveryServicesException(e);
        } catch (URISyntaxException e) {
            throw new DeliveryServicesException(e);
        } catch (IllegalArgumentException e) {
            throw new DeliveryServicesException(e);
        }
        return details;
    }

    /**
     * Requests /AGServices/discover on the same protocol, host and port, dropping any path of the
     * given address. Only a 403 whose session-expired header reads "true", in any case, counts as
     * AG. A 200 or any other status gives false.
     */
    private static boolean isAGAccountService(DSClientExecutionContext executionContext, HttpRequestParameters httpRequestParams, URL accountServiceAddressUrl) throws DeliveryServicesException, IOException {
        URL serverAddressURL = null;
        boolean isValidAGAccountService = false;
        HttpEntity entity = null;

        serverAddressURL = new URL(
                accountServiceAddressUrl.getProtocol(),
                accountServiceAddressUrl.getHost(),
                accountServiceAddressUrl.getPort(),
                "/AGServices/discover");


        HttpRequestParameters parameters = new HttpRequestParameters(httpRequestParams);
        HttpResponse responseMessage = getHttpResponse(executionContext, serverAddressURL, parameters);
        int httpResponseStatusCode = responseMessage.getStatusLine().getStatusCode();
        entity = responseMessage.getEntity();
        switch (httpResponseStatusCode) {
            case 403:
                Logger.d("isAGAccountService", "Received HTTP 403 response. This might be an AG Account Service address");
                Header exHeader = responseMessage.getFirstHeader(X_Citrix_Session_Expired_HEADER);
                if ((exHeader != null) && Boolean.TRUE.toString().equalsIgnoreCase(exHeader.getValue())) {
                    isValidAGAccountService = true;
                    Logger.d("isAGAccountService", "This is an AG Account Service address");
                }
                break;
            default:
                Logger.e("isAGAccountService", "Received unexpected HTTP " + httpResponseStatusCode + " response");
                break;
        }

        // The body is never read here, but the entity is consumed so the underlying connection is
        // released.
        if (entity != null) {
            entity.consumeContent();
        }

        return isValidAGAccountService;
    }

    /**
     * Every request in this class is sent from here. A new MDMNetworkServiceClient is created per
     * call, using the server-certificate check setting from DiscoveryManager. The parameters are
     * applied when not null, and a GET is issued on the URL's external form. Any exception,
     * unchecked ones included, is logged and wrapped in DeliveryServicesException.
     */
    private static HttpResponse getHttpResponse(DSClientExecutionContext executionContext,
                                                URL serverAddressURL, HttpRequestParameters httpRequestParams) throws DeliveryServicesException {
        try {
            MDMNetworkServiceClient httpClient = new MDMNetworkServiceClient(
                    DiscoveryManager.getCheckServerCert(executionContext.getApplicationContext()), 45000, false);
            if (httpRequestParams != null) {
                httpClient.setHttpRequestParams(httpRequestParams);
            }
            return httpClient.get(serverAddressURL.toExternalForm());
        }
        catch (Exception e) {
            m_logger.e("exception while getting http response", e);
            throw new DeliveryServicesException(e);
        }
    }

    private static URL getAccountServiceAddress(URL serverAddressUrl) {
        URL accountServiceAddressUrl = null;
        try {
            String func = serverAddressUrl.getPath();
            if (!TextUtils.isEmpty(func) && !func.equals("/")) { // We assume that the LinK string is valid account service address
                return serverAddressUrl;
            }

            else {
                accountServiceAddressUrl = new URL(
                        serverAddressUrl.getProtocol(),
                        serverAddressUrl.getHost(),
                        serverAddressUrl.getPort(),
                        AccountServicesClient.SF_ACCOUNT_SERVICE_SUFFIX);
                return accountServiceAddressUrl;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return serverAddressUrl;
    }

    /**
     * Requests the address chosen by getAccountServiceAddress with SF_ACCEPT_TYPE. A 200 or a 401
     * counts as SF, and any other status gives false. getServerType sets the type and the address
     * once this returns true.
     */
    public static boolean isSFAccountService(DSClientExecutionContext executionContext, HttpRequestParameters
            httpRequestParameters, URL serverAddressUrl, DSAccountServiceDetectionResult details) throws ClientProtocolException,
            IOException, DeliveryServicesException, URISyntaxException {

        HttpEntity entity = null;
        URL accountServiceAddressUrl = getAccountServiceAddress(serverAddressUrl);
        // Request the account service with the roaming accounts accept type
        HttpRequestParameters parameters = new HttpRequestParameters(httpRequestParameters);
        parameters.setAcceptType(SF_ACCEPT_TYPE);

        boolean isValidSFAccountService = false;

        HttpResponse responseMessage = getHttpResponse(executionContext, accountServiceAddressUrl, parameters);
        int httpResponseStatusCode = responseMessage.getStatusLine().getStatusCode();
        entity = responseMessage.getEntity();
        try {
        switch (httpResponseStatusCode) {
            case 200:
                isValidSFAccountService = true;
                break;
            case 401:
                Logger.d("isSFAccountService", "Received HTTP 401 response. This might be an StoreFront Account Service address");
                isValidSFAccountService = true;
                // On 401 the response is handed to the challenge parser, with the probed address
                // as a URI. A URISyntaxException from that conversion propagates to getServerType,
                // which wraps it.
                CitrixAuthChallenge.Parse(responseMessage, new URI(accountServiceAddressUrl.toExternalForm()));
                break;
            default:
                Logger.e("isSFAccountService", "Received unexpected HTTP " + httpResponseStatusCode + " response");
                break;
        }
        } finally {
            // This finally block consumes the entity even when parsing the challenge throws, so
            // the connection is released whatever the status.
            if (entity != null) {
                entity.consumeContent();
            }
        }

        return isValidSFAccountService;
    }


    /**
     * Asks an AG server for its account service address. The body of a 200 response from
     * /AGServices/discover must be the address as a URL string, and any other outcome ends in
     * StatusErrorAGAccountDiscoveryNotConfigured. agAuthInfo must not be null, since its headers
     * are read before the parameters are chosen.
     */
    public static AGAccountServiceUrlResult getAGAccountServiceUrl(DSClientExecutionContext executionContext,
                                                                   HttpRequestParameters httpRequestParams, URL serverAddressUrl, AGAuthenticationInfo agAuthInfo)
            throws DeliveryServicesException {
        HttpEntity entity = null;
        AGAccountServiceUrlResult ret = new AGAccountServiceUrlResult();

        try {
            URL serverDiscoveryAddressUrl = new URL(serverAddressUrl.getProtocol(),
                    serverAddressUrl.getHost(), serverAddressUrl.getPort(), "/AGServices/discover");


            Map<String, String> headerMap = agAuthInfo.getHeaders(null);
            HttpRequestParameters parameters = null;
            HttpResponse response = null;
            // The headers from agAuthInfo are used only when no parameters are passed in.
            // Parameters that are passed in are used as they are, without those headers.
            if (httpRequestParams == null) {
                parameters = new HttpRequestParameters(headerMap);
            } else {
                parameters = httpRequestParams;
            }

            response = getHttpResponse(executionContext, serverDiscoveryAddressUrl, parameters);
            entity = response.getEntity();
            int responseCode = response.getStatusLine().getStatusCode();
            if (responseCode == 200) {
                // Get the discovery data from the server
                String agDiscoveryData = CtxIoUtils.toString(entity.getContent());
                m_logger.i("AG account service discovery address: " + agDiscoveryData);

                URL agAccountServiceAddrURL;
                try {
                    agAccountServiceAddrURL = new URL(agDiscoveryData);

                } catch (MalformedURLException e) {
                    m_logger.e("AG account address discovery failed. Ask your administrator to check the Account Service address configuration on the AG server.");
                    e.printStackTrace();
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorAGAccountDiscoveryNotConfigured);
                }

                if(TextUtils.isEmpty(agAccountServiceAddrURL.getPath())){
                    ret.m_AccountServiceAddress =  new URL(agAccountServiceAddrURL.getProtocol(), agAccountServiceAddrURL.getHost(),
                            agAccountServiceAddrURL.getPort(), AccountServicesClient.SF_ACCOUNT_SERVICE_SUFFIX);
                } else {
                    ret.m_AccountServiceAddress = agAccountServiceAddrURL;
                }

            } else {
                m_logger.e("Account service address discovery failed on AG with status code: " + responseCode);
                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorAGAccountDiscoveryNotConfigured);
            }

        } catch (MalformedURLException e) {
            throw new DeliveryServicesException(e);
        } catch (ClientProtocolException e) {
            throw new DeliveryServicesException(e);
        } catch (IllegalStateException e) {
            // getContent can throw IllegalStateException when the entity cannot supply its
            // content. It is wrapped the same way as the I/O failures.
            throw new DeliveryServicesException(e);
        } catch (IOException e) {
            throw new DeliveryServicesException(e);
        } finally {
            // This finally block runs on both the success and the failure paths, so the entity is
            // consumed even after a non-200 status or a bad discovery URL.
            if (entity != null) {
                try {
                    entity.consumeContent();
                } catch (IOException e) {
                    throw new DeliveryServicesException(e);
                }
            }
        }

        return ret;
    }
}
