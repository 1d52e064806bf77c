/*
 * Fetches ops-type feature flags for this device from a flag service and stores them through
 * FeatureFlagController. It also reports the stored client flag values back as bulk "feature"
 * events. Both requests carry a user JSON built from SHA-256 hashes of the device id, of
 * "username@customerId", and of a customer id. For the fetch, that JSON is Base64-encoded into the
 * URL path; for the upload, it is embedded in each event. Building the user has side effects: each
 * hash is also written to GenericSecretVault and passed to MDXAgent. The server address is read
 * from shared preferences on each use, and the derived user and customer ids are cached per
 * instance.
 */
package com.pelvaro.work.featureflag;

import android.content.Context;
import android.os.Build;
import android.util.ArrayMap;
import android.util.Base64;

import com.pelvaro.mdx.agent.subsystem.MDXAgent;
import com.pelvaro.work.Utils;
import com.pelvaro.work.analytics.AnalyticsHelper;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.networkservices.mdm.MDMNetworkServiceClient;
import com.pelvaro.work.security.GenericSecretVault;
import com.tellelin.Util;
import com.tellelin.monitor.Monitor;
import com.tellelin.service.ADSRefreshWakefulService;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class LaunchDarklyFeatureAgent {
    private static final Logger mLogger = Logger.getLogger(LaunchDarklyFeatureAgent.class);
    /**
     * Sent unchanged as the Authorization header of both the fetch and the bulk upload.
     */
    public static final String API_KEY = "api_key YOUR_MOBILE_KEY";
    /**
     * Preferences file and key of the flag service's address, scheme and host[:port], e.g.
     * "http://127.0.0.1:8080"; absent means the service's own host.
     */
    public static final String FLAG_SERVER_PREFS = "featureFlagServer";
    public static final String FLAG_SERVER_KEY = "serverAddress";
    private static final String DEFAULT_FLAG_SERVER = "https://app.launchdarkly.com";
    private static final String INSTANCE = "zdm";
    private static final String PORT = "443";
    /**
     * Lazily built caches. mUserId is only set once both a username and a customer id are known,
     * so a missing value is retried on the next call.
     */
    private String mUserId, mCustomerId;
    private Context mContext;

    public LaunchDarklyFeatureAgent(Context context) {
        mContext = context;
    }

    /**
     * Preferences are read on every call, so a changed address takes effect on the next request
     * without rebuilding the agent.
     */
    private String flagServer() {
        return mContext.getSharedPreferences(FLAG_SERVER_PREFS, Context.MODE_PRIVATE)
                .getString(FLAG_SERVER_KEY, DEFAULT_FLAG_SERVER);
    }

    public void commitFlags(Map<String, Integer> featureFlagResponse) {
        // update the sharedPref
        updateFlags(featureFlagResponse);

        String userResponse;
        try {
            userResponse = createBulkEventUploadRequest(API_KEY, flagServer() + "/mobile/events/bulk", getUser());
            if (userResponse != null) {
                mLogger.d("commitFlags(): Bulk event upload DONE.");
            }
        } catch (Exception e) {
            mLogger.e("commitFlags() Failed to create the use in the portal.");
        }
    }


    void updateFlags(Map<String, Integer> featureFlagResponse) {
        // Client flags are cleared before any entry is written. The refresh time is stamped only
        // after the loop, in the default locale's date-time format.
        FeatureFlagController.clearClientFlags();

        for (Map.Entry<String, Integer> entry : featureFlagResponse.entrySet()) {
            FeatureFlagController.setOpsFlagInSharedPreferences(entry.getKey(), entry.getValue());
        }
        mLogger.d("commitFlags(): DONE");

        FlagSchedulerUtils.setLastClientFlagRefreshTime(DateFormat.getDateTimeInstance().format(new Date()));
    }

    public Map<String, Integer> fetchFlags() {
        // An empty map is returned in three cases: when isCustomerNonFedRamp is false, when no
        // device id hash can be made, and when any step of the request or parse throws.
        if (!Utils.isCustomerNonFedRamp(mContext)) {
            mLogger.i("FeatureToggle: Not Fetching Launchdarkly feature flags for FedRAMP customers===========");
            return Collections.emptyMap();
        } else {
            mLogger.i("FeatureToggle: Fetching Launchdarkly feature flags===========");
            // This check also writes the hash to the vault and MDXAgent; getUser computes and
            // stores it again when the endpoint is built.
            if (getFFDeviceIdHash() == null) {
                mLogger.e("FeatureToggle: LaunchDarkly calls aborted, deviceId is null");
                return Collections.emptyMap();
            }

            String fetchFlagsEndpoint = null;
            try {
                String server = flagServer();
                fetchFlagsEndpoint = server + "/msdk/eval/users/" + getEncodedUser();
                return fetchFlags(new FeatureTaskParams(fetchFlagsEndpoint, server + "/mobile/events/bulk", API_KEY));
            } catch (Exception e) {
                mLogger.e("FeatureToggle: LaunchDarkly network requests failed::", e);
                return Collections.emptyMap();
            }
        }
    }

    public String getDeviceIdHash() {
        String deviceId = Util.getUniqueId(mContext);
        // Without a unique id there is no hash; otherwise the result is 64 uppercase hex
        // characters.
        if (deviceId == null) return null;
        String hashedDeviceId = getHashValue(deviceId);
        mLogger.d("FeatureToggle: hashedDeviceId " + hashedDeviceId);
        return hashedDeviceId;
    }

    private Map<String, Integer> fetchFlags(FeatureTaskParams featureTaskParams) throws Exception {
        try {
            // A null body is turned into an exception. Every failure is logged here and rethrown
            // to the public fetchFlags, which maps it to an empty map.
            String fetchFlagResponse = fetchFlagsNetworkRequest(featureTaskParams.getAuthHeader(), featureTaskParams
                    .getfetchFlagsEndpoint());
            // Parse the returned flag list
            if (fetchFlagResponse == null) {
                mLogger.e("FeatureToggle: fetchFlags response is null ");
                throw new Exception("FeatureToggle: BadJson returned by fetchFlags");
            }
            return parseFeatureFlagsList(fetchFlagResponse);
        }
        catch (Exception e)
        {
            mLogger.e("FeatureToggle: Failed to fetchflags from LaunchDarkly:: ", e);
            throw e;
        }
    }

    String fetchFlagsNetworkRequest(String authHeader, String fetchFlagsEndpoint) throws Exception {
        mLogger.i("FeatureToggle: Sending fetchFlagsNetworkRequest");
        try {
            // The HTTP status is not checked here; whatever body comes back is returned, and error
            // bodies are caught by the "message" check during parsing.
            MDMNetworkServiceClient client = new MDMNetworkServiceClient(false, 45000, false);
            client.addHeader("Authorization", authHeader);
            client.addHeader("Content-Type", "application/json");

            HttpResponse response;
            // Building a URL rejects a malformed endpoint with an exception before any request is
            // sent.
            URL endpoint = new URL(fetchFlagsEndpoint);
            String endpointUrl = endpoint.toExternalForm();
            mLogger.d("FeatureToggle: fetchFlagsNetworkRequest Endpoint:: " + endpointUrl);
            response = client.get(endpointUrl);
            String fetchFlagsResponse = EntityUtils.toString(response.getEntity());
            mLogger.d("FeatureToggle: fetchFlags response: " + fetchFlagsResponse);
            return fetchFlagsResponse;
        }
        catch (Exception e)
        {
            mLogger.e("FeatureToggle: LaunchDarkly fetchFlagsNetworkRequest failed:: ", e);
            throw e;
        }
    }

    Map<String, Integer> parseFeatureFlagsList(String featureFlagsJSON) throws Exception {
        try {
            if (featureFlagsJSON == null) {
                mLogger.e("FeatureToggle: featureflaglist items null");
                throw new Exception("FeatureToggle: BadJson returned by fetchFlags");
            }
            JSONObject jsonObject = new JSONObject(featureFlagsJSON);
            // An error body is detected by its "message" key. If that value is not a JSON object,
            // getJSONObject throws a JSONException, which is rethrown as well.
            if (jsonObject.has("message")) {
                JSONObject jsonError = jsonObject.getJSONObject("message");
                mLogger.e("FeatureToggle: error in parseAndStoreFlagList:" + jsonError);
                throw new Exception("FeatureToggle: Error returned by fetchFlags");
            }

            String key;
            Map<String, Integer> featureFlags = new ArrayMap<>();
            for (Iterator<String> iter = jsonObject.keys(); iter.hasNext(); ) {
                key = iter.next();
                // Keys whose type is not 3 are dropped. Values go through optString, so {"a":true}
                // gives mapLdStateToInt("true") for key "a" when "a" has type 3.
                if (FeatureFlagController.getFlagType(key) == 3)
                    //Only keep flags of the ops flag type
                    featureFlags.put(key, FeatureFlagController.mapLdStateToInt(jsonObject.optString(key)));
            }
            return featureFlags;
        } catch (JSONException exception) {
            mLogger.e("FeatureToggle: Unable to parse feature flags from LaunchDarkly::", exception);
            throw exception;
        }
    }


    private String getEncodedUser() throws Exception {
        try {

            String userJSON = getUser();
            // Base64 breaks lines every 76 characters. The URL-safe alphabet and stripping the
            // whitespace keep the value in a single path segment.
            String encoded = Base64.encodeToString(userJSON.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE)
                    .replaceAll("\\t", "")
                    .replaceAll("\\n", "")
                    .replaceAll(" ", "");
            return encoded;
        }
        catch (JSONException exception)
        {
            mLogger.e("FeatureToggle: Creating encoded user for LaunchDarkly failed::", exception);
            throw exception;
        }
    }

    private String getUser()
            throws JSONException {

        String user;
        JSONObject userObject;
        String timeString;
        // updatedAt is the current instant in UTC, in the pattern year-month-day, 'T',
        // hours:minutes:seconds.millis and a literal 'Z'.
        Date date = new Date();
        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        timeString = utcFormat.format(date);
        mLogger.d("FeatureToggle: Time is " + timeString);
        JSONObject customObject = getCustomUserProperties();
        userObject = new JSONObject();
        // The org.json put removes the key when the value is null, so a missing device, user or
        // customer hash leaves that field out of the user.
        userObject.put("key", getFFDeviceIdHash());
        userObject.put("name", getUserIdHash());
        userObject.put("custom", customObject);
        userObject.put("updatedAt", timeString);

        user = userObject.toString();
        mLogger.d("FeatureToggle: user object ***" + user + "***");
        return user;
    }


    private JSONObject getCustomUserProperties() throws JSONException {
        JSONObject customObject = new JSONObject();
        customObject.put("CustomerId", getCustomerIdHash());
        customObject.put("Platform", "Android");
        customObject.put("OS", Util.SDK_VERSION);
        // Manufacturer and model are joined by one space and uppercased; for example "Acme" and
        // "x1" become "ACME X1".
        customObject.put("Model", (Build.MANUFACTURER + " " + Build.MODEL).toUpperCase(Locale.getDefault()));
        customObject.put("Analytics", AnalyticsHelper.getClientId(Monitor.getAppContext()));
        customObject.put("Country", Locale.getDefault().getCountry());
        return customObject;
    }

    private String getFFDeviceIdHash() {
        // No caching: each call recomputes the hash and writes it to the vault and MDXAgent again.
        String hashedDeviceid = getDeviceIdHash();
        GenericSecretVault.setStringValue(mContext, "deviceId", hashedDeviceid);
        MDXAgent.setLDDeviceId(hashedDeviceid);
        return hashedDeviceid;
    }

    private String getUserIdHash() {


        // Once built, mUserId is reused. The username is read from the vault only until both it
        // and a customer id exist; if either is missing, null is returned and nothing is cached.
        if (mUserId == null) {
            String username = GenericSecretVault.getStringValue(Monitor.getAppContext(), "username");

            if (mCustomerId == null) mCustomerId = createCustomerId();

            if (mCustomerId == null || username == null) {
                return null;
            }
            mUserId = username + "@" + mCustomerId;
        }
        // The hash is recomputed, stored and passed to MDXAgent on every call, even when mUserId
        // is cached.
        String hashedUserId = getHashValue(mUserId);
        GenericSecretVault.setStringValue(mContext, "userId", hashedUserId);
        MDXAgent.setLDUserId(hashedUserId);
        mLogger.d("FeatureToggle: hashedUserid " + hashedUserId);
        return hashedUserId;
    }


    private String createCustomerId() {
        if (mCustomerId == null) {
            // Only the text before the first ':' of the server URL is kept, then PORT and INSTANCE
            // are appended; for example "abc:9000" gives "abc:443/zdm". A null URL leaves
            // mCustomerId null.
            String url = new ADSRefreshWakefulService().getServerURL(mContext.getApplicationContext());
            mLogger.d("FeatureToggle: createCustomerId from url:" + url);
            if (url != null)
                mCustomerId = url.split(":")[0] + ":" + PORT + "/" + INSTANCE;
        }
        mLogger.d("FeatureToggle: CustomerId:" + mCustomerId);
        return mCustomerId;
    }


    private String getCustomerIdHash() {
        String customerId = FlagSchedulerUtils.getServerId();
        mLogger.d("FeatureToggle: Server sent customerid " + customerId);

        // A customer id sent by the server is used exactly as given, without hashing. Only the
        // fallback, derived from the server URL, is hashed, and that path also fills mCustomerId
        // for getUserIdHash.
        if (customerId == null) {
        /* customerId was not found, use the URL */
            mCustomerId = createCustomerId();
            if (mCustomerId == null) {
                return null;
            }
            customerId = getHashValue(mCustomerId);
        }
        GenericSecretVault.setStringValue(mContext, "customerId", customerId);
        MDXAgent.setLDCustomerId(customerId);
        mLogger.d("FeatureToggle: hashedCustomerid: " + customerId);
        return customerId;
    }


    /**
     * The bytes come from the platform default charset. If SHA-256 is unavailable, the empty
     * string is returned instead of a hash.
     */
    String getHashValue(String value) {
        MessageDigest md;
        String hash = "";
        try {
            md = MessageDigest.getInstance("SHA-256");
            md.update(value.getBytes());
            byte[] bytes = md.digest();
            hash = bytesToHexString(bytes);
            mLogger.d("FeatureToggle: Hash Value: " + hash);
        } catch (NoSuchAlgorithmException exception) {
            mLogger.e("FeatureToggle: Failed to generate hash value :: ", exception);
            exception.printStackTrace();
        }
        return hash;
    }

    private String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xFF turns the signed byte into 0..255, and single digits are padded.
            // For example, -1 gives "FF" and 10 gives "a", which becomes "0A".
            String hex = Integer.toHexString(b & 0xFF);
            hex = hex.toUpperCase();
            if (hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    /**
     * Send Bulk Event Upload request to LaunchDarkly
     *
     * @param authKey API key for authentication
     * @param baseUrl URL of the bulk events endpoint
     * @param user    Json object of the user
     * @return The response body from the cloud
     * @throws Exception if the request fails or returns an error status
     */
    private String createBulkEventUploadRequest(String authKey, String baseUrl, String user) throws Exception {
        mLogger.i("FeatureToggle: Sending createUserNetworkRequest to: " + baseUrl);
        try {
            MDMNetworkServiceClient client = new MDMNetworkServiceClient(false, 45000, false);
            client.addHeader("Authorization", authKey);
            client.addHeader("Content-Type", "application/json");

            HttpResponse response;

            URL endpoint = new URL(baseUrl);
            String endpointUrl = endpoint.toExternalForm();
            mLogger.d("FeatureToggle: createUser URL:: " + endpointUrl);

            String eventInputString = createEventsRequest(user);
            mLogger.d("EVENT BULK UPDATE STRING " + eventInputString);
            client.setEntity(new StringEntity(eventInputString));

            response = client.post(endpointUrl);

            int returnCode = response.getStatusLine().getStatusCode();
            mLogger.d("FeatureToggle: createUser response status " + returnCode);

            // Any status of 300 or above counts as failure. The body is consumed first, and the
            // thrown exception is then wrapped by the catch below like every other error.
            if (returnCode >= HttpStatus.SC_MULTIPLE_CHOICES) {
                mLogger.e("Failed to create user, return code: " + returnCode);
                response.getEntity().consumeContent();
                throw new Exception();
            }

            String userResponseString;
            HttpEntity userResponseEntity = response.getEntity();
            // A successful status with no body is still treated as a failure.
            if (userResponseEntity == null) {
                mLogger.e("FeatureToggle: createUser response is null");
                throw new Exception("FeatureToggle: createUser response is null");
            }
            userResponseString = EntityUtils.toString(userResponseEntity, "UTF-8");
            mLogger.d("FeatureToggle: createUser extracted response:: " + userResponseString);
            return userResponseString;
        }
        catch (Exception e)
        {
            mLogger.e("FeatureToggle: LaunchDarkly createUserNetworkRequest failed:: ", e);
            // Every failure reaches the caller wrapped in a new Exception whose cause is the
            // original.
            throw new Exception(e);
        }
    }


    /**
     * Builds one event per entry in CLIENT_FEATURE_FLAGS, in list order, so an empty list yields
     * "[]".
     */
    private String createEventsRequest (String user) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        JSONObject request;
        for (int i = 0; i < FeatureFlagConstants.CLIENT_FEATURE_FLAGS.size(); i++) {
            request = new JSONObject();
            request.put("kind", "feature");
            // The user string is parsed again on each pass, so every event holds its own user
            // object.
            request.put("user", new JSONObject(user));
            String flag = FeatureFlagConstants.CLIENT_FEATURE_FLAGS.get(i);
            int flagState = FeatureFlagController.getFlagStatus(flag);
            // The stored integer state is sent as a boolean through mapIntStateToLd, the reverse
            // direction of mapLdStateToInt used when parsing.
            boolean featureToggleValue = FeatureFlagController.mapIntStateToLd(flagState);
            request.put("key", flag);
            request.put("value", featureToggleValue);
            jsonArray.put(request);
        }
        return jsonArray.toString();
    }
}
