/*
 * Resolves server settings for a domain, an email address, or a host and port by querying a
 * discovery service over HTTP and turning its JSON reply into a ServerInfo. Both public
 * getCEMServerInfo overloads build a path segment and pass it to internalGetServerInfo. That
 * method prefixes the discovery server and "/ads/root/", sends a GET through the caller's
 * MDMNetworkServiceClient, and accepts only status 200. The body is parsed by parseJSONResponse
 * with Gson and ADSJsonRespUtil. When the record asks for certificate pinning, getCertsForPinning
 * reads the certificates from the same body and installs them in the pinning manager and the VPN
 * service before the ServerInfo is returned.
 */
package com.tellelin.autodiscovery;

import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.vpn.service.CitrixVpnServiceWrapper;
import com.pelvaro.work.Utils;
import com.pelvaro.work.certificatehandling.pinning.FirstSeenCertificatePinningManager;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.networkservices.mdm.MDMNetworkServiceClient;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.tellelin.Util;
import com.tellelin.autodiscovery.model.DiscoveryRecord;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * This util class used to hide the ADS service implementation.
 */
public class ADSClient {

    /**
     * Discovery service.
     */
    public static final String DISCOVERY_SERVER_FQDN = "ads.example";
    /**
     * Test discovery service.
     */
    public static final String DISCOVERY_TEST_SERVER_FQDN = "ads-test.example";

    private static Logger logger = Logger.getLogger("ADSClient");

    /**
     * Throwing here makes the class unusable as an instance even if the private constructor is
     * reached by reflection.
     */
    private ADSClient() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Fetch the server info for the given path on the discovery service.
     */
    private static ServerInfo internalGetServerInfo(
            Context context, String adsURL
            , MDMNetworkServiceClient netClient) throws DiscoveryException {
        // The request below blocks on network I/O, so the background-thread check runs before any
        // work is done.
        Util.mustBeBackground();
        ServerInfo conf;
        String responseString;
        @SuppressWarnings("StringBufferReplaceableByString") final StringBuilder requestUrl = new StringBuilder();
        requestUrl.append(DiscoveryManager.getDiscoveryServer(context, DISCOVERY_SERVER_FQDN))
                .append("/ads/root/").append(adsURL);

        HttpResponse response = null;
        int statusCode;
        String reason;
        // Any failure while sending, reading the status or reading the body is rethrown as
        // NetworkDiscoveryException. Because the catch always throws, statusCode and
        // responseString are assigned whenever control passes the finally.
        try {
            logger.d6("ADS URL == : " + requestUrl.toString());
            response = netClient.get(requestUrl.toString());
            statusCode = response.getStatusLine().getStatusCode();
            reason = response.getStatusLine().getReasonPhrase();
            // The body is read fully as UTF-8 here, before the finally block releases the entity.
            responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
        } catch (Exception e) {
            throw new NetworkDiscoveryException(e);
        } finally {
            if (response != null) {
                try {
                    // Consuming the entity releases the connection. An error at this point is only
                    // logged, so it cannot replace the result or the exception from the try block.
                    response.getEntity().consumeContent();
                } catch (IOException e) {
                    logger.e("Exception consuming content", e);
                }
            }
        }

        // Only exactly 200 is accepted. Any other status, including other 2xx codes, fails with
        // the server's reason phrase as the message.
        if (statusCode == 200) {
            conf = parseJSONResponse(responseString, adsURL);
            logger.d("discovered: " + conf);
            // A pinning failure throws out of this method, so the discovered ServerInfo is not
            // returned when pinning is required but cannot be set up.
            if (conf.isCertPinningRequired()) {
                getCertsForPinning(context, responseString, conf.getDomainName());
            }
        } else {
            logger.d("ADS vNext status code: " + statusCode);
            throw new DiscoveryException(reason);
        }
        return conf;
    }

