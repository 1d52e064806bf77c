/*
 * Looks up a server's settings from a discovery web service, by UPN or by host and port, and
 * stores discovery flags in SharedPreferences. getXMEServerInfo first tries ADSClient when feature
 * flag "use-vnext-ads" reports 2 and the stored ADS_VNEXT flag is true. Otherwise it falls back to
 * internalGetServerInfo, which GETs "/discovery/api/j?..." on the address from getDiscoveryServer.
 * That response is parsed by parseJSONResponse, and getCertsForPinning runs when the reply demands
 * pinning. Most flags are written both to PREF_AUTOD and to a direct-boot store. Their getters
 * pick one of the two by WorkUtils.isDirectBoot.
 */
package com.tellelin.autodiscovery;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.pelvaro.vpn.service.CitrixVpnServiceWrapper;
import com.pelvaro.work.certificatehandling.pinning.FirstSeenCertificatePinningManager;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.androidkeystore.crypto.Utils;
import com.pelvaro.work.featureflag.FeatureFlagController;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.networkservices.mdm.MDMNetworkServiceClient;
import com.tellelin.Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscoveryManager {

	/**
	 * SharedPreferences file holding the flags below; clearAutoDiscoverySettings empties it whole,
	 * including the ADS_VNEXT choice and the stored port.
	 */
	public static final String AUTODISCOVERY_PERSIST = "PREF_AUTOD";

	public static final String DISCOVERY_EXCEPTION_OCCURED_KEY = "discoverExceptionOccured";

	public static final String AUTO_DISCOVERY_NETWORK_EXCEPTION_OCCURRED = "autoDiscoveryNetworkExceptionOccurred";
	
	public static final String USE_CUSTOM_ROOT_CA_KEY = "useCustomCA";
	
	public static final String SERVER_QUERY_PORT_KEY = "serverQueryPort";

	public static final String CERTIFICATE_PINNED_KEY = "certificatePinned";
	
	public static final String SHOW_REENROLL_LINK_KEY = "showReEnrollLink";

	public static final String AG_CHECK_SERVER_CERT_KEY = "agCheckServerCert";

	public static final String DISCOVERY_TEST_SERVER_NAME = "discoverytest.example";

	public static final String NEW_DISCOVERY_SERVER_NAME = "ads.xm.cloud.com";
	
	//path for finding out URL for the cert fetch.
	public static final String QUERY_FOR_CERT_FETCH ="pubCerts?certDomain=";

	/**
	 * JSON keys read by parseJSONResponse; hostName, portNumber, instanceName, useSSL, domainName
	 * and requireTrustedCA must be present or parsing fails.
	 */
	private static final String APPC_URL = "appcAGUrl";
	private static final String ERROR_MESSAGE = "errorMessage";
	private static final String ERRORCODE = "errorCode";
	private static final String HOST_NAME = "hostName";
	private static final String PORT_NUMBER = "portNumber";
	private static final String INSTANCE_NAME = "instanceName";
	private static final String USE_SSL = "useSSL";
	private static final String DOMAIN_NAME = "domainName";
	private static final String DOMAIN_TYPE = "domainType";
	private static final String REQUIRE_TRUSTED_CA = "requireTrustedCA";
	private static final String REQUIRE_TRUSTED_CA_APPC = "requireTrustedCAAppc";
	private static final String REQUIRE_CERT_PINNING = "requireCertPinning";
	private static final String DISPLAY_REENROLL_LINK = "displayReenrollLink";
	
	public static final String ADS_QUERY_PARAM = "adsQuery";
	
	/**
	 * Preference key deciding whether ADSClient is tried; absent reads as true, and a failed
	 * ADSClient lookup stores false so later lookups go straight to the legacy endpoint.
	 */
	public static final String ADS_VNEXT ="useAdsVNext";

	/**
	 * Preferences file of the discovery service's address, apart from PREF_AUTOD so that
	 * clearAutoDiscoverySettings keeps it.
	 */
	public static final String DISCOVERY_SERVER_PREFS = "discoveryServer";

	/**
	 * Scheme and host[:port] of the discovery service, e.g. "http://127.0.0.1:8080"; absent means
	 * https:// and the service's own host.
	 */
	public static final String DISCOVERY_SERVER_KEY = "serverAddress";

	private static Logger logger = Logger.getLogger("DiscoveryManager");

	/**
	 * Legacy lookup: builds base + "/discovery/api/" + query, GETs it and parses the body.
	 * Anything thrown during the request becomes NetworkDiscoveryException, while a non-200 status
	 * becomes a plain DiscoveryException carrying the reason phrase, so callers can tell transport
	 * failures from server refusals.
	 */
	private static ServerInfo internalGetServerInfo(Context ctx,
			String getQuery, MDMNetworkServiceClient client)
			throws DiscoveryException {
		Util.mustBeBackground();
		// This method must be called in a background thread !

		HttpResponse resp = null;
		int statusCode;
		String statusLine;
		String res;
		try {
			// Being inside the try, an exception from this rewrite is also reported as
			// NetworkDiscoveryException.
			getQuery=replaceLocalPartInUPNIfNeeded(getQuery);
			String url = getDiscoveryServer(ctx, NEW_DISCOVERY_SERVER_NAME) + "/discovery/api/"+getQuery;
			logger.d6("ADS URL == : "+url);
			resp = client
					.get(url);
			statusCode = resp.getStatusLine().getStatusCode();
			statusLine = resp.getStatusLine().getReasonPhrase();
			res = EntityUtils.toString(resp.getEntity());
		} catch (Exception ex) {
			throw new NetworkDiscoveryException(ex);
		} finally {
			if (resp != null) {
				try {
					// Releases the entity in every outcome, after EntityUtils.toString has already
					// read it on success; an IOException here is ignored so it cannot replace the
					// real result.
					resp.getEntity().consumeContent();
				} catch (IOException e) {
				}
			}
		}
		if (statusCode != HttpStatus.SC_OK) {
			throw new DiscoveryException(statusLine);
		}
		// Parsing sits outside the try, so JSON problems surface as DiscoveryException rather than
		// the network subtype; the query string, not the bare UPN, ends up in error text.
		ServerInfo xmeInfo = parseJSONResponse(res, getQuery);
		logger.d("discovered: " + xmeInfo);
		
		// The certificate fetch runs before returning, so its DiscoveryException fails the whole
		// lookup even though the server info parsed.
		if(xmeInfo.isCertPinningRequired()) {
			getCertsForPinning(ctx,client,getDiscoveryServer(ctx, NEW_DISCOVERY_SERVER_NAME) + "/discovery/api/",xmeInfo.getDomainName());
		}
		return xmeInfo;
	}

	/**
	 * An errorCode entry becomes a DiscoveryException with the server's errorMessage; a missing
	 * required key or wrong type surfaces as JSONException and is rethrown as DiscoveryException.
	 */
	public static ServerInfo parseJSONResponse(String responseBody, String upn)
			throws DiscoveryException {
		try {
			JSONObject jInfo = new JSONObject(responseBody);
			ServerInfo xmeInfo;

			if (jInfo.has(ERRORCODE)) {
				String errorMsg = jInfo.getString(ERROR_MESSAGE);
				throw new DiscoveryException(errorMsg + " for " + upn);
			}
			xmeInfo = new ServerInfo();
			xmeInfo.setHost(jInfo.getString(HOST_NAME));
			xmeInfo.setPort(jInfo.getInt(PORT_NUMBER));
			xmeInfo.setTenant(jInfo.getString(INSTANCE_NAME));
			xmeInfo.setSsl(jInfo.getBoolean(USE_SSL));
			xmeInfo.setDomainName(jInfo.getString(DOMAIN_NAME));
			xmeInfo.setCheckServerCert(jInfo.getBoolean(REQUIRE_TRUSTED_CA));
			if(jInfo.has(APPC_URL))
			{
				String appurl = jInfo.getString(APPC_URL);
				// getString returns the text "null" for a JSON null, so both that and an empty
				// string are stored as no URL.
				if(!TextUtils.isEmpty(appurl) && !appurl.equalsIgnoreCase("null"))
					xmeInfo.setAppcOrAGUrl(appurl);
				else
					xmeInfo.setAppcOrAGUrl(null);
			}
			else
				xmeInfo.setAppcOrAGUrl(null);
			
			if(jInfo.has(DOMAIN_TYPE)){
				// valueOf needs the exact enum constant name; a value matching no constant throws
				// IllegalArgumentException, which this catch block does not convert. An absent key
				// means UPN.
				xmeInfo.setDomainType(ServerInfo.DomainType.valueOf(jInfo.getString(DOMAIN_TYPE)));
			}
			else
				xmeInfo.setDomainType(ServerInfo.DomainType.UPN);
			
			// requireTrustedCAAppc only matters when the main trusted-CA check is off and an
			// AppcOrAG URL exists; in that case the key is mandatory, because getBoolean throws
			// when it is missing.
			if(!xmeInfo.getCheckServerCert() && xmeInfo.getAppcOrAGUrl() != null) {
				xmeInfo.setCheckServerCert(jInfo.getBoolean(REQUIRE_TRUSTED_CA_APPC));
			}
			
			if(jInfo.has(REQUIRE_CERT_PINNING))
			{
				xmeInfo.setCertPinningRequired(jInfo.getBoolean(REQUIRE_CERT_PINNING));
			} else {
				xmeInfo.setCertPinningRequired(false);
			}

			if(jInfo.has(DISPLAY_REENROLL_LINK))
			{
				xmeInfo.setAllowReEnroll(jInfo.getBoolean(DISPLAY_REENROLL_LINK));
			} else {
				xmeInfo.setAllowReEnroll(false);
			}
			return xmeInfo;

		} catch (JSONException e) {
			throw new DiscoveryException(e);
		}
	}

	/**
	 * Fetches pinning certificates from uri + QUERY_FOR_CERT_FETCH + domainName, stores them in
	 * FirstSeenCertificatePinningManager and passes them to the VPN layer. An empty domain throws,
	 * an invalid uri returns silently, and a non-200 reply is only logged, leaving existing
	 * pinning state as it was.
	 */
	private static void getCertsForPinning(Context ctx, MDMNetworkServiceClient client, String uri, String domainName) throws DiscoveryException {
		HttpResponse resp = null;
		try{
			if (TextUtils.isEmpty(domainName)) {
				throw new MalformedURLException("Invalid hostname");
			}

			if (!URLUtil.isValidUrl(uri)) {
				return;
			}

			// For domain "corp.com" this is uri + "pubCerts?certDomain=corp.com"; the domain is
			// appended without URL encoding.
			String url = uri+QUERY_FOR_CERT_FETCH+domainName;
			logger.d("Url for cert fetch : " +url);
			
			resp = client.get(url);
			
			if(resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{
				// The same decoded map goes both to the pinning manager singleton and to
				// initializeCertPinning with pinning enabled.
				Map<String,ArrayList<String>> certInfo = ADSJsonRespUtil.decodeAndStore(domainName,EntityUtils.toString(resp.getEntity()));
				logger.d("We got "+ certInfo.size() +" number of certs from ADS.");
				FirstSeenCertificatePinningManager instance = FirstSeenCertificatePinningManager.getInstance();
				instance.setCertInfo(certInfo);
				CitrixVpnServiceWrapper.initializeCertPinning(ctx, certInfo, true);
			}
			else
			{
				logger.w("CertPinning is enabled however, request to cert fetch failed : "+resp.getStatusLine());
			}
		}
		catch (MalformedURLException m)
		{
			logger.e("got malformed URL while fetching certs:",m);
			throw new DiscoveryException(m);
		}
		catch (Exception e)
		{
			logger.e("got an exception while fetching certs:",e);
			throw new DiscoveryException(e);
		}
		finally
		{
			if (resp != null) {
				try {
					resp.getEntity().consumeContent();
				} catch (IOException e) {
				}

			}
		}
		
	
	}


	/**
	 * Asks ADSClient by UPN when upnVal is non-null, otherwise by host and port. A
	 * DiscoveryException is absorbed here: it turns the vNext preference off and returns null,
	 * which callers take as the cue to use the legacy query; other exceptions propagate.
	 */
	private static ServerInfo processDiscovery(Context ctx, String upnVal,
			String hostName, int port, MDMNetworkServiceClient client)
			throws DiscoveryException {
		ServerInfo info = null;
		try {
			logger.d("ADS vNext Discovery");
			if (upnVal != null)
				info = ADSClient.getCEMServerInfo(ctx, upnVal, client);
			else
				info = ADSClient.getCEMServerInfo(ctx, hostName, port, client);
			
		} catch (DiscoveryException ex) {
			updateADSvNext(ctx, false);
			logger.d("ADS vNext Discovery failed.. ");
		}
		return info;
	}
	
	public static ServerInfo getXMEServerInfo(Context ctx, String upn,
			MDMNetworkServiceClient client) throws DiscoveryException {
		 try {
			if (FeatureFlagController.getFlagStatus("use-vnext-ads") == 2 && isADSvNext(ctx))
			{
				ServerInfo xme = processDiscovery(ctx, upn, null, 0, client);
               
				if (xme != null)
					return xme;
				// Also covers ADSClient returning null without throwing, since processDiscovery
				// clears the flag only on an exception.
				updateADSvNext(ctx, false);
			}
            
			return internalGetServerInfo(ctx,
					"j?upn=" + URLEncoder.encode(upn, "UTF-8"), client);
			
		} catch (UnsupportedEncodingException e) {
			throw new DiscoveryException(e);
		}
		
	}

	/**
	 * Same flow keyed by host and port; host "mdm.corp.com" with port 8443 gives
	 * "j?host=mdm.corp.com&port=8443", the port appended as is with no range check.
	 */
	public static ServerInfo getXMEServerInfo(Context ctx, String host,
			int port, MDMNetworkServiceClient client) throws DiscoveryException {
		try {
			if (FeatureFlagController.getFlagStatus("use-vnext-ads") == 2 && isADSvNext(ctx))
			{
				ServerInfo xme = processDiscovery(ctx, null, host, port, client);
				if (xme != null)
					return xme;
				updateADSvNext(ctx, false);
			}
			return internalGetServerInfo(
					ctx,
					"j?host=" + URLEncoder.encode(host, "UTF-8") + "&port="
							+ port, client);
		} catch (UnsupportedEncodingException e) {
			throw new DiscoveryException(e);
		}
		
	}

	/**
	 * The discovery service's address from DISCOVERY_SERVER_KEY, or "https://" + host.
	 */
	public static String getDiscoveryServer(Context ctx, String host) {
		// Callers append "/discovery/api/" directly, so a stored value ending in "/" yields a
		// double slash in the URL.
		return ctx.getSharedPreferences(DISCOVERY_SERVER_PREFS, Context.MODE_PRIVATE)
				.getString(DISCOVERY_SERVER_KEY, "https://" + host);
	}

	public static boolean isValidUPN(String upn) {
		if (upn == null || upn.length() < 5) {
			return false;
		}
		int idx = upn.indexOf('@');
		if (idx <= 0 || idx >= upn.length() - 1) {
			return false;
		}

		String hostname = upn.substring(idx + 1);
		if (hostname.length() <= 3
				|| (idx = hostname.indexOf('.')) <= 0
				|| idx >= hostname.length() - 1)
			return false;

		return true;
	}

	/**
	 * Writes PREF_AUTOD synchronously with commit and also writes the direct-boot store, so
	 * getCheckServerCert agrees in either mode.
	 */
	public static void setCheckServerCert(Context ctx, boolean check) {
		SharedPreferences prefs = ctx.getSharedPreferences(AUTODISCOVERY_PERSIST,
				Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putBoolean("forcecheckserver", check);
		editor.commit();
		setCheckServerCertforDirectBoot(check);
	}

	public static void setCheckServerCertforDirectBoot(boolean check){
		Utils.putBoolean(Utils.getDirectbootSharedPref(),"forcecheckserver",check,true);
	}

	public static boolean getCheckServerCertforDirectBoot(){
		return Utils.getBoolean(Utils.getDirectbootSharedPref(), "forcecheckserver", true, true);
	}

	/**
	 * Reads the direct-boot store while WorkUtils.isDirectBoot reports it, otherwise PREF_AUTOD;
	 * both default to true, so checking stays on until turned off.
	 */
	public static boolean getCheckServerCert(Context ctx) {
		if(WorkUtils.isDirectBoot(ctx))
			return getCheckServerCertforDirectBoot();
		else {
			SharedPreferences prefs = ctx.getSharedPreferences(
					AUTODISCOVERY_PERSIST, Context.MODE_PRIVATE);
			return prefs.getBoolean("forcecheckserver", true);
		}
	}

	/**
	 * Looks only at PREF_AUTOD, letting callers tell an unset flag from one stored with the
	 * default value true.
	 */
	public static boolean isCheckServerCertEntryPresent(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(AUTODISCOVERY_PERSIST,
				Context.MODE_PRIVATE);
		return prefs.contains("forcecheckserver");
	}
	
	public static void setAGCheckServerCert(Context ctx, boolean check) {
		SharedPreferences prefs = ctx.getSharedPreferences(AUTODISCOVERY_PERSIST,
				Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putBoolean(AG_CHECK_SERVER_CERT_KEY, check);
		editor.commit();

		setAGCheckServerCertforDirectBoot(check);
	}

	public static void setAGCheckServerCertforDirectBoot(boolean check){
		Utils.putBoolean(Utils.getDirectbootSharedPref(),AG_CHECK_SERVER_CERT_KEY,check,true);
	}

	/**
	 * Same two-store lookup as getCheckServerCert, under AG_CHECK_SERVER_CERT_KEY, also defaulting
	 * to true.
	 */
	public static boolean getAGCheckServerCert(Context ctx) {
		if(WorkUtils.isDirectBoot(ctx))
			return Utils.getBoolean(Utils.getDirectbootSharedPref(), AG_CHECK_SERVER_CERT_KEY, true, true);
		else {
			SharedPreferences prefs = ctx.getSharedPreferences(AUTODISCOVERY_PERSIST,
					Context.MODE_PRIVATE);
			return prefs.getBoolean(AG_CHECK_SERVER_CERT_KEY, true);
		}
	}
	
	public static boolean isAGCheckServerCertEntryPresent(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(AUTODISCOVERY_PERSIST,
				Context.MODE_PRIVATE);
		return prefs.contains(AG_CHECK_SERVER_CERT_KEY);
	}

	/**
	 * Defaults to false in both stores, so no exception counts as recorded until
	 * setDiscoveryExceptionOccured writes one.
	 */
	public static boolean getDiscoveryExceptionOccured(Context ctx) {
		if(WorkUtils.isDirectBoot(ctx))
			return Utils.getBoolean(Utils.getDirectbootSharedPref(), DISCOVERY_EXCEPTION_OCCURED_KEY, false, true);
		else {
			SharedPreferences prefs = ctx.getSharedPreferences(AUTODISCOVERY_PERSIST,
					Context.MODE_PRIVATE);
			return prefs.getBoolean(DISCOVERY_EXCEPTION_OCCURED_KEY, false);
		}
	}

	public static void setDiscoveryExceptionOccured(Context ctx, boolean state) {
		SharedPreferences prefs = ctx.getSharedPreferences(AUTODISCOVERY_PERSIST,
				Context.MODE_PRIVATE);
		Editor ed = prefs.edit();
		ed.putBoolean(DISCOVERY_EXCEPTION_OCCURED_KEY, state);
		ed.commit();

		setDiscoveryExceptionOccuredforDirectBoot(state);
	}

	public static void setDiscoveryExceptionOccuredforDirectBoot(boolean state){
		Utils.putBoolean(Utils.getDirectbootSharedPref(),DISCOVERY_EXCEPTION_OCCURED_KEY,state,true);
	}

	/**
	 * Tracked apart from DISCOVERY_EXCEPTION_OCCURED_KEY; both stores are written, PREF_AUTOD
	 * synchronously.
	 */
	public static void setAutoDiscoveryNetworkExceptionOccurred(Context ctx, boolean state) {
		SharedPreferences prefs = ctx.getSharedPreferences(AUTODISCOVERY_PERSIST,
				Context.MODE_PRIVATE);
		Editor ed = prefs.edit();
		ed.putBoolean(AUTO_DISCOVERY_NETWORK_EXCEPTION_OCCURRED, state);
		ed.commit();

		setAutoDiscoveryNetworkExceptionOccurredforDirectBoot(state);
	}

	public static void setAutoDiscoveryNetworkExceptionOccurredforDirectBoot(boolean state){
		Utils.putBoolean(Utils.getDirectbootSharedPref(),AUTO_DISCOVERY_NETWORK_EXCEPTION_OCCURRED,state,true);
	}


	public static boolean getAutoDiscoveryNetworkExceptionOccurred(Context ctx) {
		if(WorkUtils.isDirectBoot(ctx))
			return Utils.getBoolean(Utils.getDirectbootSharedPref(), AUTO_DISCOVERY_NETWORK_EXCEPTION_OCCURRED, false, true);
		else {
			SharedPreferences prefs = ctx.getSharedPreferences(AUTODISCOVERY_PERSIST,
					Context.MODE_PRIVATE);
			return prefs.getBoolean(AUTO_DISCOVERY_NETWORK_EXCEPTION_OCCURRED, false);
		}
	}

	/**
	 * Uses apply, so the PREF_AUTOD write is asynchronous, unlike the commit-based setters;
	 * turning pinning off also clears certificates held by the VPN layer by passing null with
	 * pinning disabled.
	 */
	public static void setCertificatePinned(Context ctx, boolean pinned) {

		logger.d("Certificate pinning is enabled ?  " + pinned);
		SharedPreferences prefs = ctx.getSharedPreferences(AUTODISCOVERY_PERSIST,
				Context.MODE_PRIVATE);
		Editor ed = prefs.edit();
		ed.putBoolean(CERTIFICATE_PINNED_KEY, pinned);
		ed.apply();

		setCertificatePinnedforDirectBoot(pinned);

		if(pinned == false) {
			//since certificate pinning is not required, clean stale certs
			CitrixVpnServiceWrapper.initializeCertPinning(ctx, null, false);
		}
	}

	public static void setCertificatePinnedforDirectBoot(boolean pinned){
		Utils.putBoolean(Utils.getDirectbootSharedPref(),CERTIFICATE_PINNED_KEY,pinned,true);
	}

	public static boolean getCertificatePinned(Context ctx) {
		if(WorkUtils.isDirectBoot(ctx))
			return Utils.getBoolean(Utils.getDirectbootSharedPref(), CERTIFICATE_PINNED_KEY, false, true);
		else {
			SharedPreferences prefs = ctx.getSharedPreferences(AUTODISCOVERY_PERSIST,
					Context.MODE_PRIVATE);
			return prefs.getBoolean(CERTIFICATE_PINNED_KEY, false);
		}
	}

	public static boolean isCertificatePinnedPresent(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(AUTODISCOVERY_PERSIST,
				Context.MODE_PRIVATE);
		return prefs.contains(CERTIFICATE_PINNED_KEY);
	}

	/**
	 * The re-enroll setting lives only in PREF_AUTOD with no direct-boot copy; getShowReEnroll
	 * defaults to true and isShowReEnroll reports whether a value was stored.
	 */
	public static void setShowReEnroll(Context ctx, boolean show) {
		SharedPreferences prefs = ctx.getSharedPreferences(AUTODISCOVERY_PERSIST,
				Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putBoolean(SHOW_REENROLL_LINK_KEY, show);
		editor.commit();
	}
	
	public static boolean getShowReEnroll(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(AUTODISCOVERY_PERSIST,
				Context.MODE_PRIVATE);
		return prefs.getBoolean(SHOW_REENROLL_LINK_KEY, true);
	}
	
	public static boolean isShowReEnroll(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(AUTODISCOVERY_PERSIST,
				Context.MODE_PRIVATE);
		return prefs.contains(SHOW_REENROLL_LINK_KEY);
	}

	/**
	 * Empties PREF_AUTOD only; the direct-boot copies, the "FileConn" instance name and
	 * DISCOVERY_SERVER_PREFS remain, so direct-boot reads can still return old values while
	 * ADS_VNEXT reverts to its default true.
	 */
	public static void clearAutoDiscoverySettings(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(AUTODISCOVERY_PERSIST,
				Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.clear();
		editor.commit();
		
	}

	public static void setServerPort(Context ctx, int port) {
		SharedPreferences prefs = ctx.getSharedPreferences(AUTODISCOVERY_PERSIST,
				Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putInt(SERVER_QUERY_PORT_KEY, port);
		editor.commit();
	}

	/**
	 * Defaults to 443 when nothing was stored.
	 */
	public static int getServerPort(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(AUTODISCOVERY_PERSIST,
				Context.MODE_PRIVATE);
		return prefs.getInt(SERVER_QUERY_PORT_KEY, 443);
	}

	/**
	 * Replaces a local part of the upn parameter that contains '%' with "a", keeping the domain.
	 * The local part ends at the first '@' after "upn=", or else at "%40", built from the hex code
	 * of '@'. E.g. "j?upn=a%2Bb%40corp.com" becomes "j?upn=a%40corp.com", while
	 * "j?upn=john%40corp.com" and host queries come back unchanged.
	 */
	public static String replaceLocalPartInUPNIfNeeded(String getQuery) {
		final String charCode = String.format("%%%s",
				Integer.toHexString("@".charAt(0)));
		String outputGetQuery = null;
		int index0;
		String local = "upn=";
		if ((index0 = getQuery.indexOf(local)) >= 0) {
			int index1 = index0 + "upn=".length();
			int index2;
			// URLEncoder encodes '@', so for queries built by getXMEServerInfo the "%40" fallback
			// is the search that finds the boundary.
			if ((index2 = getQuery.indexOf("@", index1)) < 0) {
				index2 = getQuery.indexOf(charCode, index1);
			}

			// index2 > index1 excludes an empty local part such as "upn=%40corp.com", which is
			// left as is.
			if ((index0 >= 0) && (index2 > index1)) {
				String local_part = getQuery.substring(index1, index2);
				if (local_part.contains("%")) {
					outputGetQuery = getQuery.substring(0, index1);
					outputGetQuery = outputGetQuery.concat("a");
					outputGetQuery = outputGetQuery.concat(getQuery
							.substring(index2));
					getQuery = outputGetQuery;
				}
			}
		}
		return getQuery;
	}

	/**
	 * Written with apply and mirrored to the direct-boot store; reads default to false in both
	 * stores.
	 */
	public static void setUseCustomCA(Context ctx, boolean enabled) {
		SharedPreferences prefs = ctx.getSharedPreferences(AUTODISCOVERY_PERSIST,
				Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putBoolean(USE_CUSTOM_ROOT_CA_KEY, enabled);
		editor.apply();
		setUseCustomCAforDirectBoot(enabled);
	}

	public static void setUseCustomCAforDirectBoot(boolean enabled){
		Utils.putBoolean(Utils.getDirectbootSharedPref(),USE_CUSTOM_ROOT_CA_KEY,enabled,true);
	}

	public static boolean getUseCustomCA(Context ctx) {
		if(WorkUtils.isDirectBoot(ctx))
			return Utils.getBoolean(Utils.getDirectbootSharedPref(), USE_CUSTOM_ROOT_CA_KEY, false, true);
		else {
			SharedPreferences prefs = ctx.getSharedPreferences(AUTODISCOVERY_PERSIST,
					Context.MODE_PRIVATE);
			return prefs.getBoolean(USE_CUSTOM_ROOT_CA_KEY, false);
		}
	}

	/**
	 * Kept in the separate "FileConn" file under "path" and as a large string in the direct-boot
	 * store, so clearAutoDiscoverySettings does not erase it.
	 */
	public static void setInstanceName(Context ctx, String instanceName) {
		SharedPreferences prefs = ctx.getSharedPreferences(
				"FileConn",
				Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putString("path", instanceName);
		editor.apply();

		Utils.putlargeString(Utils.getDirectbootSharedPref(), "path", instanceName);
	}


	/**
	 * Defaults to "zdm" and strips one leading "/", so "/tenant1" becomes "tenant1" but "//x"
	 * becomes "/x".
	 */
	public static String getInstanceName(Context ctx) {
		if(WorkUtils.isDirectBoot(ctx)) {
			String path = Utils.getlargeString(Utils.getDirectbootSharedPref(), "path", "zdm");
			if (path.startsWith("/"))
				path = path.substring(1);

			return path;
		}
		else {
			SharedPreferences prefs = ctx
					.getSharedPreferences(
							"FileConn",
							Context.MODE_PRIVATE);
			String path = prefs.getString("path", "zdm");
			if (path.startsWith("/"))
				path = path.substring(1);
			return path;
		}
	}
	
	/**
	 * Absent means true, so after a fresh install or a cleared PREF_AUTOD, ADSClient is tried
	 * first.
	 */
	public static boolean isADSvNext(Context ctx)
	{
		SharedPreferences prefs = ctx.getSharedPreferences(AUTODISCOVERY_PERSIST,
				Context.MODE_PRIVATE);
		 return prefs.getBoolean(ADS_VNEXT, true);
	}
	
	public static void updateADSvNext(Context ctx, boolean vnext)
	{
		 SharedPreferences prefs = ctx.getSharedPreferences(AUTODISCOVERY_PERSIST, Context.MODE_PRIVATE);
		 logger.d("Updating use ADS value to: " + vnext);
		 // commit writes before returning, so the fallback choice is stored before
		 // getXMEServerInfo sends the legacy request.
		 prefs.edit().putBoolean(ADS_VNEXT, vnext).commit();
		
	}

}
