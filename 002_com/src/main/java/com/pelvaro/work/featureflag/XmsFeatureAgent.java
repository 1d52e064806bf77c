/*
 * Refreshes server-driven feature flags and stores them locally. fetchAndStoreFlags picks a source
 * by server mode: in legacy MAM mode the flags come from the discovery service record of the
 * stored profile. Otherwise an XML getserverinfo document is fetched over HTTP from a URL rebuilt
 * from the store id. Both parse paths call clearXMSFlags first, then write only keys whose flag
 * type is 2, and also save the server id. Failures become message strings passed back up, and only
 * a null message lets fetchAndStoreFlags record the refresh time.
 */
package com.pelvaro.work.featureflag;

import android.text.TextUtils;

import com.pelvaro.work.authcontroller.AuthManagerSingleton;
import com.pelvaro.work.authcontroller.AuthManagerUtility;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.discoveryservice.ServiceRecord;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.networkservices.mdm.MDMNetworkServiceClient;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.profile.ProfileManager;
import com.tellelin.autodiscovery.DiscoveryManager;
import com.tellelin.communication.ServletDef;
import com.tellelin.monitor.Monitor;
import com.tellelin.xml.ParsingXML;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.util.EntityUtils;

@SuppressWarnings("deprecation")
public class XmsFeatureAgent {
    private static final Logger mLogger = Logger.getLogger(XmsFeatureAgent.class);

    /**
     * This is called to refresh xms flags for Legacy MAM and Unified mode
     */
    public void fetchAndStoreFlags(String storeId) {
        String error;
        // The mode is compared to "LEGACY_MAM" by exact, case-sensitive equality; any other value,
        // including an unrecognised one, takes the getserverinfo path with storeId.
        if (WorkUtils.getServerMode(Monitor.getAppContext()).equals("LEGACY_MAM")) {
            mLogger.i("FeatureToggle: Legacy MAM deployment, use Store/discovery url");
            error = getFlagsForLegacyMam();
        } else {
            mLogger.i("FeatureToggle: Using getserverinfo for feature flags " + storeId);
            error = getFlagsForXMSServer(storeId);
        }

        // A null result means success. The legacy path also returns null when the user is not
        // logged on to the active store and nothing was fetched, so the refresh time is recorded
        // in that case too.
        if (error == null) {
            FlagSchedulerUtils.setLastSharedFlagRefreshTime(DateFormat.getDateTimeInstance().format(new Date()));
        } else {
            mLogger.d("FeatureToggle: Error in fetchAndStoreFlags: " + error);
        }
    }

    /**
     * Fetches the feature flags for legacy mode, pulling them from the store url
     *
     * @return error message
     */
    private String getFlagsForLegacyMam() {
        mLogger.d("FeatureToggle: Fetching XMS feature flags for LegacyMam");
        String errorMsg = null;
        boolean isValid;

        // Only fetch when already logged on to the active store
        isValid = AuthManagerUtility.verifyLogonStatusForStore(AuthManagerSingleton.getActiveStoreId());

        // On this path the storeId given to fetchAndStoreFlags is not used; logon is checked
        // against the active store id instead, and without it errorMsg stays null.
        if (isValid) {
            mLogger.d("Adding this to avoid featureflags to prompt for authentication screen");

            // Any exception from the profile lookup, the discovery call or parsing is caught below
            // and reported only as the returned message.
            try {
                // Fetch Profile
                ProfileData profile = ProfileManager.getProfile(AndroidDatabaseHelper.getHelper(Monitor.getAppContext()), 1);
                ServiceRecord sr;

                mLogger.d("FeatureToggle: LEGACY " + profile.getAccountServices().m_resourceAddress);
                DSClientExecutionContext execCtx = new DSClientExecutionContext(null, Monitor.getAppContext());

                // Fetch DiscoveryService
                sr = profile.getDiscoveryServicesClient(execCtx).getServiceRecord(execCtx);
                execCtx.throwIfCancelled();

                // Set new flags in preferences
                parseLegacyMamFlags(sr);
            } catch (Exception e) {
                errorMsg = "flagsForLegacyMam threw exception:" + e;
                mLogger.e("FeatureToggle: " + errorMsg);
            }
        }
        return errorMsg;
    }

    /**
     * Parse service record to update XMS feature flags and cache them.
     *
     * @param serviceRecord returned from discovery service client
     */
    public void parseLegacyMamFlags(ServiceRecord serviceRecord) {
        String currentSid = serviceRecord.m_serverId;

        // A null or empty m_serverId leaves the stored server id as it was; only a non-empty one
        // replaces it.
        if (!TextUtils.isEmpty(currentSid)) {
            mLogger.d("FeatureToggle: Setting Legacy m_serverId = " + currentSid);
            FlagSchedulerUtils.setServerId(currentSid);
        } else {
            mLogger.d("FeatureToggle: Legacy m_serverId " + serviceRecord.m_serverId);
        }

        // clearXMSFlags runs before any flag is written, so old XMS values are not merged with
        // this record's features.
        FeatureFlagController.clearXMSFlags();
        for (ServiceRecord.ServiceProperty serviceProperty : serviceRecord.m_features) {
            String key = serviceProperty.getKey();
            // Features whose flag type is not 2 are skipped. Values are mapped with
            // mapLdStateToInt here, while the getserverinfo path uses mapXmsStateStringToInt.
            if (FeatureFlagController.getFlagType(key) == 2) {
                FeatureFlagController.setXMSFlagInSharedPreferences(key,
                        FeatureFlagController.mapLdStateToInt(serviceProperty.getValue()));
            }
        }
    }

