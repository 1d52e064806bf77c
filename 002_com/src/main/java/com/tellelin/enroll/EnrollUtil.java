/*
 * Talks to the enrollment server over HTTP and turns its replies into stored device settings.
 * checkLogin builds a form body from CheckLoginParams, sends it through one of two network clients
 * chosen by the token type, then passes the reply through parseResult and getStatus, and may
 * finish a SAML login when the server answers 302. fetchGetServerInfo and checkDefautEnroll return
 * the server-info XML, which parseEnrollModesAndSharedWorkProperties caches and spreads into
 * WorkUtils, MDMSharedPrefUtils and Logger. The terms-and-conditions methods ask the server for a
 * JSON description, download the PDF it names, and publish the details through KernelService.
 * Shared state includes the static lastSessionId, which only checkLogin writes, and the
 * EnrollUtil_prefs file that holds the T and C acceptance flag; the network methods call
 * Util.mustBeBackground and so must run off the UI thread.
 */
package com.tellelin.enroll;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.pelvaro.auth.impl.TokenData;
import com.pelvaro.work.EMM.EMMUtil;
import com.pelvaro.work.authcontroller.AuthManagerSingleton;
import com.pelvaro.work.certificatehandling.exceptions.CertificateMismatchException;
import com.pelvaro.work.common.Constants;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.androidkeystore.crypto.Utils;
import com.pelvaro.work.common.discover.multimode.MultiModeFactory;
import com.pelvaro.work.common.discover.multimode.utils.Failure;
import com.pelvaro.work.common.discover.multimode.utils.Result;
import com.pelvaro.work.common.discover.multimode.utils.Success;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.DeliveryServiceClient;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.work.job.SafetyNetAttestJob;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.networkservices.mdm.MDMNetworkServiceClient;
import com.pelvaro.work.security.GenericSecretVault;
import com.pelvaro.work.shareddevice.SharedDevice;
import com.pelvaro.work.xmhl.XmhlApi;
import com.pelvaro.workspace.ssolibaccessor.SSOData;
import com.google.gson.Gson;
import com.melveren.npcommon.util.User;
import com.tellelin.Util;
import com.tellelin.android.saml.SAMLAuthentication;
import com.tellelin.autodiscovery.DiscoveryManager;
import com.tellelin.autodiscovery.NetworkDiscoveryException;
import com.tellelin.communication.KernelService;
import com.tellelin.communication.SHTP;
import com.tellelin.communication.SimpleHttpClientFactory;
import com.tellelin.enroll.checklogin.CheckLoginParams;
import com.tellelin.enroll.checklogin.CheckLoginResult;
import com.tellelin.enroll.checklogin.LoginStatusParser;
import com.tellelin.enroll.checklogin.LoginStatusResult;
import com.tellelin.enroll.checklogin.UserStatus;
import com.tellelin.gui.MDMSharedPrefUtils;
import com.tellelin.xml.ParsingXML;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  An utility class to communicate with server
 *
 */
public class EnrollUtil {
  /**
   * Tagged with the simple class name; every method here logs through this one static logger,
   * including usernames, URLs and whole server replies at debug level.
   */
  private static final Logger logger = Logger.getLogger(EnrollUtil.class.getSimpleName());

    /**
     * XML status tags
     */
    public static final String XML_STATUS_TAG = "<status>OK</status>";
    /**
     * Logon type KEYS
     */
    public  static final String KEY_ENROLL_MODE_USERNAME = "enrollmentUsername";
    /**
     * Each KEY_ENROLL_MODE_* string is compared with a property name in the server-info XML, and
     * only these three become keys in the map that parseEnrollModesAndSharedWorkProperties
     * returns.
     */
    public static final String KEY_ENROLL_MODE_PIN = "enrollmentPIN";
    /**
     * The server property and the preference written for it are both for the password mode:
     * parseEnrollModesAndSharedWorkProperties stores its value through
     * setSharedPrefWorkEnrollModePassword.
     */
    public static final String KEY_ENROLL_MODE_UNIQUE_KEY = "enrollmentPassword";
    /**
     * Its value is parsed with Boolean.parseBoolean and handed to WorkUtils.setMultiModeEnabled.
     */
    public  static final String KEY_MULTI_MODE_ENABLED = "multiModeEnabled";

    /**
     * shared Pref Keys
     */
    public static final String TANDC_AcceptanceStatusPrefTag = "TANDC_AcceptanceStatus";
    /**
     * clearTANDCAcceptanceStatus wipes this whole file, so any other key stored under this file
     * name is lost along with the acceptance flag.
     */
    public static final String SHARED_PREFS = "EnrollUtil_prefs";
    /**
     * Used as the form field name for the PIN in the checkLogin body, and it is added only when
     * the params say PIN verification is required.
     */
    public static final String TWO_FACTOR_PIN = "twoFactorPin";

    /**
     * AUTHORIZATION and BEARER are joined in checkLogin for token type 1; the trailing space in
     * BEARER gives a header value of the form "Bearer <token>".
     */
    static final String AUTHORIZATION = "Authorization";
    static final String BEARER = "Bearer ";
    /**
     * This header carries CheckLoginParams.getCemAuthToken() and is only added on the
     * MDMNetworkServiceClient path, never when the token type is 3.
     */
    public static final String CEM_AUTH_UNIQUE_ID = "Cem-Auth-Unique-Id";
    /**
     * checkLogin synchronizes on this object, so concurrent login checks in the process run one
     * after another; it is public, so any other code locking it also waits on them.
     */
    public static final Integer lock = 0;
    /**
     * Read by isAccountDeletionStarted from either the direct-boot preferences or the FileConn
     * preferences, with false as the default in both.
     */
    public static final String ACCOUNT_DELETION_STARTED = "accountDeleteStatus";
    /**
     * Despite the constant name, the property's value is stored through WorkUtils.setCemAuthServer
     * after Boolean.parseBoolean.
     */
    public static final String KEY_CEM_AUTH_UNIQUE_ID_ENABLED = "multiModeMfaEnabled";

    // SFAAS URL
    public static final String KEY_SFAAS_STORE_URL = "sfaas.store.url";
    /**
     * The value of this property is held until the whole XML has been walked, and is then stored
     * only if the mobile app aggregation v2 indicator is ON.
     */
    public static final String KEY_ATHENA_AUTH_DOMAIN = "athena.auth.domain";
    /**
     * Its value is a comma-separated list; a single "ON" entry, in any case, makes the stored
     * indicator ON, otherwise it is OFF.
     */
    public static final String KEY_MOBILE_APP_AGGREGATION_V2 = "mobile.app.aggregation.v2";

    /**
     * Stored unchanged through WorkUtils.setCustomerEnvironment.
     */
    public static final String KEY_CUSTOMER_ENVIRONMENT = "customer.environment";

    /**
     * Parsed with Boolean.parseBoolean and stored as whether SAML auth should use the email
     * address.
     */
    public static final String KEY_AFW_USE_EMAIL_FOR_SAML = "afw.saml.use.email";
    /**
     * Stored unchanged through WorkUtils.setEnrollmentType.
     */
    public static final String KEY_ENROLLMENT_TYPE = "enrollmentType";

    /**
     * Stored unchanged as the server version string.
     */
    public static final String KEY_ENROLL_SERVER_VERSION = "serverVersion";
    public static final String KEY_SERVER_CAPABILITY_TAG = "serverCaps";

