package com.pelvaro.work.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvaro.mdx.agent.subsystem.MDXAgent;
import com.pelvaro.work.deliveryservices.clientcert.ClientCertResult;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.http.HttpFactory;
import com.pelvaro.work.log.Logger;
import com.tellelin.android.policy.PolicyCertificate;
import com.tellelin.android.policy.PolicyUtility;
import com.tellelin.certificate.Cert;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

/**
 * Responsible for fetching and storing AG user certificate.
 */
public class AGUserCertificateClient {
    private static final Logger logger = Logger.getLogger(AGUserCertificateClient.class);
    public static final String SHARED_PREF_AG_CERT = "agCert";
    private static final String SHARED_PREF_KEY_ID = "CertId";
    /**
     * The boolean is appended as the text "true" or "false". CertId is added only when an id is
     * known.
     */
    private static final String AG_USER_CERT_URL_PATH = "/cdg/getcredential?type=UserAuthForAG&overwrite=";

    /**
     * Retrieves AG user certificate from local store pre-fetches and stores one if does not exist
     *
     * @param context Android context
     * @return It returns AG user certificate if present in the local store otherwise retrieves from the server
     * @throws DeliveryServicesException
     */
    public static ClientCertificate getAGClientCertificate(Context context) throws DeliveryServicesException {
        // Null means no AG certificate is in the local store yet.
        ClientCertificate clientCert = Cert.getAGClientCertificate(context);
        if (clientCert == null) {
            fetchAndStoreCertificate(context);
        }
        // This re-reads the store instead of using the fetch result. It can still be null if the
        // fetch produced no policy.
        return Cert.getAGClientCertificate(context);
    }

    /**
     * Fetches AG user certificate from the server and saves in the local store
     *
     * @param context Android context
     * @throws DeliveryServicesException thrown when there was a problem fetching the certificate
     */
    private static void fetchAndStoreCertificate(Context context) throws DeliveryServicesException {
        // This uses the stored id and never overwrites. On first use the id is null, so the
        // request carries no CertId.
        fetchAndStoreCertificate(context, getCertificateId(context), false);
    }

    /**
     * Fetches AG user certificate from the server and saves in the local store
     *
     * @param context       Android context
     * @param certId        Cert Id of the certificate to be fetched
     * @param isCertRenewed When set to true it deletes the existing certificate and stores the new fetched one...
     *                      otherwise does nothing if the existing and new cert are the same
     * @throws DeliveryServicesException Thrown when there was a problem fetching the certificate
     */
    public static void fetchAndStoreCertificate(Context context, String certId, boolean isCertRenewed)
            throws DeliveryServicesException {
        logger.d("Calling fetchAndStoreCertificate with cert id " + certId + " overwirte " + isCertRenewed);

        PolicyCertificate policyCertificate = getAGUserCertificatePolicy(context, certId, isCertRenewed);
        // The policy is null after a non-200 response or a JSON parse failure. In either case
        // nothing in the store changes.
        if (policyCertificate != null) {
            // If new cert is fetched then delete the existing certificate
            if (isCertRenewed) {
                // The old certificate is deleted before the new one is saved, but only for a
                // renewal.
                Cert.deleteAGClientCert(context);
            }
            // Save the new cert id
            storeCertificateId(context, policyCertificate.getCertId());
            // The id is saved before the certificate data. A failure here leaves the new id stored
            // with the old or missing certificate.
            Cert.setAGClientCert(context, policyCertificate.getData(), policyCertificate.getSecret());
            if (WorkUtils.isCredentialStoreEnabled(context)) {
                // This reads back from the store, so MDX receives exactly what was saved. Nothing
                // is sent if the read returns null.
                ClientCertificate clientCert = Cert.getAGClientCertificate(context);
                if (clientCert != null) {
                    ClientCertResult clientCertResult = new ClientCertResult(clientCert);
                    logger.d("Calling updateAGCertInMDXCredentialsDictionary()");
                    MDXAgent.updateAGCertInMDXCredentialsDictionary(clientCertResult.createCertBundle());
                }
            }
        } else {
            logger.d("Not saving fetched cert, new cert id is the same as existing one");
        }
    }