    /**
     * Fetches the feature flags from Xms
     *
     * @return returns the error message in case of error
     */
    private String getFlagsForXMSServer(String storeId) {
        String error = null;
        String failureMsg = "Failed to refresh XMS feature flags";
        // A storeId containing this marker is rejected without any network call.
        if (storeId.indexOf("//:0/zdm") != -1) {
            error = "FeatureToggle: " + failureMsg + ", invalid server address: ";
            mLogger.d(error);
        } else {
            // Exceptions from the request or parsing are caught and not rethrown; the caller only
            // gets the message, and the cause goes to the log.
            try {
                String xmlResponse = fetchFlagsNetworkRequest(storeId);
                mLogger.d("FeatureToggle: fetchFlagsNetworkRequest response " + xmlResponse);

                if (xmlResponse != null) {
                    parseServerCapabilities(xmlResponse);
                } else {
                    error = "FeatureToggle: fetchFlagsNetworkRequest response is null";
                    mLogger.d(error);
                }
            } catch (Exception e) {
                error = "FeatureToggle: " + failureMsg;
                mLogger.d("FeatureToggle: " + failureMsg, e);
            }
        }
        return error;
    }

    /**
     * Makes network call to get the xms flags from Xms server
     *
     * @return the result of the get request
     */
    public String fetchFlagsNetworkRequest(String storeId) throws Exception {
        String xmlResponse;
        // storeId is split into host, port, SSL flag and instance, and these are rebuilt into the
        // getserverinfo URL instead of requesting storeId itself.
        ServletDef sd = ServletDef.fromURL(storeId);
        String serverUrl = composeGetServerInfoRequest(sd.hostname, sd.port, sd.useSSL, sd.instance);

        mLogger.d("FeatureToggle: Fetching XMS feature flags " + serverUrl);

        try {
            // Prepare get
            MDMNetworkServiceClient netSvcClient = new MDMNetworkServiceClient(
                    DiscoveryManager.getCheckServerCert(Monitor.getAppContext()),
                    45000, false);
            netSvcClient.addHeader("Accept", "application/xml");

            xmlResponse = EntityUtils.toString(netSvcClient.get(serverUrl).getEntity());
        } catch (Exception e) {
            mLogger.e("FeatureToggle: XMS fetchFlagsNetworkRequest failed  " + serverUrl, e);
            // Rethrown after logging the URL so getFlagsForXMSServer turns it into its failure
            // message.
            throw e;
        }

        return xmlResponse;
    }

    /**
     * Formulates the compose server url for get request
     *
     * @return request url for get server info
     */
    public String composeGetServerInfoRequest(String hostname, int port, boolean useSSL, String instance) {
        String composedUrl;
        composedUrl = "http" + (useSSL ? "s" : "") + "://" + hostname + (port == -1 ? "" : ":"  + port);
        // A leading slash in instance is kept and none is added, so "/zdm" and "zdm" give the same
        // path.
        composedUrl = composedUrl + ((instance.indexOf('/') == 0) ? instance : ("/" + instance));
        return composedUrl + "/cxf/public/getserverinfo";
    }

    /**
     * Parse the server capabilities provided in xml
     *
     * @param xml from the get request
     */
    public void parseServerCapabilities(String xml) throws Exception {
        mLogger.d("FeatureToggle: parseServerCapabilities");

        try {
            ParsingXML parsingXml = new ParsingXML(xml);
            parsingXml.read(Monitor.getAppContext());

            // nom and valeur are used as parallel lists, the key at index i pairing with the value
            // at index i. If valeur is shorter than nom, valeur.get(i) throws, and the exception
            // is logged and rethrown after some flags may already be rewritten.
            ArrayList<String> nom = parsingXml.getNom();
            ArrayList<String> valeur = parsingXml.getValeur();

            // An empty value list is only logged; processing continues, so flags are still cleared
            // and nothing new is written.
            if (valeur.size() == 0) {
                mLogger.e("FeatureToggle: parseServerCapabilities: no values returned.");
            }
            FeatureFlagController.clearXMSFlags();

            for (int i = 0; i < nom.size(); i++) {
                String key = nom.get(i);
                String value = valeur.get(i);
                if (FeatureFlagController.getFlagType(key) == 2) {
                    FeatureFlagController.setXMSFlagInSharedPreferences(key,
                            FeatureFlagController.mapXmsStateStringToInt(value));
                }
                // This check is separate from the flag-type test, so a serverId key sets the
                // server id and, if its type is 2, is also stored as a flag.
                if (key.equals("serverId")) {
                    FlagSchedulerUtils.setServerId(value);
                }
            }
        } catch (Exception e) {
            mLogger.e("FeatureToggle: XMS parseServerCapabilities failed:: " + xml, e);
            throw e;
        }
    }
}