    public static final String KEY_WORK_SHARED_MDM_ENROLL_REQUIRED = "mdm_required_flag";
    public static final String KEY_WORK_SHARED_SUPPORT_EMAIL = "me_at_work_support_email";
    public static final String KEY_WORK_SHARED_SUPPORT_PHONE = "me_at_work_support_phone";
    public static final String KEY_WORK_SHARED_GTA_URL = "go_to_assist_me_at_work_url";
    public static final String KEY_WORK_SHARED_GTA_EMAIL = "go_to_assist_support_email";
    /**
     * Values with the LIC_MODE_ prefix are cut down to the bare mode before storing; see the
     * server_mode branch in parseEnrollModesAndSharedWorkProperties.
     */
    public static final String KEY_WORK_SHARED_SERVER_MODE = "server_mode";
    public static final String KEY_WORK_SHARED_AG_URL = "ag_url";
    public static final String KEY_WORK_SHARED_APPC_URL = "appc_url";
    public static final String KEY_WORK_SHARED_SUPPORT_UPLOAD_DEVICE_LOG_ENABLED = "device_logs_to_IT_help_desk";
    public static final String KEY_WORK_SHARED_SUPPORT_ON_FAILURE_USE_EMAIL = "on_failure_use_email";
    public static final String KEY_WORK_SHARED_SUPPORT_LOG_UPLOAD_UNIQUE_ID_REQUEST_URL = "device_logs_upload_url";
    public static final String KEY_WORK_SHARED_AG_USER_CERT_ENABLED = "AgClientCertEnabled";
    public static final String KEY_WORK_SHARED_APP_DOWNLOAD_TRACK_ENABLED = "AppPreambleEnabled";
    /**
     * A change of this flag between replies starts or cancels the SafetyNetAttestJob jobs; an
     * unchanged value does nothing.
     */
    public static final String KEY_SAFETYNET_ATT_ENABLED = "safetynet_attestation_enabled";
    /**
     * Stored unchanged as a raw string through WorkUtils.setTiffanyStoreHeaders.
     */
    public static final String KEY_TIFFANY_STORE_HEADERS = "tiffanyStoreHeaders";
    /**
     * Set to null at the start of every checkLogin and filled only after a successful SAML
     * authentication, so after any other outcome it reads null; it is written while holding lock.
     */
    public static String lastSessionId;

    public static final String KEY_SERVER_CAPABILITIES_TAG = "serverCapabilities";
    public static final String KEY_SERVER_CAPABILITY_NEW_TAG = "serverCapabilities";
    /**
     * The server-info properties X1WUI, REQ_APPS_V2 and XMESD are each parsed as booleans and
     * stored as a web UI, required apps and shared devices capability.
     */
    public static final String KEY_ENROLL_CAPABILITY_X1_WEBUI = "X1WUI";
    public static final String KEY_WORK_REQUIRED_APPS_V2 = "REQ_APPS_V2";
    public static final String KEY_XME_SHARED_DEVICES_FLAG = "XMESD";
    /**
     * Sent as the enrollmentMode form field, together with isCopeCapable, only when the device is
     * in device owner mode.
     */
    public static final String CHECKLOGIN_ENROLL_MODE_DEVICEOWNER= "deviceOwner";
    public static final String CHECKLOGIN_ENROLL_MODE_PROFILE_OWNER= "profileOwner";
    public static final String CHECKLOGIN_ENROLL_MODE_COPE= "cope";
    public static final String CHECKLOGIN_ENROLL_MODE_COSU= "cosu";
    /**
     * Parsed as an int; a value that is not a number falls back to 2.
     */
    public static final String KEY_SERVER_SHTP_PROTOCOL_VERSION = "shtpProtocolVersion";
    /**
     * Handled like the app aggregation flag, but each list entry is trimmed before it is compared
     * with "ON".
     */
    public static final String KEY_MOBILE_WORKSPACE_EXPERIENCE_V1 = "mobile.workspace.experience.v1";

    /**
     * returns the T and C acceptance status, true if none was stored.
     */
    public static boolean getTANDCAcceptanceStatus(Context context) {
      // The default of true means a device with nothing stored, including one right after
      // clearTANDCAcceptanceStatus, reports the terms as accepted.
      SharedPreferences settings = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
      return settings.getBoolean(TANDC_AcceptanceStatusPrefTag, true);
    }

