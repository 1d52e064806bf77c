/*
 * Keeps one cached controller per profile id and uses that profile's store-service client for two
 * requests. A GET fetches AAD client details and parses the JSON into an AADClientDetails. A POST
 * sends an authorization code and reports SUCCESS or FAIL. Instances come from getInstance, which
 * loads the profile once, so later calls for the same id share that controller and its profile
 * data. Both request URLs are read from the profile's account services at call time.
 */
package com.pelvaro.work.appmanagement;

import android.content.Context;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.storeservice.StoreServiceClient;
import com.pelvaro.work.deliveryservices.utilities.DSHttpResponse;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.profile.ProfileManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AADDeviceComplianceController {

    private final static Logger logger =
        Logger.getLogger(AADDeviceComplianceController.class);

    /**
     * Outcome of validateToken: only an HTTP 200 reply counts as SUCCESS, and every other status
     * is FAIL.
     */
    public enum TokenValidationResult {
        SUCCESS,
        FAIL,
    }

    private final ProfileData profileData;

    /**
     * JSON keys that must all be present, as strings, in the client-details response body.
     */
    private final static String AAD_CLIENT_ID = "aadClientId";
    private final static String AAD_REDIRECT_URI = "aadRedirectUri";
    private final static String AAD_MODE = "aadMode";

    /**
     * Cache keyed by profile id. It is only touched inside the synchronized getInstance and
     * nothing here removes entries, so a profile's data is captured at its first lookup.
     */
    private final static HashMap<Integer, AADDeviceComplianceController> controllers = new HashMap<Integer, AADDeviceComplianceController>();


    /**
     * An id of -1 is rejected as profile-not-found before the cache is consulted. A cache hit
     * returns the existing controller; on a miss the profile is read from the database, wrapped
     * and stored.
     */
    public synchronized static AADDeviceComplianceController getInstance(Context context, int profileId) throws DeliveryServicesException {
        if (profileId == -1) {
            throw new DeliveryServicesException(AsyncTaskStatus.StatusProfileNotFound);
        }

        if (controllers.containsKey(profileId)) {
            return controllers.get(profileId);
        }

        ProfileData profileData = ProfileManager.getProfile(AndroidDatabaseHelper.getHelper(context), profileId);
        AADDeviceComplianceController tmp = new AADDeviceComplianceController(profileData);
        controllers.put(profileId, tmp);
        return tmp;
    }

    /**
     * Protected so that callers normally obtain instances through getInstance's cache rather than
     * building duplicates.
     */
    protected AADDeviceComplianceController(ProfileData profileData) {
        this.profileData = profileData;
    }

    /**
     * The whole body is read as UTF-8 before the status is checked, so that the server's error
     * text can be logged. Any status other than 200 becomes an IOException. On 200, a missing key
     * or a non-object body makes the JSON parsing throw JSONException.
     */
    public AADClientDetails getAADClientInfo(DSClientExecutionContext executionContext) throws IOException, DeliveryServicesException, JSONException {
        StoreServiceClient storeServiceClient = profileData.getStoreServiceClient(executionContext);
        final String getUrl = profileData.getAccountServices().m_aADDeviceComplianceGetClientDetails;
        DSHttpResponse response = storeServiceClient.get(executionContext, new URL(getUrl));
        String tmp = IOUtils.toString(response.getContent(), StandardCharsets.UTF_8.name());
        if (response.getStatusCode() != HttpURLConnection.HTTP_OK) {
            logger.e("Exception occurred while getting the AAD client details from server: " + tmp);
            throw new IOException("Exception occurred while getting the AAD client details from server");

        }
        logger.d("Got the AAD client details from the server");
        JSONObject details = new JSONObject(tmp);

        String clientId = details.getString(AAD_CLIENT_ID);
        String redirectURI = details.getString(AAD_REDIRECT_URI);
        String mode = details.getString(AAD_MODE);

        AADClientDetails aadClientDetails = new AADClientDetails();
        aadClientDetails.setClientId(clientId);
        aadClientDetails.setRedirectURI(redirectURI);
        aadClientDetails.setMode(mode);
        return aadClientDetails;
    }

    /**
     * Builds the body by hand, so an auth code abc is sent as {"code": "abc"}. A non-200 status is
     * not thrown: the body is read, logged as the error message and FAIL is returned. Exceptions
     * from building the URL or from the post itself still propagate.
     */
    public TokenValidationResult validateToken(DSClientExecutionContext executionContext, String authCode) throws IOException, DeliveryServicesException {
        StoreServiceClient storeServiceClient = profileData.getStoreServiceClient(executionContext);
        final String postUrl = profileData.getAccountServices().m_aADDeviceComplianceValidateToken;
        // Quote the code so that it cannot alter the JSON body
        DSHttpResponse response = storeServiceClient.post(executionContext, new URL(postUrl), null, "{" + "\"code\": " + JSONObject.quote(authCode) + "}");
        logger.d("AAD Token validation response code: " + response.getStatusCode());
        if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
            return TokenValidationResult.SUCCESS;
        }
        String errorMsg = IOUtils.toString(response.getContent(), StandardCharsets.UTF_8.name());
        logger.e("AAD Token validation error message: " + errorMsg);
        return TokenValidationResult.FAIL;
    }
}