    /*
     * Stores the certificate Id
     */
    private static void storeCertificateId(Context context, String certId) {
        logger.d("Stroing cert id " + certId);

        SharedPreferences certPrefs = context.getSharedPreferences(SHARED_PREF_AG_CERT, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = certPrefs.edit();
        editor.putString(SHARED_PREF_KEY_ID, certId);
        // apply() writes to disk asynchronously. getCertificateId in this process sees the new
        // value immediately.
        editor.apply();
    }

    /*
     * Returns stored certificate Id
     */
    public static String getCertificateId(Context context) {
        SharedPreferences certPrefs = context.getSharedPreferences(SHARED_PREF_AG_CERT, Context.MODE_PRIVATE);
        // Returns null when no id has been stored.
        return certPrefs.getString(SHARED_PREF_KEY_ID, null);
    }

    /**
     * Delete AG user certificate
     */
    public static void deleteCertificate(Context context) {
        String certId = getCertificateId(context);
        // Deletion depends on the stored id. Without an id, certificate data in Cert is left in
        // place.
        if (certId != null) {
            Cert.deleteAGClientCert(context);
            deleteCertificateId(context);
        }
    }

    /**
     * Delete the certificate id
     *
     * @param context Android context
     */
    public static void deleteCertificateId(Context context) {
        logger.d("Removing stored certificate id ");
        SharedPreferences certPrefs = context.getSharedPreferences(SHARED_PREF_AG_CERT, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = certPrefs.edit();
        // clear() removes every key in the "agCert" preferences, not just the id.
        editor.clear();
        editor.apply();
    }

    /**
     * Retrieves, parses AG user certificate policy from the server
     *
     * @param context       Android context
     * @param certId        Cert Id of the certificate fetched by the server
     * @param isCertRenewed When set to true it deletes the existing certificate and stores the new fetched one...
     *                      otherwise does nothing if the existing and new cert are the same
     * @return the parsed AGUserCertificatePolicy
     * @throws DeliveryServicesException Thrown when there was a problem fetching the certificate policy
     */
    private static PolicyCertificate getAGUserCertificatePolicy(Context context, String certId, boolean isCertRenewed)
            throws DeliveryServicesException {
        PolicyCertificate policyCertificate = null;
        String agUserCertPolicyJson = fetchAGUserCertificatePolicyJson(context, certId, isCertRenewed);
        if (agUserCertPolicyJson != null) {
            try {
                policyCertificate = PolicyUtility
                        .parseAGUserCertificatePolicy(agUserCertPolicyJson);
            } catch (JSONException e) {
                logger.e("Failed to parse AG user certificate policy", e);
            }
        }
        return policyCertificate;
    }

    /*
     * fetches AG user certificate policy Json from the server
     */
    private static String fetchAGUserCertificatePolicyJson(Context context, String certId, boolean isCertRenewed)
            throws DeliveryServicesException {
        String jsonResult = null;

        // Runs only when certificates exist, before Cert's key and trust managers are handed to
        // the HTTP client.
        if (Cert.haveCerts(context)) {
            Cert.getCertificates(context);
        }

        logger.d("Loading client cert ");
        HttpClient httpClient = HttpFactory.createHttpClientWithCustomClientAuth(Cert.getKeyManager(), Cert
                .getTrustManager(), 10000, 60000);

        String ZpsUrl = TellelinHelper.getServerInfo(context).getServer() + AG_USER_CERT_URL_PATH + isCertRenewed;
        if (certId != null) {
            // Example: server + "/cdg/getcredential?type=UserAuthForAG&overwrite=false&CertId=" +
            // certId.
            ZpsUrl = ZpsUrl + "&CertId=" + certId;
        }

        logger.d("endpointURl " + ZpsUrl);
        HttpGet tokenRequest = new HttpGet(ZpsUrl);
        try {
            HttpResponse accessTokenResponse = httpClient.execute(tokenRequest);
            // The body is read before the status is checked, so an error response can be logged.
            jsonResult = EntityUtils.toString(accessTokenResponse.getEntity());
            int statusCode = accessTokenResponse.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                logger.e("http status code " + statusCode);
                logger.e("Failed to fetch AG user certificate, returned response = " + jsonResult);
                // A non-200 status returns null. Transport errors throw instead, as shown below.
                jsonResult = null;
            }
        } catch (ClientProtocolException e) {
            throw new DeliveryServicesException(e);
        } catch (IOException e) {
            throw new DeliveryServicesException(e);
        }
        return jsonResult;
    }

}