    /**
     * sets the status corresponding to T and C acceptance status
     */
    public static void setTANDCAcceptanceStatus(boolean tandcAcceptanceStatus,
                                                Context context) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(TANDC_AcceptanceStatusPrefTag, tandcAcceptanceStatus);
        // commit writes synchronously, so a getTANDCAcceptanceStatus call right after sees the new
        // value.
        editor.commit();
    }

    /**
     * clears the status corresponding to T and C acceptance status
     */
    public static void clearTANDCAcceptanceStatus(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Removes every key in EnrollUtil_prefs, not only the acceptance flag.
        editor.clear();
        editor.commit();
    }

    /**
     * Only a 200 reply has its body parsed; any other code, such as 302 or 404, becomes a Failure,
     * and IO or JSON errors become a Failure that carries the exception. checkLogin still looks at
     * the raw status code itself for 302 and 404.
     */
    static Result<LoginStatusResult> parseResult(HttpResponse response) {
        try {
            final int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == HttpStatus.SC_OK) {
                // Reads the whole body into one string, using the charset declared by the entity.
                final String jsonResponse = EntityUtils.toString(response.getEntity());
                final LoginStatusResult data = new LoginStatusParser().parse(jsonResponse);
                logger.d("parseResult() Got: " + data.toString());
                return new Success<>(data);
            } else {
                logger.d("parseResult(): Failed with: " + statusCode);
                return new Failure<>(new Exception("parseResult(): Failed with: " + statusCode));
            }
        } catch (IOException | JSONException e) {
            logger.e("parseResult(): Parsing login status response failed.", e);
            return new Failure<>(e);
        }
    }

    /**
     * Maps a parse result to a UserStatus and also stores shared-device, AW, COSU and username
     * state. Precedence is AE_REQ_NOT_MET, then DEVICE_LIMIT_EXCEEDED, then AUTHORIZED or DENIED:
     * authorized=true with deviceLimitExceeded=true gives DEVICE_LIMIT_EXCEEDED. A Failure input
     * returns DENIED and stores nothing.
     */
    public static UserStatus getStatus(Context context, Result<LoginStatusResult> resultResult) {
        if (resultResult.isSuccess()) {
            final LoginStatusResult data = resultResult.getSuccessData();
            UserStatus userStatus = UserStatus.DENIED;
            if (data.isAuthorized()) {
                userStatus = UserStatus.AUTHORIZED;
            }
            // These checks come after the authorized check, so they override AUTHORIZED; the AE
            // check wins when both flags are set.
            if (data.isAEReqNotMet()) {
                logger.w("User is configured to use AE but AE is not enabled");
                userStatus = UserStatus.AE_REQ_NOT_MET;
            } else if (data.isDeviceLimitExceeded()) {
                logger.w("Device limit per user exceeded!");
                userStatus = UserStatus.DEVICE_LIMIT_EXCEEDED;
            }

            // A shared device gets status 1, which is logged as checked out, and has its enroller
            // marked checked in; otherwise the status is 0. checkLogin later reads any non-zero
            // status to record the enroller's username.
            if (!data.isSharedDevice()) {
                logger.i("User is not enabled for shared device mode");
                SharedDevice.setStatus(context, 0);
            } else {
                logger.i("Shared device detected. Setting the device to Checked out state");
                SharedDevice.setStatus(context, 1);
                SharedDevice.setEnrollerCheckedIn(true);
            }

            if (data.isAWEnabled()) {
                logger.i("Server is AFW capable");
                WorkUtils.setAWVersion(context, data.getAwVersion());
                WorkUtils.setAWMangementType(context, data.getAwMgmtType());

                // Three cases. With no multi-mode profile, AW is enabled and the enrollment mode
                // is taken from the server. With a profile and a mode other than legacy, only AW
                // is enabled. With a profile in legacy mode, nothing is changed.
                if (!WorkUtils.isMultiModeEnrollmentProfileAvaliable(context)) {
                    // Update AE enrollment mode if enrollment profiles are not available
                    WorkUtils.setServerAWEnabled(context, true);
                    WorkUtils.setEnrollmentMode(context,
                            data.getEnrollmentMode());
                } else if (!WorkUtils.isLegacyMode(context)) {
                    // if enrollment profiles are available , do nothing if the device enrollment is in legacy mode
                    // Else if the enrollment mode is set (i.e, set to BYOD or FULL device mode - isLegacyMode = false ), update the AE enrollment status
                    WorkUtils.setServerAWEnabled(context, true);
                }

                // Update the new COSU device id in the local storage if the device is in device owner mode
                if (EMMUtil.isDeviceOwner(context)) {
                    // The COSU device id is only stored when this app is device owner; other
                    // devices keep whatever value was there.
                    WorkUtils.setCosuDeviceId(context, data.getCosuDeviceId());
                }

            } else {
                logger.i("Server is not AFW capable");
                // With no AW on the server, AW is turned off locally; a local mode other than
                // "LEGACY" only causes a warning and is left as it is.
                WorkUtils.setServerAWEnabled(context, false);
                if (!"LEGACY".equals(WorkUtils.getEnrollmentMode(context))) {
                    logger.w("Enrollment Profile and checkLogin are providing conflicting values " +
                            "for AE!");
                }
            }

            // The username is written both to the secret vault and to the direct-boot preferences;
            // when the server sends none, the earlier stored value remains.
            if (data.getUsername() != null) {
                logger.d("server returned username : " + data.getUsername());
                GenericSecretVault.setStringValue(context, "username", data.getUsername());
                Utils.putString(Utils.getDirectbootSharedPref(), "username", data.getUsername(), true);
            }
            return userStatus;
        }
        // Reached only for a Failure, so a reply that did not parse always counts as denied.
        return UserStatus.DENIED;
    }

  /**
   * Validate credentials.
   *
   * @param context
   * @param checkLoginParams (user, pwd, twoFactorPin, checkCert, host, port, tenant,
   *                         pinVerificationRequired)
   * @return result of login check
   */
  public static CheckLoginResult checkLogin(Context context,
                                            CheckLoginParams checkLoginParams)
      throws CertificateMismatchException {
    // The whole check, including the SAML follow-up and the vault changes, runs under the shared
    // lock.
    synchronized (lock) {

      boolean useSsl = checkLoginParams.isSsl();
      int serverPort = checkLoginParams.getPort();
      String tenantPath = checkLoginParams.getTenant();
      String host = checkLoginParams.getHost();
      int authType = checkLoginParams.getTokenType();
      String authParameter = checkLoginParams.getToken();

      logger.i("Authenticating the user.");
      // A login check must therefore be started from a background thread.
      Util.mustBeBackground(); // blocking network calls

      HttpResponse httpResp = null;
      // The tenant gets a leading slash if it has none, so tenant "t" and "/t" both give the path
      // /t/cxf/checklogin; the scheme is https when isSsl() is true. logURL is taken before the
      // auth code is appended.
      String checkLoginURL = "http" + (useSsl ? "s" : "") + "://" + host + ":" + serverPort
          + (tenantPath.indexOf('/') == 0 ? tenantPath : "/" + tenantPath) + "/cxf/checklogin";
      // URL used in log messages, without the auth code
      String logURL = checkLoginURL;

      // For token type 2 the code is matched against the two stored auth codes, and whichever one
      // matches is deleted from the vault before the request is sent, so it is used up even if the
      // request then fails.
      if (authType == 2) { // auth code passed as query parameter
        checkLoginURL = checkLoginURL + "?code=" + authParameter;

        String authcode1 = GenericSecretVault.getStringValue(context, "authcode1");
        String authcode2 = GenericSecretVault.getStringValue(context, "authcode2");
        if (authParameter != null) {
          if (authParameter.equals(authcode1)) {
            logger.d("AUTHCODE1 consumed here");
            GenericSecretVault.deleteItem(context, "authcode1");
          } else if (authParameter.equals(authcode2)) {
            logger.d("AUTHCODE2 consumed here");
            GenericSecretVault.deleteItem(context, "authcode2");
          }
        }
      }

      // Cleared first so that a failed or non-SAML attempt cannot leave the session id of an
      // earlier login behind.
      lastSessionId = null;
      UserStatus status = UserStatus.DENIED;
      String username = checkLoginParams.getUser();
      String password = checkLoginParams.getPwd();
      String cemAuthToken = checkLoginParams.getCemAuthToken();

      // The capacity is only a starting size; the list grows to hold every field added below.
      ArrayList<BasicNameValuePair> nvps = new ArrayList<>(4);
      if (username != null) {
        // The server gets the normalized login, while the raw username is what goes to SAML, the
        // shared-device record and the logs.
        String normalizedUsername = User.normalize(username);
        nvps.add(new BasicNameValuePair("login", normalizedUsername));
      }

      if (password != null) {
        nvps.add(new BasicNameValuePair("password", password));
      }

      //Update Avenger capability
      final String isAvengerEnabled = "false";
      // Always sends "false" for this field.
      nvps.add(new BasicNameValuePair("isAvengerEnabled", isAvengerEnabled));


      // Update EMM capability - Android For Work mode and Device owner mode.
      if (EMMUtil.isManagedProfileSupported(context)) {
        logger.i("Device is EMM capable");
        nvps.add(new BasicNameValuePair("isEmmCapable", "true"));
      } else {
        logger.w("Device is not EMM capable.");
        nvps.add(new BasicNameValuePair("isEmmCapable", "false"));
      }

      // Only device owners send isCopeCapable, taken from Util.ATLEAST_OREO, and
      // enrollmentMode=deviceOwner; for other devices both fields are left out.
      if (EMMUtil.isDeviceOwner(context)) {
        logger.i("Device is in Device Owner mode");
        String copeCapability =   String.valueOf(Util.ATLEAST_OREO);
        nvps.add(new BasicNameValuePair("isCopeCapable", copeCapability));
        nvps.add(new BasicNameValuePair("enrollmentMode", CHECKLOGIN_ENROLL_MODE_DEVICEOWNER));
      }

      logger.d("checkLogin(): pin verification required: " +
          checkLoginParams.isPinVerificationRequired());
      if (checkLoginParams.isPinVerificationRequired()) {
        String pin = checkLoginParams.getPin();
        nvps.add(new BasicNameValuePair(TWO_FACTOR_PIN, pin));
      }
      // Stays "ignored" unless the checklogin reply is parsed successfully; a failed connection
      // always returns it as well.
      String twoFactorPinResult = "ignored";

      try {

        // primary token provided by the SSO library
        if (authType == 3) {
          // When the SSO library supplies a non-empty primary token JSON, it is deserialized into
          // TokenData, tagged with the active store id and installed as the foreign primary token
          // before the request is posted.
          String jsonFormat = SSOData.getInstance().getAthenaPrimaryToken(context);
          logger.d("Obtained primary token from SSOLib. is token empty : " + TextUtils.isEmpty(jsonFormat));
          if (!TextUtils.isEmpty(jsonFormat)){
            Gson gson = new Gson();
            TokenData athenaPrimaryTokenData = gson.fromJson(jsonFormat, TokenData.class);
            athenaPrimaryTokenData.setStoreId(AuthManagerSingleton.getActiveStoreId());
            AuthManagerSingleton.getInstance().getAuthMan().setForeignPrimaryToken(athenaPrimaryTokenData);
          }
          // The request settings follow the params for certificate checking and match the form
          // content type to the body built by constructCheckLoginContent.
          HttpRequestParameters httpRequestParameters = new HttpRequestParameters();
          httpRequestParameters.setCheckServerCert(checkLoginParams.isCheckCert());
          httpRequestParameters.setTimeout(45000);
          // With redirection off, a 302 from the server is returned as it is, which the SAML
          // handling below depends on.
          httpRequestParameters.setRedirection(false);
          httpRequestParameters.setContentType("application/x-www-form-urlencoded");
          String appcAuthDomain = WorkUtils.getAthenaAuthDomain(context);
          httpRequestParameters.setAthenaAuthDomain(appcAuthDomain);

          DeliveryServiceClient dsClient = new DeliveryServiceClient(checkLoginURL, null, httpRequestParameters);

          // On this path the body is built by constructCheckLoginContent rather than by
          // UrlEncodedFormEntity, and neither the Authorization nor the Cem-Auth-Unique-Id header
          // is added.
          httpResp = dsClient.post(
                  new DSClientExecutionContext(null, context),
                  new URL(checkLoginURL),
                  null,
                  constructCheckLoginContent(nvps)).getHttpResponse();

        } else {
          // Token types other than 3 go through MDMNetworkServiceClient with the same
          // certificate-check flag.
          MDMNetworkServiceClient mdmNWClient = new MDMNetworkServiceClient(
                  checkLoginParams.isCheckCert(),
                  45000,
                  false
          );

          // Type 1 with a token sends it as a Bearer header; type 2 already carries its code in
          // the URL; any other type sends no token.
          if (authType == 1 && authParameter != null) { // bearer token
            logger.d("Adding token to header");
            mdmNWClient.addHeader(AUTHORIZATION, BEARER + authParameter);
          } else if (authType == 2) {
            logger.i("No need to add token in Athena case");
          }

          if (cemAuthToken != null) {
            mdmNWClient.addHeader(CEM_AUTH_UNIQUE_ID, cemAuthToken);
          }

          // UrlEncodedFormEntity encodes every pair as UTF-8 form data.
          mdmNWClient.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
          httpResp = mdmNWClient.post(checkLoginURL);
        }


        // Every reply goes through parseResult and getStatus. For a non-200 reply that gives
        // DENIED without side effects; the 404 check and the SAML branch may then replace that
        // status.
        final Result<LoginStatusResult> loginResult = parseResult(httpResp);
        final int statusCode = httpResp.getStatusLine().getStatusCode();
        status = EnrollUtil.getStatus(context, loginResult);

        if (statusCode == HttpStatus.SC_NOT_FOUND) { // checklogin not supported by the server
          status = UserStatus.NOTSUPPORTED;
        }

        logger.d("Shared device: " + SharedDevice.getStatus(context));
        // Reads the shared-device status that getStatus may have just written; the username
        // recorded is the raw, non-normalized one.
        if (SharedDevice.getStatus(context) != 0) {
          // Keep track of the current enroller
          SharedDevice.setEnrollerUsername(context, username);
        }

        // get the SAML session ID
        if (statusCode == HttpStatus.SC_MOVED_TEMPORARILY) { // 302 Redirect to SAML reply page
          // The SAML path needs a Location header and a session id in some Set-Cookie header; if
          // either is missing, status stays as set above, usually DENIED.
          Header locationHeader = httpResp.getFirstHeader("Location");
          if (locationHeader != null) {
            final String redirectUrl = locationHeader.getValue();
            // search for Session ID in any of the Headers, since the Server sends multiple headers
            final Header[] cookieHeaders = httpResp.getHeaders("Set-Cookie");
            String sessionId = null;
            // Stops at the first header that yields a session id; with two Set-Cookie headers
            // where only the second holds one, the second is used.
            for (final Header header : cookieHeaders) {
              sessionId = SHTP.getSessionId(header.getValue());
              if (sessionId != null) {
                break; //found it
              }
            }
            if (sessionId != null) {
              logger.i("Redirected to " + redirectUrl);
              // The SAML exchange gets the raw username and password and the session id taken from
              // the cookie. Success makes the result AUTHORIZED and keeps the session id in
              // lastSessionId; failure makes it DENIED.
              final SAMLAuthentication auth = new SAMLAuthentication(host, serverPort, tenantPath,
                redirectUrl, username, password, checkLoginParams.isCheckCert(), sessionId);
              // complete the login process with the SAML server
              boolean authenticated = auth.authenticate();
              if (authenticated) {
                logger.d("SAML authentication succeeded");
                status = UserStatus.AUTHORIZED;
                lastSessionId = sessionId;
              } else {
                logger.d("SAML authentication failed");
                status = UserStatus.DENIED;
              }
            }
          }
        }

        // This chain only logs; it does not change status.
        if (status == UserStatus.NOTSUPPORTED) {
          logger.w("check not supported for " + username + " on " + logURL + ":" +
                  statusCode);
        } else if (status == UserStatus.AE_REQ_NOT_MET) {
          logger.w("got AE configuration but AE not enabled");
        } else if (status == UserStatus.AUTHORIZED) {
          logger.i("User authenticated successfully");
          logger.d(username + " authenticated on " + logURL);
        }  else if (status ==  UserStatus.DEVICE_LIMIT_EXCEEDED) {
          logger.d("Device per user limit exceeded!");
        } else {
          logger.e("check failed for " + username + " on " + logURL + ":" + statusCode + "result" +status.name());
        }

        // The PIN result only comes from a parsed 200 reply, so a login completed through SAML
        // after a 302 still returns "ignored".
        if (loginResult.isSuccess()) {
          twoFactorPinResult = loginResult.getSuccessData().getTwoFactorPinResult();
        }
        CheckLoginResult checkLoginResult = new CheckLoginResult(status, twoFactorPinResult);

        return checkLoginResult;

      } catch (Exception e) {
        // Only a direct cause of type CertificateMismatchException is rethrown, wrapped again;
        // every other exception is turned into a status and returned.
        if (e.getCause() != null && e.getCause() instanceof CertificateMismatchException) {
             DeliveryServicesException ex = new DeliveryServicesException(e);
             throw new CertificateMismatchException(ex);
        }
        // SSL errors are checked first and give UNTRUSTED. Socket and connect timeouts give
        // SERVER_TIMEOUT, and any other exception gives NETWORK_ERROR.
        if (e instanceof SSLException) {
          status = UserStatus.UNTRUSTED;
        } else {
          if ((e instanceof SocketTimeoutException) || (e instanceof ConnectTimeoutException)) {
            status = UserStatus.SERVER_TIMEOUT;
          } else {
            status = UserStatus.NETWORK_ERROR;
          }
        }

        logger.e("Connection failed for " + username + " on " + logURL);
        logger.e("", e);

      } finally {

        // release the connection
        if (httpResp != null) {
          try {
            // Consuming the entity releases the connection after both success and failure; an
            // IOException here is only logged.
            httpResp.getEntity().consumeContent();
          } catch (IOException e) {
            logger.e("", e);
          }
        }
      }

        // Connection failed
        return new CheckLoginResult(status, "ignored");
    }
  }

  /**
   * Constructs the HTTP request body for Check Login
   *
   * @param queryParams list of query parameters
   */
  static String constructCheckLoginContent(ArrayList<BasicNameValuePair> queryParams) {
    // Joins the pairs as name=value separated by "&", each side passed through Uri.encode; for
    // example login "a b" and isEmmCapable "true" give "login=a%20b&isEmmCapable=true". A null or
    // empty list gives "".
    StringBuilder sb = new StringBuilder();
    if (queryParams != null) {
      for (BasicNameValuePair pair : queryParams) {
        // The separator goes in front of every pair but the first, so the string never starts or
        // ends with "&".
        if (sb.length() > 0) {
          sb.append("&");
        }
        sb.append(Uri.encode(pair.getName()));
        sb.append("=");
        sb.append(Uri.encode(pair.getValue()));
      }
    }
    return sb.toString();
  }

    /**
     * get server capabilities
     *
     * @throws NetworkDiscoveryException
     * @throws CertificateException
     */
    public static String fetchGetServerInfo(Context context, String serverName, int serverPort, boolean useHttps, String tenantName)  throws Exception {

        String protocolStr = "http" + (useHttps ? "s" : "");
        // A port of -1 leaves the port out of the URL, so the scheme's default port is used.
        String hostPortStr = serverPort == -1 ? "" : ":" + serverPort;
        // Adds a leading slash to the tenant when it has none, as the other URL builders here do.
        String tenantStr = tenantName.indexOf('/') == 0 ? tenantName : "/" + tenantName;
        String getServerInfoURL = protocolStr + "://" + serverName + hostPortStr + tenantStr + "/cxf/public/getserverinfo";

        HttpResponse httpResp = null;

        try {
            logger.d(getServerInfoURL);


            // Certificate checking comes from DiscoveryManager, not from a parameter.
            boolean checkServerCert = DiscoveryManager.getCheckServerCert(context);

            MDMNetworkServiceClient mdmNWClient = new MDMNetworkServiceClient(
                    checkServerCert, 45000, false
            );

            // Add default headers
            mdmNWClient.addHeader("Accept", "application/xml");


            // Get response
            httpResp = mdmNWClient.get(getServerInfoURL);

            // The status code is not checked, so the body of any reply is returned to the caller.
            String response = EntityUtils.toString(httpResp.getEntity());

            return response;

        } catch (CertificateException e) {
            // CertificateException is rethrown as it is, NetworkDiscoveryException is wrapped in a
            // new one, and SSLException becomes a CertificateException, so callers see TLS
            // failures as certificate errors; anything else is logged and rethrown.
            logger.w(getServerInfoURL, e);
            throw e;
        } catch (NetworkDiscoveryException e) {
            logger.e(getServerInfoURL, e);
            throw new NetworkDiscoveryException(e);
        } catch(SSLException e) {
            logger.e(getServerInfoURL, e);
            throw new CertificateException(e);
        } catch (Exception e){
            logger.e(getServerInfoURL, e);
            throw e;
        } finally {
            if (httpResp != null) {
                // Runs after the body has been read or after an exception, releasing the
                // connection.
                httpResp.getEntity().consumeContent();
            }
        }
    }


    /**
     * check default enroll
     * returns the server info
     *
     * @throws NetworkDiscoveryException
     * @throws CertificateException
     */

    public static String checkDefautEnroll(Context context, String serverName, int serverPort, boolean useHttps, String tenantName) throws NetworkDiscoveryException, CertificateException, Exception {

        String response;

        // The cache is written by parseEnrollModesAndSharedWorkProperties; this method does not
        // update it after a fresh fetch.
        String serverInfoResult = MDMSharedPrefUtils.getSharedPrefWorkData(context);  //load server inof data from shared pref.

        // fetch from the server if nothing is cached or after MAM enrollment
        boolean mamEnrollStatus = context.getSharedPreferences("FileConn", Context.MODE_PRIVATE).getBoolean("postMAMEnroll", false);

        // A fetch happens when nothing is cached or when the FileConn flag postMAMEnroll is true;
        // otherwise the cached XML is returned without any network call.
        if (serverInfoResult == null || mamEnrollStatus)
            response = fetchGetServerInfo(context, serverName, serverPort, useHttps, tenantName);
        else
            response = serverInfoResult;

        return response;
    }

  /**
   * fetch the SAML configuration form
   *
   * @param serverName
   * @param serverPort
   * @param useHttps
   * @param checkServerCert
   * @param tenantName
   * @return server saml configuration form
   */
  public static String getSamlFormConfig(String serverName,
                                         int serverPort,
                                         boolean useHttps,
                                         boolean checkServerCert,
                                         String tenantName) {
    // Returns the body of a 200 reply; any failure, including a non-200 status, is logged and
    // gives null, and nothing is thrown.
    HttpClient httpClient = null;

    HttpResponse httpResp = null;

    //create the URL of the custom form config
    final String protocolStr = "http" + (useHttps ? "s" : "");
    final String tenantStr = tenantName.indexOf('/') == 0 ? tenantName : "/" + tenantName;
    // Unlike fetchGetServerInfo, the port is always written into the URL.
    final String getSamlConfig = protocolStr + "://" + serverName + ":" + serverPort + tenantStr +
        "/cxf/public/getCustomFormConfig";
    String samlConfig = null;
    try {
      httpClient = SimpleHttpClientFactory.get(checkServerCert, 45);
      logger.d(getSamlConfig);

      final HttpGet httpGet = new HttpGet(getSamlConfig);

      httpGet.addHeader("Accept", "application/xml");
      httpResp = httpClient.execute(httpGet);
      if (httpResp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
        samlConfig = EntityUtils.toString(httpResp.getEntity());
      } else {
        // Thrown only so the catch below logs it together with the status line; the caller just
        // gets null.
        throw new Exception(getSamlConfig + " " + httpResp.getStatusLine());
      }
    } catch (Exception e) {
      logger.e(getSamlConfig, e);
    } finally {
      if (httpResp != null) {
        try {
          // Releases the connection whether or not the body was read.
          httpResp.getEntity().consumeContent();
        } catch (IOException e) {
          logger.e(getSamlConfig, e);
        }
      }
    }
    return samlConfig;
  }


  /**
   * GETs pdfURL into a file and returns it. A non-200 reply returns null and an exception is
   * rethrown; in both cases the finally block deletes the target file, because bStatus is still
   * false.
   */
  private static File getFile(Context context, String pdfURL, String pdfName) throws Exception {
    File devicePdfFile = null;
    Util.mustBeBackground(); // blocking network calls
    // This app-files path is the target before Nougat; on Nougat and later it is replaced below. A
    // non-200 reply deletes any earlier file at this path.
    devicePdfFile = context.getFileStreamPath(pdfName);
    BufferedInputStream bufferedInputStream = null;
    FileOutputStream fileOutputStream = null;
    boolean bStatus = false;
    HttpResponse response=null;
    try {

        MDMNetworkServiceClient mdmNwClient = new MDMNetworkServiceClient(
                DiscoveryManager.getCheckServerCert(context), 45000
        );
        response = mdmNwClient.get(pdfURL);
        int nHTTPStatus = response.getStatusLine().getStatusCode();
        if (nHTTPStatus != HttpStatus.SC_OK) { // bad response
            logger.w("Pdf download: HttpStatus not ok. " + nHTTPStatus);
            logger.w("could not download " + pdfURL);
            logger.w("return code: " + nHTTPStatus);
            return null;
        }
        logger.w("Pdf download: HttpStatus ok. ");

        bufferedInputStream = new BufferedInputStream(response.getEntity().getContent());
        byte[] buffer = new byte[4096];
        int nBytes;

        // On Nougat and later the file goes to Constants.TermsConditionsPath under the given name.
        if (Util.ATLEAST_NOUGAT) {
            devicePdfFile = new File(Constants.TermsConditionsPath, pdfName);
            fileOutputStream = new FileOutputStream(devicePdfFile);
        } else {
            //To ensure Read and Write permissions are overriden
            context.openFileOutput(pdfName, android.content.Context.MODE_WORLD_READABLE).close();
            fileOutputStream = new FileOutputStream(devicePdfFile);
        }

        // read returns -1 at the end of the stream, which ends the copy.
        while ((nBytes = bufferedInputStream.read(buffer)) > 0) {
            fileOutputStream.write(buffer, 0, nBytes);
        }

        logger.i("fetched " + devicePdfFile.getAbsolutePath());

        logger.w("Pdf download: File downloaded.");
        // Set only after the whole body has been copied, so the finally block keeps the file.
        bStatus = true;
        return devicePdfFile;
    } catch (Exception e) {
        logger.e("", e);
        throw e;
    } finally {
        // clean up
        try {
            // release the connection
            if (response != null)
                response.getEntity().consumeContent();

            if (fileOutputStream!=null)
                fileOutputStream.close();
            if (bufferedInputStream != null)
                bufferedInputStream.close();
            // Any file left after a failed download is removed, whether it was partly written or
            // written earlier.
            if (bStatus == false && devicePdfFile != null)
                devicePdfFile.delete();
        } catch (Exception e) {
            logger.w("", e);
        }
    }
  }

  /**
   * POSTs id=tcFilePath and saves the reply as a file named tcFilePath. Every failure, including a
   * non-200 reply, an invalid name or an IO error, ends in null, and whatever termsPdfFile points
   * to at that time is deleted.
   */
  private static File requestForFile(Context context, String termsConditionsURL, String tcFilePath) {
    Util.mustBeBackground();
    BufferedInputStream bufferedInputStream = null;
    File termsPdfFile;
    FileOutputStream fileOutputStream = null;
    boolean downloaded = false;
    // getDir creates, if needed, a private directory with this name; it is deleted before writing,
    // and stays the deletion target until a file path replaces it.
    termsPdfFile = context.getDir(tcFilePath,Context.MODE_PRIVATE);
    HttpResponse response=null;
    try {

        MDMNetworkServiceClient mdmNwClient = new MDMNetworkServiceClient(
                DiscoveryManager.getCheckServerCert(context), 45000
        );
        List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>(4);
        nvps.add(new BasicNameValuePair("id", tcFilePath));

        mdmNwClient.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));

        response = mdmNwClient.post(termsConditionsURL);
        int nHTTPStatus = response.getStatusLine().getStatusCode();
        if (nHTTPStatus != HttpStatus.SC_OK) { // bad response
            logger.w("Pdf download: HttpStatus not ok. " + nHTTPStatus);
            logger.w("could not download " + termsConditionsURL);
            logger.w("return code: " + nHTTPStatus);
            return null;
        }

        bufferedInputStream = new BufferedInputStream(response.getEntity().getContent());
        byte[] buffer = new byte[4096];
        int nBytes;

        if (termsPdfFile.exists()) {
            termsPdfFile.delete();
        }

        // mkdir creates only the last level, so the parent of Constants.TermsConditionsPath must
        // already exist.
        if (Util.ATLEAST_NOUGAT) {
            File tcFolder = new File(Constants.TermsConditionsPath);
            if (!tcFolder.isDirectory()) {
                tcFolder.mkdir();
            }
            File tcFile = new File(Constants.TermsConditionsPath, tcFilePath);
            // Rejects a name that would resolve outside the folder; for example "../x.pdf" throws
            // IOException here, which the catch turns into a null return.
            if (!isInsideFolder(tcFolder, tcFile)) {
                throw new IOException("Invalid terms and conditions file name: " + tcFilePath);
            }
            termsPdfFile = tcFile;
            fileOutputStream = new FileOutputStream(termsPdfFile);
        } else {
            //To ensure Read and Write permissions are overriden
            context.openFileOutput(tcFilePath, android.content.Context.MODE_WORLD_READABLE).close();
            // Before Nougat the file goes to the app's files directory under tcFilePath.
            termsPdfFile = context.getFileStreamPath(tcFilePath);
            fileOutputStream = new FileOutputStream(termsPdfFile);
        }

        while ((nBytes = bufferedInputStream.read(buffer)) > 0) {
            fileOutputStream.write(buffer, 0, nBytes);
        }

        logger.i("fetched " + termsPdfFile.getAbsolutePath());
        // Set only after a full copy, so the finally block keeps the file.
        downloaded = true;
        return termsPdfFile;
    }catch(Exception e){
        logger.e("", e);
    } finally {
        // clean up
        try {
            // release the connection
            if (response != null)
                response.getEntity().consumeContent();

            if (fileOutputStream!=null)
                fileOutputStream.close();
            if (bufferedInputStream != null)
                bufferedInputStream.close();
            if (!downloaded)
                termsPdfFile.delete();
        } catch (Exception e) {
            logger.w("", e);
        }
    }
    // Reached only after an exception was caught; both the success path and the non-200 path
    // return from inside the try.
    return null;
  }


  /**
   * Canonical paths resolve ".." and symbolic links before the prefix check.
   */
  private static boolean isInsideFolder(File folder, File file) throws IOException {
    String base = folder.getCanonicalPath();
    // Adding the separator stops a sibling from matching: with folder /a/tc, /a/tc2/x fails
    // because it does not start with "/a/tc/". The folder itself also fails the check.
    String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    return file.getCanonicalPath().startsWith(prefix);
  }

  public static File getTermsAndConditions(Context context, String serverName, int serverPort,
                                               boolean useHttps, String tenantName) throws Exception {

    // Always fetches the fixed file enduserterms.pdf under the tenant's /documents path, with a
    // GET and using the same name locally.
    String tcURL = "http" + (useHttps ? "s" : "") + "://" + serverName + ":" + serverPort +
      (tenantName.indexOf('/') == 0 ? tenantName : "/" + tenantName) + "/documents/" +
      "enduserterms.pdf";
    return getFile(context, tcURL, "enduserterms.pdf");
  }

  public static File getTermsAndConditions(Context context, String serverName, int serverPort,
                                             boolean useHttps, String tenantName, String pdfURL, String filePath) {

    // Drops any query string: a pdfURL of "/doc/tc.pdf?v=3" downloads "/doc/tc.pdf". pdfURL is
    // expected to start with "/", which parseTermsAndConditionsJSon makes sure of.
    int indexOfQstnMark = pdfURL.indexOf("?");

    String tcURL = "http" + (useHttps ? "s" : "") + "://" + serverName + ":" + serverPort +
            (tenantName.indexOf('/') == 0 ? tenantName : "/" + tenantName) +
            (indexOfQstnMark > -1 ? pdfURL.substring(0,indexOfQstnMark) : pdfURL);

      // Unlike the other overload, failures come back as null and never as an exception.
      return requestForFile(context, tcURL, filePath);
  }

  public static File getEndUserTermsPolicy(Context context, String serverName, int serverPort,
                                             boolean useHttps, String tenantName, String userName) throws Exception {
    String shtpURL = "http" + (useHttps ? "s" : "") + "://" + serverName + ":" + serverPort +
            (tenantName.indexOf('/') == 0 ? tenantName : "/" + tenantName)
            + "/cxf/endusertermspolicy";
    logger.i("Terms & Conditions Shtp URL = " + shtpURL);
    File tncFileOnDevice = null;
    try {
      // A non-200 reply gives null text; a null or unparsable reply ends as null details and so
      // counts as having no terms and conditions.
      String pdfText = doHttpRequestForEndUserTermsPolicy(context, shtpURL, userName);
      TermsAndConditionsDetails details = parseTermsAndConditionsJSon(pdfText);
      // With no details, the published details are cleared and the TANDC enabled flag is left as
      // it was.
      if (details == null) {
        logger.d("There wasn't any Terms and conditions present. Returning null.");
        KernelService.termsAndConditionsDetails = null;
        return null;
      }
      // This URL is only logged; the download URL is rebuilt inside getTermsAndConditions, with no
      // trailing slash and no query.
      String pdfFileUrl = "http" + (useHttps ? "s" : "") + "://" + serverName + ":" + serverPort +
              (tenantName.indexOf('/') == 0 ? tenantName : "/" + tenantName) +
              details.pdfURL + "/";

      logger.i("Terms & Conditions Shtp FILEURL = " + pdfFileUrl);
      // The server's name field is both the id sent in the POST and the local file name, checked
      // by isInsideFolder on Nougat and later.
      String filePathTc = details.name;
      tncFileOnDevice = getTermsAndConditions(context, serverName, serverPort, useHttps, tenantName, details.pdfURL, filePathTc);
      // The TANDC flag follows whether the PDF was saved, while the details are published even
      // when the download failed.
      if (null != tncFileOnDevice) {
          WorkUtils.setTANDCEnabled(context, true);

      } else {
          WorkUtils.setTANDCEnabled(context, false);
      }
      KernelService.termsAndConditionsDetails = details;
    } catch (Exception e) {
      logger.e("", e);
      throw e;
    }
    return tncFileOnDevice;
  }

  /**
   * Expects an object with TermsAndConditions holding version, name, group and pdfURL; bad JSON or
   * a missing key throws, and the empty catch turns that into null.
   */
  private static TermsAndConditionsDetails parseTermsAndConditionsJSon(String termsAndConditions) {
    TermsAndConditionsDetails details = new TermsAndConditionsDetails();
    try {
      JSONObject jsonObject = new JSONObject(termsAndConditions);
      JSONObject termsAndCondititonObject = jsonObject.getJSONObject("TermsAndConditions");
      if (null == termsAndCondititonObject) {
        logger.d("There wasn't any Terms & Conditions present. Returning null.");
        return null;
      }
      details.version = termsAndCondititonObject.getString("version");
      details.name = termsAndCondititonObject.getString("name");
      details.group = termsAndCondititonObject.getString("group");
      details.pdfURL = termsAndCondititonObject.getString("pdfURL");
      // Ensures a leading slash, so "docs/tc.pdf" becomes "/docs/tc.pdf" before it is joined to
      // the tenant path.
      if(!details.pdfURL.startsWith("/"))
    	  details.pdfURL = "/"+details.pdfURL;
      return details;
    } catch (Exception e) {
    }
    logger.d("There wasn't any Terms & Conditions present. Returning null.");
    return null;
  }

  /**
   * POSTs u=username and returns the body of a 200 reply; a non-200 reply or a missing entity
   * returns null, and exceptions are logged and rethrown.
   */
  private static String doHttpRequestForEndUserTermsPolicy(Context context, String getTermsAndConditionsURL, String username)
          throws Exception {
    HttpResponse httpResp = null;
    Util.mustBeBackground(); // blocking network calls
    try {


        // Uses a shorter timeout value, 10000, than the 45000 used by the other requests here.
        MDMNetworkServiceClient mdmNwClient = new MDMNetworkServiceClient(
                DiscoveryManager.getCheckServerCert(context), 10000
        );

        List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>(4);
        nvps.add(new BasicNameValuePair("u", username));

        mdmNwClient.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
        httpResp = mdmNwClient.post(getTermsAndConditionsURL);

        int nHTTPStatus = httpResp.getStatusLine().getStatusCode();
        if (nHTTPStatus != HttpStatus.SC_OK) { // bad httpResp
            logger.w("could not download " + getTermsAndConditionsURL);
            logger.w("return code: " + nHTTPStatus);
            return null;
        }

        HttpEntity entity = httpResp.getEntity();
        if (null != entity) {
            // get content
            String serverResponse = EntityUtils.toString(entity, "UTF-8");
            logger.d(serverResponse);
            return serverResponse;

        }
    } catch (Exception e) {
        logger.e("", e);
        throw e;
    } finally {
        // clean up
        try {
            // release the connection
            if (httpResp != null)
                httpResp.getEntity().consumeContent();
        } catch (Exception e) {
            logger.w("", e);
        }
    }
    return null;
  }


  /**
   * Parse enroll mode flags for pin, password and username.
   *
   */
  public static Map<String, Boolean> parseEnrollModesAndSharedWorkProperties(Context context, String responseBody) {

    // The raw XML is cached first, so it is kept even if parsing fails. The parallel name and
    // value lists are then walked; the returned map holds only the three enroll-mode keys the
    // response contained, and every other property is stored as a side effect.
    ArrayList<String> nomProperty;
    ArrayList<String> valueProperty;

    //Create a Map for storing the enrollment modes
    Map <String, Boolean> enrollModesMap = new HashMap<String,Boolean>();

    //save the enroll data to shared pref.
    MDMSharedPrefUtils.setSharedPrefWorkData(context, responseBody);

    try {

      ParsingXML parsing = new ParsingXML(responseBody);
      parsing.read(context);
      nomProperty = new ArrayList<String>();
      valueProperty = new ArrayList<String>();
      nomProperty = parsing.getNom();
      valueProperty = parsing.getValeur();
      // An empty value list returns at once, which also skips the Athena auth domain update at the
      // end.
      if (valueProperty.size() == 0) {
        logger.d("parseEnrollModesAndSharedWorkProperties: no values returned.");
        return enrollModesMap;
      }
      // Collected during the loop and applied after it, so the order of properties in the XML does
      // not matter for it.
      String authDomain = null;
      //check for enrollment modes
      for (int index = 0; index<nomProperty.size(); index++){
        // Names and values are matched by index, so the value list must be at least as long as the
        // name list; otherwise the catch below ends the walk.
        final String property = nomProperty.get(index);
        final String val = valueProperty.get(index);
        // Boolean.parseBoolean gives true only for "true" in any letter case; any other text,
        // including an empty one, is false.
        if (property.equals(KEY_ENROLL_MODE_PIN)) {
          enrollModesMap.put(KEY_ENROLL_MODE_PIN, Boolean.parseBoolean(val));
          MDMSharedPrefUtils.setSharedPrefWorkEnrollModePin(context, Boolean.parseBoolean(val));

        } else if (property.equals(KEY_ENROLL_MODE_UNIQUE_KEY)) {
          enrollModesMap.put(KEY_ENROLL_MODE_UNIQUE_KEY, Boolean.parseBoolean(val));
          MDMSharedPrefUtils.setSharedPrefWorkEnrollModePassword(context, Boolean.parseBoolean(val));

        } else if (property.equals(KEY_ENROLL_MODE_USERNAME)) {
          enrollModesMap.put(KEY_ENROLL_MODE_USERNAME, Boolean.parseBoolean(val));
          MDMSharedPrefUtils.setSharedPrefWorkEnrollModeUsername(context, Boolean.parseBoolean(val));

        } else if (property.equals(KEY_WORK_SHARED_GTA_URL)) {
          // set GTA url
          WorkUtils.setGTAURL(context, val);

        } else if (property.equals(KEY_WORK_SHARED_GTA_EMAIL)) {

          // set GTA email
          WorkUtils.setGTAEmail(context, val);

        } else if (property.equals(KEY_WORK_SHARED_MDM_ENROLL_REQUIRED)) {

          // set MDM enrollment flag
          WorkUtils.setDeviceManagementObligatory(context, Boolean.parseBoolean(val));

        } else if (property.equals(KEY_WORK_SHARED_SUPPORT_EMAIL)) {

          WorkUtils.setSupportEmail(context, val);

        } else if (property.equals(KEY_WORK_SHARED_SUPPORT_PHONE)) {

          WorkUtils.setSupportPhone(context, val);
        } else if (property.equals(KEY_WORK_SHARED_APPC_URL)) {

          // set appconnect Url also for AppConnect services.
          WorkUtils.setAGURL(context, val);
          // appc_url sets the AG URL as well; if ag_url also appears, whichever of the two comes
          // later in the XML decides the AG URL.
          WorkUtils.setAppCURL(context, val);

        } else if (property.equals(KEY_WORK_SHARED_AG_URL)) {

          // set secure Ag Url
          WorkUtils.setAGURL(context, val);

        } else if (property.equals(KEY_WORK_SHARED_AG_USER_CERT_ENABLED)) {

          WorkUtils.setAGClientCertEnabled(context, Boolean.parseBoolean(val));

        } else if (property.equals(KEY_WORK_SHARED_APP_DOWNLOAD_TRACK_ENABLED)) {

          WorkUtils.setAppDownloadTrackEnabled(context, Boolean.parseBoolean(val));

        } else if (property.equals(KEY_WORK_SHARED_SUPPORT_UPLOAD_DEVICE_LOG_ENABLED)) {

          Logger.updateSecureDeviceLog(context, Boolean.parseBoolean(val));

        } else if (property.equals(KEY_WORK_SHARED_SUPPORT_ON_FAILURE_USE_EMAIL)) {

          Logger.updateIsEmailAllowed(context, Boolean.parseBoolean(val));

        } else if (property.equals(KEY_WORK_SHARED_SUPPORT_LOG_UPLOAD_UNIQUE_ID_REQUEST_URL)) {

          WorkUtils.setSupportLogUploadTokenRquestUrl(context, val);

        } else if (property.equals(KEY_ENROLL_CAPABILITY_X1_WEBUI)) {
          // set web ui capability
          WorkUtils.setWebUICapability(context, Boolean.parseBoolean(val));

        } else if (property.equals(KEY_WORK_REQUIRED_APPS_V2)) {
          // set force push required apps V2
          WorkUtils.setForcePushRequiredApps(context, Boolean.parseBoolean(val));

        } else if (property.equals(KEY_ENROLL_SERVER_VERSION)) {

          //Set Server Version
          WorkUtils.setServerVersion(context, val);
        } else if ( property.equals(KEY_XME_SHARED_DEVICES_FLAG) ){
          // set shared devices capability
          WorkUtils.setXMESharedDevicesCapability(context, Boolean.parseBoolean(val));

        } else if (property.equals(KEY_MULTI_MODE_ENABLED)) {
          WorkUtils.setMultiModeEnabled(context, Boolean.parseBoolean(val));

        } else if (property.equals(KEY_CEM_AUTH_UNIQUE_ID_ENABLED)) {
          WorkUtils.setCemAuthServer(context, Boolean.parseBoolean(val));

        } else if (property.equals(KEY_WORK_SHARED_SERVER_MODE)) {

          // The server mode is written only when none is stored yet, or when no multi-mode
          // enrollment is wanted and the device is not multi-mode enrolled; otherwise the stored
          // mode is kept.
          if (TextUtils.isEmpty(WorkUtils.getServerMode(context))
                  || (!MultiModeFactory.getMultiModeUtils().shouldEnrollMultiMode()
                  && !WorkUtils.isMultiModeEnrolled(context))) {

            String serverMode = val;
            if ("LIC_MODE_ENT".equals(val)
                    || "LIC_MODE_MAM".equals(val)
                    || "LIC_MODE_MDM".equals(val)
                    || "LIC_MODE_ADV".equals(val)) {
              logger.w("server is configured in an invalid mode : " + val);
              // "LIC_MODE_" is nine characters, so "LIC_MODE_MDM" becomes "MDM", and
              // "LIC_MODE_ADV" becomes "ADV", which is then mapped to "ENT". Other values pass
              // through unchanged before being uppercased.
              serverMode = val.substring(9); // remove the prefix - LIC_MODE_
              if ("ADV".equals(serverMode)) {
                // map ADV to ENT
                serverMode = "ENT";
              }
            }

            logger.d("server mode : " + serverMode);
            // set the server mode
            WorkUtils.setServerMode(context, serverMode.toUpperCase());
            // Moving to MAM mode clears the MDM enrolled flag.
            if ("MAM".equals(serverMode)) {
              // reset enrolled bit
              WorkUtils.setMDMEnrolled(context, false);
            }
          }

        } else if (KEY_ENROLLMENT_TYPE.equals(property)){
          WorkUtils.setEnrollmentType(context, val);
        } else if (KEY_ATHENA_AUTH_DOMAIN.equals(property)) {
          authDomain = val;
        } else if (KEY_SFAAS_STORE_URL.equals(property)) {
          // The store URL is kept both in WorkUtils and through XmhlApi.
          WorkUtils.setSfaasStoreUrl(context, val);
          // also set the url through the XMHL api
          XmhlApi.setSFaaSStoreUrl(context, val);
        } else if (KEY_AFW_USE_EMAIL_FOR_SAML.equals(property)){
          logger.i("Should use email for saml auth? " + val);
          WorkUtils.setShouldUseEmailForSamlAuth(context, Boolean.parseBoolean(val));
        } else if (KEY_SAFETYNET_ATT_ENABLED.equals(property)) {
          // The old value is read before the new one is stored, so only a real change acts. Stored
          // false and server "true" schedules the periodic and one-time jobs; stored true and
          // server "false" cancels them; the same value does nothing.
          boolean isServerAttestationEnabled = WorkUtils.isSafetyNetAttestEnabled(context);
          WorkUtils.setSafetyNetAttestEnabled(context, Boolean.parseBoolean(val));
          if (isServerAttestationEnabled != WorkUtils.isSafetyNetAttestEnabled(context)) { // state changed
            if (isServerAttestationEnabled) { // Server Disables attestation
                logger.i("Get server info: Server Disabled SafetyNet");
                SafetyNetAttestJob.cancelJobs();
            } else { // Server enables Attestation
                logger.i("Get server info: Server Enabled SafetyNet");
                // Start periodic job for every 24 hr
                SafetyNetAttestJob.scheduleJob(24L);
                SafetyNetAttestJob.scheduleOneTimeJob();
            }
          }
        } else if (KEY_MOBILE_APP_AGGREGATION_V2.equals(property)) {
          String flagValue = "OFF";
          if (val.length() != 0) {
            // Entries are not trimmed here, so " ON" with a leading space does not count; "OFF,on"
            // gives ON. An empty value stays OFF.
            String[] listOfFlags = val.split(",");
            for (String flag: listOfFlags) {
              if ("ON".equalsIgnoreCase(flag)) {
                flagValue = "ON";
                break;
              }
            }
          }
          WorkUtils.setMobileAppAggregationV2Indicator(context, flagValue);
        } else if (KEY_CUSTOMER_ENVIRONMENT.equals(property)) {
          WorkUtils.setCustomerEnvironment(context, val);
        } else if (KEY_SERVER_SHTP_PROTOCOL_VERSION.equals(property)) {
          // The default is used when the value does not parse: "3" stores 3, while "v3" logs an
          // error and stores 2.
          int shtpProtocolVersion = 2;
          try {
            shtpProtocolVersion = Integer.parseInt(val);
          } catch (NumberFormatException e) {
            logger.e("NumberFormatException for server shtp protocol version: " + val);
          }
          WorkUtils.setServerShtpProtocolVersion(context, shtpProtocolVersion);
        } else if (KEY_TIFFANY_STORE_HEADERS.equals(property)) {
          WorkUtils.setTiffanyStoreHeaders(context, val);

        } else if (KEY_MOBILE_WORKSPACE_EXPERIENCE_V1.equals(property)) {
          String flagValue = "OFF";
          if (val.length() != 0) {
            String[] listOfFlags = val.split(",");
            for (String flag: listOfFlags) {
              // Entries are trimmed here, so "OFF, ON" gives ON.
              if ("ON".equalsIgnoreCase(flag.trim())) {
                flagValue = "ON";
                break;
              }
            }
          }
          WorkUtils.setMobileWorkspaceExperienceV1(context, flagValue);
        }
      }

      // Set the Athena Auth Domain only if the mobile app aggregation v2 indicator is set
      if(WorkUtils.isMobileAppAggregationV2IndicatorSet(context)) {
        // The indicator is read from stored state, which may come from an earlier response if this
        // one had no aggregation property. authDomain is null when this response had no Athena
        // property, and that null is stored too.
        WorkUtils.setAthenaAuthDomain(context, authDomain);
        SSOData.getInstance().setAthenaAuthDomain(context, authDomain);
      } else { // Reset athena auth domain otherwise
        // Both copies of the domain are cleared together so WorkUtils and SSOData stay in step.
        WorkUtils.setAthenaAuthDomain(context, null);
        SSOData.getInstance().setAthenaAuthDomain(context, null);
      }

    } catch (Exception e) {
      // A parse failure logs the whole body and returns the map as filled up to that point;
      // settings stored before the failure stay stored.
      logger.d("Parsing xml failed: " + responseBody, e);
    }

    return enrollModesMap;
  }

  /*
   * Check if account deletion has been started.
   *
   */
  public static boolean isAccountDeletionStarted(Context context){
	   // In direct-boot state the flag is read from the direct-boot preferences; otherwise it
	   // comes from the FileConn file. Both default to false.
	   if(WorkUtils.isDirectBoot(context)) {
	   return Utils.getBoolean(Utils.getDirectbootSharedPref(), ACCOUNT_DELETION_STARTED , false , false);
	   } else {
	    SharedPreferences settings = context.getSharedPreferences("FileConn", Context.MODE_PRIVATE);
	    return settings.getBoolean(ACCOUNT_DELETION_STARTED,false);
	   }
  }

  /**
   * Filled by parseTermsAndConditionsJSon, so pdfURL always starts with "/". An instance is
   * published through KernelService.termsAndConditionsDetails; only name and pdfURL are used in
   * this class.
   */
  public static class TermsAndConditionsDetails {
    public String version;
    public String group;
    public String pdfURL;
    public String name;
  }
}
