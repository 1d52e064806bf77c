/*
 * Turns discovery-service JSON into a ServerInfo and into pinning maps that link a Base64 public
 * key to the host names it may serve. adsSetServerInfo copies fields from an already parsed
 * DiscoveryRecord and fills in defaults. Two decoders read certificates: decodeAndStore handles a
 * JSON array of flat certificate objects through org.json, and adsCertDecodeAndStore reparses the
 * whole response with Gson and walks cem.certs. Both decoders build one CertValues per certificate
 * and pass it through filterOutDuplicates, which merges host lists for certificates that share a
 * public key. In both decoders, parse errors are logged and the map built so far is returned,
 * which may be empty or partial.
 */
package com.tellelin.autodiscovery;

import android.text.TextUtils;

import com.pelvaro.work.log.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.tellelin.autodiscovery.model.Cert;
import com.tellelin.autodiscovery.model.DiscoveryRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This util class used to hide the ADS/JSON implementation and return parsed
 * content back
 */
public class ADSJsonRespUtil {

    private static final Logger logger = Logger.getLogger("ADSJsonRespUtil");
    private static final String TAG = ADSJsonRespUtil.class.getName();

    /**
     * decode cert (Old version of ADS)
     */
    public static Map<String, ArrayList<String>> decodeAndStore(
            String discoveredDomain, String jsonResponse) {
        Map<String, ArrayList<String>> mapOfCertsPinningInfo = new HashMap<>();
        if (!(jsonResponse == null || "".equals(jsonResponse))) {
            try {
                JSONArray jArrayObject = new JSONArray(jsonResponse);
                for (int iCtr = 0; iCtr < jArrayObject.length(); iCtr++) {
                    JSONObject jsonObject = jArrayObject.getJSONObject(iCtr);
                    Iterator<String> iterator = jsonObject.keys();
                    int id = 0;
                    String decDomainName = "";
                    String createdBy = "";
                    String updatedBy = "";
                    long createDate = 0;
                    long lastUpdate = 0;
                    String mdmi = "";
                    String certName = "";
                    String certContent = "";
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        if (key.equals("id")) {
                            id = jsonObject.getInt(key);
                        } else if (key.equals("domainName")) {
                            decDomainName = jsonObject.getString(key);
                        } else if (key.equals("createdBy")) {
                            createdBy = jsonObject.getString(key);
                        } else if (key.equals("updatedBy")) {
                            updatedBy = jsonObject.getString(key);
                        } else if (key.equals("createDate")) {
                            createDate = jsonObject.getLong(key);
                        } else if (key.equals("lastUpdate")) {
                            lastUpdate = jsonObject.getLong(key);
                        } else if (key.equals("mdmi")) {
                            if (!jsonObject.isNull(key)) {
                                mdmi = jsonObject.getString(key);
                            }
                        } else if (key.equals("certName")) {
                            certName = jsonObject.getString(key);
                        } else if (key.equals("certContent")) {
                            certContent = jsonObject.getString(key);
                        }
                    }
                    // Of these values, the CertValues constructor keeps only the domain name, the
                    // certificate name and the certificate content.
                    CertValues certValue = new CertValues(id, decDomainName, createdBy,
                            updatedBy, createDate, lastUpdate, mdmi, certName, certContent);
                    mapOfCertsPinningInfo = filterOutDuplicates(certValue, certName, discoveredDomain, mapOfCertsPinningInfo);
                }
            } catch (JSONException e) {
                logger.e("JSONException : ", e);
            }
        }
        return mapOfCertsPinningInfo;
    }

    /**
     * Builds the server info from a vNext DiscoveryService record.
     */
    public static ServerInfo adsSetServerInfo(DiscoveryRecord discoveryRecord)
            throws DiscoveryException {
        ServerInfo serverInfo;
        try {
            serverInfo = new ServerInfo();
            serverInfo.setHost(discoveryRecord.getCem().getInstance().getHostName());
            serverInfo.setPort(discoveryRecord.getCem().getInstance().getPortNumber());
            serverInfo.setTenant(discoveryRecord.getCem().getInstance().getName());
            // A missing useSSL value defaults to SSL on.
            serverInfo.setSsl(discoveryRecord.getCem().getInstance().getUseSSL() == null ? true
                    : discoveryRecord.getCem().getInstance().getUseSSL());
            serverInfo.setDomainName(discoveryRecord.getDomain().getName());
            serverInfo.setCheckServerCert(discoveryRecord.getCem().getRequireTrustedCA());
            if (discoveryRecord.getCem().getAppcAGUrl() != null) {
                String appcUrl = discoveryRecord.getCem().getAppcAGUrl();
                // An empty value, or the literal text "null" in any letter case, is stored as no
                // URL, the same as an absent field.
                if (TextUtils.isEmpty(appcUrl) || appcUrl.equalsIgnoreCase("null")) {
                    appcUrl = null;
                    serverInfo.setAppcOrAGUrl(appcUrl);
                } else {
                    serverInfo.setAppcOrAGUrl(appcUrl);
                }
            } else {
                serverInfo.setAppcOrAGUrl(null);
            }
            // Every ServerInfo built here is marked as UPN domain type.
            serverInfo.setDomainType(ServerInfo.DomainType.UPN);
            // If an App Controller or AG URL is present in the ADS response, use its CA check setting.
            if (!serverInfo.getCheckServerCert() && (serverInfo.getAppcOrAGUrl() != null)) {
                serverInfo.setCheckServerCert(discoveryRecord.getCem().getRequireTrustedCAAppc());
            }
            // An absent requireCertPinning or displayReenrollLink is treated as false, so neither
            // feature is turned on without an explicit value.
            if (discoveryRecord.getCem().getRequireCertPinning() != null) {
                serverInfo.setCertPinningRequired(discoveryRecord.getCem().getRequireCertPinning());
            } else {
                serverInfo.setCertPinningRequired(false);
            }
            // Populate value of m_allowReEnroll
            if (null != discoveryRecord.getCem().getDisplayReenrollLink()) {
                serverInfo.setAllowReEnroll(discoveryRecord.getCem().getDisplayReenrollLink());
            } else {
                serverInfo.setAllowReEnroll(false);
            }
            logger.d4("discovered: " + serverInfo);
        } catch (JsonSyntaxException e) {
            logger.e("parsing exception JSON ", e);
            throw new DiscoveryException(e);
        }
        return serverInfo;
    }

    /**
     * Decodes the certs of a vNext DiscoveryService response, keyed by public key.
     */
    public static Map<String, ArrayList<String>> adsCertDecodeAndStore(String discoveredDomain, String jsonResponse) {
        CertValues certValue = null;
        Map<String, ArrayList<String>> mapOfCertsPinningInfo = new HashMap<>();
        if (!(jsonResponse == null || "".equals(jsonResponse))) {
            try {
                Gson gson = new Gson();
                DiscoveryRecord discoveryRecord = gson.fromJson(jsonResponse, DiscoveryRecord.class);
                for (Cert cert : discoveryRecord.getCem().getCerts()) {
                    certValue = new CertValues(0, discoveryRecord.getDomain().getName(),
                            "", "", 0, 0, null, cert.getName(), cert.getCertContent());
                    mapOfCertsPinningInfo = filterOutDuplicates(certValue, cert.getName(), discoveredDomain, mapOfCertsPinningInfo);
                }
            } catch (Exception e) {
                logger.e("JSONException : ", e);
            }
        }
        return mapOfCertsPinningInfo;
    }


    /**
     * Mutates the given map and returns the same instance. The key is the certificate's Base64
     * public key, so certificates that share a key end up in one entry.
     */
    private static Map<String, ArrayList<String>> filterOutDuplicates(
            CertValues certValue, String certName,
            String discoveredDomain, Map<String, ArrayList<String>> mapOfCertsPinningInfo) {

        ArrayList<String> arrayHostnames = certValue.geAllCommonNames();
        String certHash = certValue.getCertPKStr();
        // If there was any problem to getting alternate host names then rely on the given domain
        if (arrayHostnames.isEmpty()) {
            arrayHostnames.add(discoveredDomain);
            logger.e("Error while getting common names from Cert : " + certName);
        }

        // If map already has the certHash with a host name list, the we need to append host names in the list
        if (mapOfCertsPinningInfo.get(certHash) != null) {
            logger.i("adding additional hosts for key (" +
                    arrayHostnames.toString() + ")" + " certName :" + certName);
            // Merging through a HashSet removes duplicates but does not keep order. Example: an
            // entry [a.example] merged with [a.example, b.example] gives the two names in
            // unspecified order.
            HashSet<String> finalHostnames = new HashSet<>();
            finalHostnames.addAll(mapOfCertsPinningInfo.get(certHash));
            finalHostnames.addAll(arrayHostnames);
            arrayHostnames = new ArrayList<>();
            arrayHostnames.addAll(finalHostnames);
        } else {
            logger.i("adding certs for key (" +
                    arrayHostnames.toString() + ")" + " certName :" + certName);
        }
        // The put replaces any previous list for this key with the merged list.
        mapOfCertsPinningInfo.put(certHash, arrayHostnames);
        return mapOfCertsPinningInfo;
    }
}