    /**
     * Gson returns null for an empty body, so an empty reply and a reply without a cem section
     * both end in the same DiscoveryException. Malformed JSON is wrapped as well.
     */
    public static ServerInfo parseJSONResponse(String responseString, String adsURL)
            throws DiscoveryException {
        ServerInfo serverInfo;
        Gson gson = new Gson();
        try {
            DiscoveryRecord discoveryRecord = gson.fromJson(responseString, DiscoveryRecord.class);
            if (discoveryRecord == null || discoveryRecord.getCem() == null) {
                logger.e("ADS found without CEM record");
                throw new DiscoveryException("ADS found without CEM record for " + adsURL);
            }
            serverInfo = ADSJsonRespUtil.adsSetServerInfo(discoveryRecord);
        } catch (JsonSyntaxException e) {
            Logger.e("error Parsing Response: {}", e.getMessage());
            throw new DiscoveryException(e);
        }
        return serverInfo;
    }

    /**
     * Needs a non-empty domain name; an empty or null one is turned into a MalformedURLException
     * and then a DiscoveryException.
     */
    private static void getCertsForPinning(Context context, String responseString, String domainName) throws DiscoveryException {
        try {
            if (TextUtils.isEmpty(domainName)) {
                throw new MalformedURLException("Invalid hostname");
            }
            Map<String, ArrayList<String>> certsPinningInfo = ADSJsonRespUtil.adsCertDecodeAndStore(domainName, responseString);
            logger.d("We got " + certsPinningInfo.size() + " number of certs from ADS.");
            // The DiscoveryException thrown here is caught by the generic handler below and
            // wrapped in a second DiscoveryException.
            if (certsPinningInfo.isEmpty()) {
                throw new DiscoveryException("No Certs Found");
            }
            // The same public-key-to-hostnames map is handed first to the pinning manager and then
            // to the VPN service.
            FirstSeenCertificatePinningManager fCPM = FirstSeenCertificatePinningManager.getInstance();
            fCPM.setCertInfo(certsPinningInfo);
            CitrixVpnServiceWrapper.initializeCertPinning(context, certsPinningInfo, true);
        } catch (MalformedURLException e) {
            logger.e("got malformed URL while fetching certs: ", e);
            throw new DiscoveryException(e);
        } catch (Exception e) {
            logger.e("got an exception while fetching certs: ", e);
            throw new DiscoveryException(e);
        }
    }

    private static String getDomainFromInput(String domainURL) {
        String domainName;

        domainName = domainURL;

        if (Utils.isEmailAddress(domainName)) {
            StringBuilder domainBuilder = new StringBuilder();
            domainBuilder.append(domainName.split("@")[1]);
            // Discovery server expects requests with forward slash at the end
            // e.g. example.com/
            char endingChar = domainBuilder.charAt(domainBuilder.length() - 1);
            if (endingChar != '/') {
                domainBuilder.append('/');
            }
            domainName = domainBuilder.toString();
        }
        return domainName;
    }

    /**
     * Get server info for domain
     */
    public static ServerInfo getCEMServerInfo(
            Context context, String domainOrEmail, MDMNetworkServiceClient netClient) throws DiscoveryException {
        // The path takes the form "domain/<domain>", using the value from getDomainFromInput.
        return internalGetServerInfo(context, "domain/" + getDomainFromInput(domainOrEmail)
                , netClient);
    }

    /**
     * Get server info for host and port
     */
    public static ServerInfo getCEMServerInfo(
            Context context, String hostname
            , int port, MDMNetworkServiceClient netClient) throws DiscoveryException {
        String encodedHost;
        try {
            // The hostname is URL-encoded so reserved characters cannot alter the path; the port
            // is appended as a plain number. Example: "mdm.example.com" with 443 gives
            // "host/mdm.example.com:443/product/cem". The Java platform always supports UTF-8, so
            // the catch is not expected to run.
            encodedHost = URLEncoder.encode(hostname, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new DiscoveryException(e);
        }

        return internalGetServerInfo(context, "host/"
                + encodedHost + ":" + port + "/product/cem", netClient);
    }
}
