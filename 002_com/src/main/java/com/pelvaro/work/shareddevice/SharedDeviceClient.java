/*
 * Sends shared-device check-in and check-out requests to the server as JSON, through an HTTP
 * client built with the device's client certificate, and turns each reply into local shared-device
 * state. checkInUser and checkOutUser build the request fields, and both pass them to
 * doCheckAction. On a 200 or 409 reply, doCheckAction records the checked-in user, the server's
 * sharedStatus and the enroller flag. For check-in on MAM+MDM servers it also starts doMAMLogIn.
 * The static m_context and m_serverType are shared between calls: checkInUser sets both, while
 * checkOutUser sets only the context. The caller gets back an HTTP status code and reads any
 * further detail from the stored sharedStatus.
 */
package com.pelvaro.work.shareddevice;

import com.pelvaro.work.ServerType;
import com.pelvaro.work.analytics.AnalyticsHelper;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.common.androidkeystore.crypto.Utils;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.helpers.SiteHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.http.HttpFactory;
import com.pelvaro.work.job.SimpleNetworkCallJob;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.presenters.impl.AuthControllerPresenterImpl;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.profile.ProfileManager;
import com.pelvaro.work.security.GenericSecretVault;
import com.pelvaro.work.security.exception.InvalidEntropyException;
import com.melveren.npcommon.util.User;
import com.tellelin.certificate.Cert;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SharedDeviceClient {

    private static final Logger logger = Logger
            .getLogger(SharedDeviceClient.class);

    /**
     * Key of the integer read from a 409 reply body; the value is stored through
     * SharedDevice.setStatus, and the switch-user task reads it back later.
     */
    private static final String RESPONSE_PARAMETER_SHARED_STATUS = "sharedStatus";

    private static final String CHECK_IN_URL_PATH = "/shareddevice/doCheckin";
    private static final String CHECK_OUT_URL_PATH = "/shareddevice/doCheckout";
    private static final String RESPONSE_PARAMETER_USERNAME = "username";
    private static final String CREDENTIAL_USERNAME = "username";
    /**
     * The password is sent under this JSON key, and doCheckAction reads it back from the built
     * JSON object to hand it to doMAMLogIn.
     */
    private static final String CREDENTIAL_UNIQUE_KEY = "userpassword";

    /**
     * Set by each public entry point and read again when a 409 reply with status 99 starts the
     * follow-up check-out.
     */
    private static DSClientExecutionContext m_context;
    /**
     * Only checkInUser sets this, so a check-out keeps the value from the last check-in, or null
     * if there was none. It only gates doMAMLogIn on the check-in path.
     */
    private static ServerType m_serverType = null;

    public static int checkInUser(DSClientExecutionContext context,
                                  ServerType serverType,
                                  String username,
                                  String password,
                                  int profileId)
            throws DeliveryServicesException {
        m_context = context;
        m_serverType = serverType;
        ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(2);
        // The username is normalized before it is sent, and this normalized form is what
        // doCheckAction later stores as the checked-in user.
        username = User.normalize(username);
        nameValuePairs.add(new BasicNameValuePair(CREDENTIAL_USERNAME, username));
        nameValuePairs.add(new BasicNameValuePair(CREDENTIAL_UNIQUE_KEY, password));

        // A 409 reply with sharedStatus 2 or 3 is handled as checked in as well, so both 200 and
        // 409 can come back after a check-in that took effect.
        return doCheckAction(context, CHECK_IN_URL_PATH, nameValuePairs, profileId);
    }

    public static int checkOutUser(DSClientExecutionContext context, String username) throws DeliveryServicesException {
        m_context = context;
        ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(2);
        username = User.normalize(username);
        nameValuePairs.add(new BasicNameValuePair(CREDENTIAL_USERNAME, username));
        // The -1 profile id is never used on this path, because the MAM login only runs for
        // check-in.
        return doCheckAction(context, CHECK_OUT_URL_PATH, nameValuePairs, -1);
    }

    // common method which does the job of User check-in and Check-out.
    private static int doCheckAction(DSClientExecutionContext context, String checkActionUrlPath,
                                     ArrayList<BasicNameValuePair> nameValuePairs, int profileId) throws DeliveryServicesException {
        logger.d("Loading device certificate ");
        // Certificates are loaded into Cert only when present; getKeyManager and getTrustManager
        // below are called in either case.
        if (Cert.haveCerts(context.getApplicationContext())) {
            Cert.getCertificates(context.getApplicationContext());
        }
        HttpClient httpClient = null;
        int responseStatusCode = -1;
        // This method owns the client until it is shut down on each exit path, or handed to the
        // status-sync job at the end.
        httpClient = HttpFactory.createHttpClientWithCustomClientAuth(Cert.getKeyManager(),
                Cert.getTrustManager(), 10000, 60000);
        httpClient.getParams().setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, HTTP.UTF_8);

        String url = TellelinHelper.getServerInfo(context.getApplicationContext()).getServer() + checkActionUrlPath;
        logger.d("Shared device check action endpoint URL " + url);

        try {
            JSONObject jsonObject = new JSONObject();
            // putOpt leaves out entries with a null value, so a null password drops its key; a
            // later getString on that key throws JSONException, which the surrounding handler only
            // logs.
            for (BasicNameValuePair nameValuePair : nameValuePairs) {
                jsonObject.putOpt(nameValuePair.getName(), nameValuePair.getValue());
            }
            HttpPost httpPost = new HttpPost(url);
            String jsonString = jsonObject.toString();
            StringEntity stringEntity = new StringEntity(jsonString, HTTP.UTF_8);
            stringEntity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,
                    "application/json"));
            httpPost.setEntity(stringEntity);

            HttpResponse httpResponse = httpClient.execute(httpPost);
            responseStatusCode = httpResponse.getStatusLine().getStatusCode();

            if (responseStatusCode == HttpStatus.SC_OK) {
                logger.d("device check action successfully called!");
                // This is a reference comparison, true only when the caller passed the
                // CHECK_IN_URL_PATH constant itself, as checkInUser does. A 200 reply to a
                // check-out changes no local state here.
                if (checkActionUrlPath == CHECK_IN_URL_PATH) {
                    String inputUsername = jsonObject.getString(CREDENTIAL_USERNAME);
                    SharedDevice.setCheckedInUsername(context.getApplicationContext(), inputUsername);
                    AnalyticsHelper.sendCustomEvent("Authentication", "SDCheckedIn");
                    // MAM login runs only for MAM+MDM servers that report shared-device
                    // capability, and only after the username has been stored.
                    if (m_serverType == ServerType.MAM_MDM_TYPE && WorkUtils.isXMESharedDevicesCapable(context.getApplicationContext())) {
                        doMAMLogIn(context, inputUsername, jsonObject.getString(CREDENTIAL_UNIQUE_KEY), profileId);
                    }
                    // The enroller flag is true only when the stored name equals the enroller
                    // username exactly; String.equals is case-sensitive.
                    if (inputUsername.equals(SharedDevice.getEnrollerUsername(context.getApplicationContext()))) {
                        SharedDevice.setEnrollerCheckedIn(true);
                    } else {
                        SharedDevice.setEnrollerCheckedIn(false);
                    }
                }
            } else if (responseStatusCode == HttpStatus.SC_BAD_REQUEST) {
                logger.e("device check action call failed, missing username or password");
            } else if (responseStatusCode == HttpStatus.SC_UNAUTHORIZED) {
                logger.e("device check action call failed, username/password combination incorrect or user missing");
            } else if (responseStatusCode == HttpStatus.SC_CONFLICT) {
                // The body is read only for 409. Its sharedStatus is stored before any branch, so
                // it is kept even when the check action did not happen.
                try {
                    String responseBody = EntityUtils.toString(httpResponse.getEntity());
                    JSONObject checkOutJsonObject = new JSONObject(responseBody);
                    int statusCode = checkOutJsonObject
                            .getInt(RESPONSE_PARAMETER_SHARED_STATUS);
                    logger.i("sharedStatus code:" + statusCode);
                    SharedDevice.setStatus(context.getApplicationContext(), statusCode);
                    // For check-in, statuses 2 and 3 get the same local handling as a 200 reply,
                    // but the method still returns 409. Example: a check-in answered with 409 and
                    // sharedStatus 3 stores the username and the enroller flag, then returns 409.
                    if (checkActionUrlPath == CHECK_IN_URL_PATH
                            && (statusCode == 2 || statusCode == 3)) {
                        String inputUsername = jsonObject.getString(CREDENTIAL_USERNAME);
                        SharedDevice.setCheckedInUsername(context.getApplicationContext(), inputUsername);
                        AnalyticsHelper.sendCustomEvent("Authentication", "SDCheckedIn");
                        if (m_serverType == ServerType.MAM_MDM_TYPE && WorkUtils.isXMESharedDevicesCapable(context.getApplicationContext())) {
                            doMAMLogIn(context, inputUsername, jsonObject.getString(CREDENTIAL_UNIQUE_KEY), profileId);
                        }
                        if (inputUsername.equals(SharedDevice.getEnrollerUsername(context.getApplicationContext()))) {
                            SharedDevice.setEnrollerCheckedIn(true);
                        } else {
                            SharedDevice.setEnrollerCheckedIn(false);
                        }
                    } else {
                        logger.e("device check action call failed, device not shared or existing check action pending");
                        logger.d("SharedDevice status code: " + statusCode);

                        // Status 99 shuts this client down, runs a check-out with an empty
                        // username through checkOutUser, and returns that call's status in place
                        // of 409. This applies to both check-in and check-out replies.
                        if (statusCode == 99){
                            logger.d("Another user checked in. Checking out without username");
                            httpClient.getConnectionManager().shutdown();
                            return checkOutUser(m_context, "");
                        }

                        // Status 4 only triggers a policy refresh, and the method still returns
                        // 409.
                        if (statusCode == 4){
                            logger.i("stuck at check out pending, do refresh policy");
                            TellelinHelper.refreshMDMPolicies(context.getApplicationContext());
                        }
                    }
                } catch (JSONException e) {
                    logger.e("JSONObject exception" + e);
                } catch (DeliveryServicesException e) {
                    throw e;
                } catch (Exception e) {
                    logger.w("", e);
                }
            } else if (responseStatusCode == HttpStatus.SC_PRECONDITION_FAILED) {
                logger.e("device check action call failed, device not enrolled");
            } else if (responseStatusCode == HttpStatus.SC_EXPECTATION_FAILED) {
                logger.e("device check action call failed, could not fetch client certificate");
            } else {
                logger.e("device check action call failed http status code " + responseStatusCode);
            }
            // Releases the reply body so the connection can be reused; for 409 the body has
            // already been read above.
            if (httpResponse.getEntity() != null) {
                httpResponse.getEntity().consumeContent();
            }
        } catch (JSONException e) {
            logger.e("JSONObject exception" + e);
        } catch (ClientProtocolException e) {
            httpClient.getConnectionManager().shutdown();
            throw new DeliveryServicesException(e);
        } catch (UnknownHostException e) {
            httpClient.getConnectionManager().shutdown();
            throw new DeliveryServicesException(e);
        } catch (IOException e) {
            httpClient.getConnectionManager().shutdown();
            throw new DeliveryServicesException(e);
        }

        // Sync the shared device status with the server after a successful or conflicting check action
        if (SharedDevice.isXMESharedDevice(context.getApplicationContext())
                && (responseStatusCode == HttpStatus.SC_OK || responseStatusCode == HttpStatus.SC_CONFLICT)) {
            SimpleNetworkCallJob.scheduleOneTimeJobToUpdateXMESharedDeviceStatus("simpleNetworkCall_sharedDeviceStatus", httpClient);
        } else {
            httpClient.getConnectionManager().shutdown();
        }
        return responseStatusCode;
    }

    /**
     * Acts only on XME shared devices. It stores the username in the vault and in direct-boot
     * preferences, and the password through SiteHelper. It then runs online auth on the singleton
     * AuthControllerPresenterImpl in shared-device login mode. Each stage catches its own errors,
     * so a failed password save still lets auth run, and no failure reaches the caller.
     */
    public static void doMAMLogIn(DSClientExecutionContext context, String username, String password,int profileId) {
        if (SharedDevice.isXMESharedDevice(context.getApplicationContext())) {
            logger.i("doMAMLogIn");
            GenericSecretVault.setStringValue(context.getApplicationContext(), "username", username);

            Utils.putString(Utils.getDirectbootSharedPref(), "username", username, true);
            try {
                SiteHelper.savePasswordToVaultDuringFTU(password);
            } catch (InvalidEntropyException e) {
                logger.e("Exception in getting/saving password from/to vault", e);
            }

            try {
                final AuthControllerPresenterImpl auth = AuthControllerPresenterImpl.getInstance();
                // Profile data is loaded only when the presenter has none, so an existing profile
                // is kept even when profileId names a different one.
                if (auth.getProfileData() == null) {
                    // A -1 id is replaced by getModifiedProfileId before the database lookup; any
                    // other id is used as given.
                    if (profileId == -1) {
                        // get a valid profile id
                        profileId = WorkUtils.getModifiedProfileId(profileId);
                        logger.d("profileData is null and profileId is -1, set profileId to " + profileId);
                    }
                    ProfileData profileData = ProfileManager.getProfile(AndroidDatabaseHelper.getHelper(context.getApplicationContext()), profileId);
                    auth.initWithProfileData(profileData);
                }
                // Context and login mode are set on every call, before doAuth, whether or not
                // profile data was just loaded.
                auth.setExecutionAndAppContext(context);
                auth.setSharedDeviceLoginMode();
                auth.doAuth(AuthControllerPresenterImpl.DO_ONLINE_AUTH, null, null);
            } catch (Exception e) {
                logger.e("Exception in online auth for Shared Device MAM login", e);
            }
        }
    }

}
