/*
 * Drives device-management enrollment once a server has been entered or an identity provider has
 * redirected back. onCreate restores state from the saved Bundle or the launching Intent and then
 * takes one route: log out and exit, cancel back to FTUActivity, finish an OAuth
 * authorization-code redirect, rerun IDP authentication, open the web store for an enrolled
 * device, or parse an invitation. The IDP routes end in MDMEnrollTask, which is built from
 * connection settings in the "FileConn" preferences; its callback sends failures back to
 * FTUActivity. An AuthorizationService exists only for Azure server enrollment and is disposed in
 * onStop or onDestroy. mAuthState must be set before performTokenRequest or performCheckLogin
 * runs.
 */
package com.pelvaro.work.authmanager;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvaro.work.EMM.EMMUtil;
import com.pelvaro.work.Result;
import com.pelvaro.work.UICallbackActivity;
import com.pelvaro.work.Utils;
import com.pelvaro.work.analytics.AnalyticsHelper;
import com.pelvaro.work.common.LaunchIntentClient;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.activities.FTUActivity;
import com.pelvaro.work.common.discover.multimode.EnrollmentProfileVerification;
import com.pelvaro.work.common.discover.multimode.MultiModeProvider;
import com.pelvaro.work.common.discover.multimode.MultiModeProviderImpl;
import com.pelvaro.work.customviews.TopInfoCustom;
import com.pelvaro.work.enrollment.AzureEnrollment;
import com.pelvaro.work.enrollment.Enrollment;
import com.pelvaro.work.enrollment.EnrollmentFactory;
import com.pelvaro.work.enrollment.IDPConfiguration;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.job.KernelServiceHelper;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.UserInputData;
import com.pelvaro.work.security.GenericSecretVault;
import com.tellelin.R;
import com.tellelin.communication.ServletDef;
import com.tellelin.enroll.EnrollClient;
import com.tellelin.enroll.activities.EnforceCwaDialog;
import com.tellelin.enroll.invitation.Invitation;
import com.tellelin.enroll.invitation.InvitationParser;
import com.tellelin.enroll.invitation.InvitationProcessor;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.ClientAuthentication;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;

public class MDMEnrollActivity extends UICallbackActivity {

  private final Logger logger = Logger.getLogger(MDMEnrollActivity.class.getSimpleName());
  public static final String KEY_IDP_PRESENT = "idpConfigPresent";
  /**
   * Used both as the saved-state key and as the key inside the intent's KEY_BUNDLE bundle.
   */
  public static final String KEY_IDP_CONFIGURATION = "idpConfiguration";

  public static final String KEY_AUTHENTICATION_INTENT_MAM = "postMAMEnroll";
  public static final String KEY_AUTHENTICATION_INTENT_INVITATION = "invitation";
  private static final String ENROLL = "enroll";
  /**
   * Public alias of ENROLL, so callers set the same extra that onCreate reads and
   * onSaveInstanceState writes.
   */
  public static final String KEY_AUTHENTICATION_INTENT_TO_ENROLL = ENROLL;
  public static final String WIFI_CONFIG = "wificonfig";
  private static final String IS_ENROLLED = "isEnrolled";
  /**
   * Public alias of IS_ENROLLED, kept the same way as the enroll key.
   */
  public static final String KEY_AUTHENTICATION_INTENT_ENROLLED = IS_ENROLLED;

  public static final String KEY_AUTHENTICATION_INTENT_USER = "user";
  public static final String KEY_AUTHENTICATION_INTENT_PIN = "pin";
  public static final String KEY_AUTHENTICATION_INTENT_UNIQUE_ID = "token";
  public static final String KEY_AUTHENTICATION_INTENT_UNIQUE_KEY = "password";
  public static final String KEY_AUTHENTICATION_INTENT_STATE = "state";
  public static final String KEY_AUTHENTICATION_INTENT_URL = "userInputAddress";
  public static final String KEY_AUTHENTICATION_INTENT_USER_INPUT_ADDRESS = "oringinalUserInputAddress";
  /**
   * The ip, path, port and usePortSSL keys are read from the PREFS_CONN preferences by
   * getServerDefinition to build the ServletDef.
   */
  public static final String KEY_AUTHENTICATION_INTENT_IP = "ip";
  public static final String KEY_AUTHENTICATION_INTENT_PATH = "path";
  public static final String KEY_AUTHENTICATION_INTENT_PORT = "port";
  public static final String KEY_AUTHENTICATION_INTENT_USE_CERT = "useCert";
  public static final String KEY_AUTHENTICATION_INTENT_DISABLE_DISCOVERY = "disableDiscovery";
  public static final String KEY_AUTHENTICATION_INTENT_USE_PORT_SSL = "usePortSSL";
  public static final String KEY_AUTHENTICATION_INTENT_CEM_AUTH_UNIQUE_ID = "cemAuthToken";
  public static final String ATHENA = "athena";
  public static final String TOUCHDOWN_ENABLE_KEY = "touchdownkey";
  public static final String TOUCHDOWN_RECEIVED = "RECEIVED";
  public static final String TOUCHDOWN_UNKNOWN = "UNKNOWN";
  public static final String KEY_BUNDLE = "Bundle";
  public static final String INTENT_KEY_SSO_ENABLED = "SSOEnabled";
  public static final String VALUE_TRUE = "true";
  public static final String VALUE_FALSE = "false";
  public static final String INTENT_KEY_AUTH_CANCELED = "AuthCanceled";
  public static final String NETWORK_DISCOVER_FAIL = "networkDiscoverFail";
  public static final String KEY_AUTHENTICATION_ERROR_CODE = "errorCode";
  public static final String EXIT_APP = "exit the app";
  public static final String MDM_AUTH_SUCCESS = "MDMsuccess";
  public static final String MDM_AUTH_FAIL = "MDMfail";
  public static final String MDM_ENROLL_INVALID_INPUT = "MDMinvalid";
  public static final String KEY_AUTHENTICATION_INTENT_AZURE_UNIQUE_ID = "AZURE_TOKEN";
  public static final String KEY_ENROLLMENT_PROFILE_VERIFICATION_ERROR_CODE = "EP_ERROR_CODE";
  public static final String KEY_ENFORCE_WS_APP = "ENFORCE_WS_APP";

  public static final String IS_SELECTIVE_WIPE_PUSHED = "selectiveWipe";

  /**
   * Private preferences file that holds the connection settings, the raw invitation string and the
   * athena flag.
   */
  public static final String PREFS_CONN = "FileConn";


  /**
   * Reassigned by the invitation branch of onCreate and by getServerDefinition.
   */
  private SharedPreferences settings = null;
  /**
   * Comes from the "silentEnrollmentMap" intent extra or from saved state. In the AW flow its
   * ATHENA entry is parsed as a boolean.
   */
  private Map<String, String> silentEnrollmentMap = null;
  /**
   * isEnrolled and enroll choose the non-IDP route in onCreate; isEnrolled is checked first.
   */
  private boolean isEnrolled;
  private boolean enroll;
  private IDPConfiguration idpConfiguration = null;
  /**
   * Non-null only when the server enrollment is Azure and the activity has not yet stopped.
   * Otherwise authenticateUser receives null.
   */
  private AuthorizationService mAuthService;
  private AuthState mAuthState;
  /**
   * Filled by onCreate through getMultiModeProvider and handed to every enrollment call.
   */
  private MultiModeProvider multiModeProvider;

  /**
   * Same text as EXTRA_AUTH_STATE, so the saved-state key and the intent extra share the
   * "authState" name.
   */
  private static final String KEY_AUTH_STATE = "authState";
  public static final String EXTRA_AUTH_SERVICE_DISCOVERY = "authServiceDiscovery";
  public static final String EXTRA_AUTH_STATE = "authState";

  private static final String SILENT_ENROLLMENT_BUNDLE = "silentEnrollmentBundle";
  /**
   * Method execution order on creation is
   * 1. onCreate()
   * 2. onResume()
   */

  @SuppressWarnings({"unchecked"})
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    logger.d("onCreate");

    setContentView(R.layout.add_account_activity);
    TopInfoCustom topInfoCustom = findViewById(R.id.logoText);
    topInfoCustom.setText(null);
    // The spinner's background must be an AnimationDrawable, or this cast throws. onResume starts
    // it and onPause stops it.
    frameAnimation = (AnimationDrawable) findViewById(R.id.spinner).getBackground();

    // Checked before any state is restored, so an exit request never starts authentication.
    if (getIntent().getBooleanExtra(EXIT_APP, false)) {
      // Exit requested: log out of the server enrollment and close.
      Enrollment serverEnrollment = EnrollmentFactory.getServerEnrollment(this);
      if (serverEnrollment != null){
        serverEnrollment.logout(this);
      }
      finish();
      return;
    }

    if (getIntent().getBooleanExtra(INTENT_KEY_AUTH_CANCELED, false)) {
      // The user backed out of authentication; go back to the FTU screen instead.
      onAuthCanceled();
      return;
    }

    // set the multimode provider
    multiModeProvider = getMultiModeProvider();

    // Create the authorization service object here so that it can be disposed in onstop
    if(EnrollmentFactory.getServerEnrollment(this) instanceof AzureEnrollment){
      createAuthorizationService();
    }

    // Saved state takes precedence over intent extras, so a recreated activity keeps its restored
    // flags and auth state.
    if (savedInstanceState != null) {
      logger.i("Found a saved instance state");
      silentEnrollmentMap =
          (Map<String, String>) savedInstanceState.getSerializable(SILENT_ENROLLMENT_BUNDLE);
      idpConfiguration = savedInstanceState.getParcelable(KEY_IDP_CONFIGURATION);
      isEnrolled = savedInstanceState.getBoolean(IS_ENROLLED);
      enroll = savedInstanceState.getBoolean(ENROLL);
      if (savedInstanceState.containsKey(KEY_AUTH_STATE)) {
        try {
          mAuthState = AuthState.jsonDeserialize(savedInstanceState.getString(KEY_AUTH_STATE));
        } catch (JSONException e) {
          logger.e("Malformed authorization JSON saved", e);
        }
      }
    }
    else {
      logger.i("Did not find any saved instance state");
      silentEnrollmentMap =
          (Map<String, String>) getIntent().getSerializableExtra("silentEnrollmentMap");
      Bundle saveIdpBundle = getIntent().getBundleExtra(KEY_BUNDLE);
      if(saveIdpBundle != null) {
        idpConfiguration =
            saveIdpBundle.getParcelable(MDMEnrollActivity.KEY_IDP_CONFIGURATION);
        logger.i("Got idpconfig from bundle");
      }
      isEnrolled = getIntent().getBooleanExtra(IS_ENROLLED, false);
      enroll = getIntent().getBooleanExtra(ENROLL, false);
    }

    // Throws NullPointerException with this message when the activity is launched without extras.
    Bundle args = Objects.requireNonNull(getIntent().getExtras(), "Extras cannot be null!");
    UserInputData userInputData = null;
    // Zero-touch data wins. Otherwise the stored ip becomes an enroll-optional input, and an empty
    // ip leaves userInputData null.
    if (args.containsKey("zero_touch_input_data")) {
      userInputData = args.getParcelable("zero_touch_input_data");
    } else {
      //Get data from pref
      SharedPreferences settings =
          getApplication().getApplicationContext().getSharedPreferences(PREFS_CONN, MODE_PRIVATE);
      String ip = settings.getString(KEY_AUTHENTICATION_INTENT_IP, "");
      if (!TextUtils.isEmpty(ip)) {
        userInputData = new UserInputData.Builder().withServerUrlOrEmailAddress(ip)
                                                   .withEnrollOptional(true)
                                                   .build();
      }
    }

    // With neither routing key in the intent and no restored auth state, this launch is treated as
    // the return from the identity provider's authorization redirect.
    if (!args.containsKey(ENROLL)
        && !args.containsKey(IS_ENROLLED) && mAuthState == null) {

      logger.d("mAuthState is null, trying to get the id_token from Authorization code.");

      // Throws IllegalArgumentException if the serialized AuthState extra is missing or malformed,
      // which aborts onCreate.
      mAuthState = getAuthStateFromIntent(getIntent());

      AuthorizationResponse authorizationResponse = AuthorizationResponse.fromIntent(getIntent());
      AuthorizationException authorizationException = AuthorizationException.fromIntent(getIntent());

      // Records either the response or the error in the auth state before the outcome is checked.
      mAuthState.update(authorizationResponse, authorizationException);

      // A null response means the provider returned an error or nothing usable, so the user is
      // logged out and sent to FTU.
      if (authorizationResponse == null) {
        logger.e("Authorization failed: " + authorizationException);
        AnalyticsHelper.sendCustomEvent("Enrollment", "IDPTokenExchange", "failed");
        gotoFTU(null);
        return;
      }
      logger.i("Received AuthorizationResponse.");
      AnalyticsHelper.sendCustomEvent("Enrollment", "IDPTokenExchange", "success");

      // For non-Athena providers the exchange finishes later in receivedTokenResponse. After this
      // block mAuthState is non-null and both flags default to false, so the else branch below
      // starts nothing more.
      exchangeAuthorizationCode(authorizationResponse, userInputData);
      stopKernelService();
    }

    // With an IDP configuration but no auth state yet, the user still has to be authenticated.
    if (idpConfiguration != null && mAuthState == null) {
      // In the AW flow MDMEnrollTask starts directly with a null id token. An ATHENA entry of
      // "true" selects enroll type 2; any other value, including a missing entry, selects type 1.
      if (EMMUtil.isAWEnabled(this)) {
        logger.i("AW flow. Starting post enroll as we already have the token");
        stopKernelService();
        authenticateUser(null, Boolean.parseBoolean(silentEnrollmentMap.get(ATHENA)),
            generateUserInputDataIfRequired(null), silentEnrollmentMap, args);
      } else {
        logger.d("Calling the authenticateUser() method for IDP");
        authenticateUser(userInputData);
      }
    } else {
      logger.d("Calling the authenticateUser() method for regular enrollment");
      // Opens the web store activity as a new task that clears the activities above it, then
      // closes this screen.
      if (isEnrolled) {
        logger.i("Already enrolled. Going to my apps");
        Intent intent = LaunchIntentClient.getWebStoreLaunchIntent(this);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
      }
      else if (enroll) {
        logger.i("Requesting enrollment");
        String invitationData = getIntent().getStringExtra(KEY_AUTHENTICATION_INTENT_INVITATION);
        // Stores the raw invitation string in PREFS_CONN before parsing. Parsing then continues
        // asynchronously in onInvitationSuccess or onInvitationFailure.
        if (invitationData != null) {
          logger.i("Auth user with invitation data");
          settings = getSharedPreferences(PREFS_CONN, MODE_PRIVATE);
          SharedPreferences.Editor editor = settings.edit();
          editor.putString(KEY_AUTHENTICATION_INTENT_INVITATION, invitationData);
          editor.apply();
          parseInvitationURL(invitationData);
        } else {
          logger.i("Auth user without invitation data");
          authenticateUser(userInputData);
        }
      }
    }
  }

  @Override public void onResume() {
    super.onResume();
    Utils.setupGreyStripIfTablet(this, com.tellelin.R.id.widthView);
    overridePendingTransition(R.animator.activity_fade_in_animation,
        R.animator.activity_fade_out_animation);
    frameAnimation.start();
  }

  /**
   * onCreate does not run again here. Replacing the intent only changes what later getIntent()
   * calls, such as those in onSaveInstanceState, will return.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
  }

  @Override protected void onPause() {
    super.onPause();
    overridePendingTransition(R.animator.activity_fade_in_animation,
        R.animator.activity_fade_out_animation);
    frameAnimation.stop();
  }

  /**
   * Writes the keys that onCreate restores when savedInstanceState is non-null; auth state is kept
   * as AuthState JSON.
   */
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    logger.i("Saving instance state");
    outState.putSerializable(SILENT_ENROLLMENT_BUNDLE,
        (Serializable) silentEnrollmentMap);
    outState.putBoolean(IS_ENROLLED, isEnrolled);
    outState.putBoolean(ENROLL, enroll);
    if (idpConfiguration != null)
      outState.putParcelable(KEY_IDP_CONFIGURATION, idpConfiguration);
    if (mAuthState != null) {
      outState.putString(KEY_AUTH_STATE, mAuthState.jsonSerializeString());
    }

    // Zero-touch input is written only while first-time use is still incomplete.
    if (!WorkUtils.isFtuComplete(this)) {
      outState.putParcelable("zero_touch_input_data",
                             getIntent().getParcelableExtra("zero_touch_input_data"));
    }
    super.onSaveInstanceState(outState);
  }


  @Override protected void onStop() {
    logger.i("onStop().");
    super.onStop();
    // Nulling the field after dispose stops onDestroy from disposing it again. A stopped and
    // restarted activity does not recreate the service, because that happens only in onCreate.
    if (mAuthService != null) {
      mAuthService.dispose();
      mAuthService = null;
    }
  }

  @Override protected void onDestroy() {
    logger.i("onDestroy().");
    super.onDestroy();
    if (mAuthService != null) {
      mAuthService.dispose();
      mAuthService = null;
    }
  }

  /**
   * Subscriber for a successful parse: builds input from the invitation's URL, token and user,
   * then runs the enrollment authentication.
   */
  public void onInvitationSuccess(Invitation invitation) {
    logger.i("parsing invitation url success. Launching auth flow");
    authenticateUser(new UserInputData.Builder()
        .withServerUrlOrEmailAddress(invitation.getUrl())
        .withInvitationToken(invitation.getToken())
        .withUserName(invitation.getUser())
        .build());
  }

  public void onInvitationFailure(Throwable e) {
    logger.e("parsing invitation url failed.", e);
    logger.d("Status was not found. Sending the user back to FTU");
    AnalyticsHelper.sendCustomEvent("Enrollment", "IDPAuthentication", "failed");
    gotoFTU(null);
  }

  /**
   * Callback given to each MDMEnrollTask. An SSL certificate mismatch unenrolls through
   * EnrollClient, a generic auth error goes to FTU with an "AuthControllerErrorCode" extra, and
   * this handler does nothing for any other status.
   */
  final MDMEnrollTask.MDMEnrollmentCallback mdmEnrollmentCallback =
      new MDMEnrollTask.MDMEnrollmentCallback() {
        @Override public void onEnrollmentFailed(AsyncTaskStatus status) {
          if (status == AsyncTaskStatus.StatusSSLCertificateMismatchError) {
            Result result = new Result();
            result.setStatus(status);
            EnrollClient.unenrollWhenException(MDMEnrollActivity.this, result,
                WorkUtils.getServerType(MDMEnrollActivity.this));
          } else if (status == AsyncTaskStatus.StatusMDMAuthGenericError) {
            Result result = new Result();
            result.setStatus(status);
            Map<String, AsyncTaskStatus> extras = new HashMap<>(2);
            extras.put("AuthControllerErrorCode", result.asyncTaskResult);
            gotoFTU(extras);
          }
        }

        @Override
        public void onEnrollmentProfileVerificationFailed(
            EnrollmentProfileVerification.Status status) {
          // Unlike gotoFTU, this path does not log out or clear the stored username. It only
          // clears the task and passes the verification status to FTUActivity.
          Intent intent = new Intent(MDMEnrollActivity.this, FTUActivity.class);
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
          intent.putExtra(KEY_ENROLLMENT_PROFILE_VERIFICATION_ERROR_CODE, status);
          startActivity(intent);
          finish();
        }

        @Override
        public void onEnforceWsApp() {
          EnforceCwaDialog.showEnforcementDialog(MDMEnrollActivity.this);
        }
      };

  /**
   * Lazily creates the default provider and reuses it on later calls.
   */
  MultiModeProvider getMultiModeProvider() {
    if(multiModeProvider == null) {
      multiModeProvider = new MultiModeProviderImpl();
    }
    return multiModeProvider;
  }

  void setIdpConfiguration(IDPConfiguration idpConfiguration) {
    this.idpConfiguration = idpConfiguration;
  }

  void setAuthState(AuthState mAuthState) {
    this.mAuthState = mAuthState;
  }

  /**
   * Starts the kernel service with the "down" task so that it is not initialized during the
   * enroll process.
   */
  private void stopKernelService() {
    logger.d("Stopping accidental start of KernelService.");
    KernelServiceHelper.startForTask(
        getApplicationContext(), "kernel_service_job_down");
  }

  private void createAuthorizationService() {
    mAuthService = new AuthorizationService(this);
  }

  private AuthorizationService getAuthorizationService() {
    return mAuthService;
  }


  /**
   * Called when the launching intent carries AuthCanceled=true. Counts as a failed IDP
   * authentication in analytics.
   */
  private void onAuthCanceled() {
    logger.i("User canceled the Auth. Moving back to FTU.");
    AnalyticsHelper.sendCustomEvent("Enrollment", "IDPAuthentication", "failed");
    gotoFTU(null);
  }

  /**
   * A null input falls back to the stored ip, the same way onCreate does. The factory's enrollment
   * is reset before it is fetched, and the current IDP configuration, silent map and possibly null
   * authorization service are passed along.
   */
  private void authenticateUser(UserInputData userInputData) {
    UserInputData data = userInputData;
    if (userInputData == null) {
      logger.d("input data is null");
      //Get data from pref
      SharedPreferences settings =
          getApplication().getApplicationContext().getSharedPreferences(PREFS_CONN, MODE_PRIVATE);
      String ip = settings.getString(KEY_AUTHENTICATION_INTENT_IP, "");
      if (!TextUtils.isEmpty(ip)) {
        data = new UserInputData.Builder().withServerUrlOrEmailAddress(ip)
                                          .withEnrollOptional(true)
                                          .build();
      }
    }

    EnrollmentFactory.resetEnrollment();
    Enrollment serverEnrollment = EnrollmentFactory.getServerEnrollment(this);
    logger.d("Calling the authenticateUser() method");
    serverEnrollment.authenticateUser(this,
                                      silentEnrollmentMap,
                                      idpConfiguration,
                                      getAuthorizationService(),
                                      data, multiModeProvider);
  }

  /**
   * The subscription delivers its result to onInvitationSuccess or onInvitationFailure through
   * method references.
   */
  private void parseInvitationURL(String url) {
    logger.d("parseInvitationURL: parsing invitation url.");
    InvitationProcessor processor = new InvitationProcessor(this,new InvitationParser());
    processor.processInvitationAsync(url).subscribe(this::onInvitationSuccess, this::onInvitationFailure);
  }

  private AnimationDrawable frameAnimation;
  /**
   * Logs out of the server enrollment and deletes the "username" vault item before FTUActivity
   * replaces the task. Each map entry becomes an extra holding its status enum.
   */
  public void gotoFTU(Map<String, AsyncTaskStatus> extras) {
    Enrollment serverEnrollment = EnrollmentFactory.getServerEnrollment(this);
    serverEnrollment.logout(this);
    GenericSecretVault.deleteItem(this, "username");
    Intent intent =  new Intent(this, FTUActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    if (extras != null) {
      for (Map.Entry<String, AsyncTaskStatus> stringAsyncTaskStatusEntry : extras.entrySet()) {
        intent.putExtra(stringAsyncTaskStatusEntry.getKey(), stringAsyncTaskStatusEntry.getValue());
      }
    }
    startActivity(intent);
    finish();
  }

  private void exchangeAuthorizationCode(AuthorizationResponse authorizationResponse, UserInputData userInputData) {
    performTokenRequest(authorizationResponse, userInputData);
  }

  /**
   * Sets the athena flag in PREFS_CONN; this class only writes it.
   */
  public void saveAthenatoSharedPreference(){

    SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(PREFS_CONN, MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putBoolean(ATHENA, true);
    editor.apply();
  }

  /**
   * Requires idpConfiguration. For the "Athena" type the authorization code itself is passed on as
   * the token, with isAthena true and no exchange. Other types exchange the code asynchronously
   * and continue in receivedTokenResponse.
   */
  public void performTokenRequest(AuthorizationResponse authorizationResponse, UserInputData input) {
    if ("Athena".equals(idpConfiguration.getIdpType())) {
      //for athena saving in to shared pref.
      saveAthenatoSharedPreference();
      performCheckLogin(authorizationResponse.authorizationCode, true, input);
    } else {
      TokenRequest request = authorizationResponse.createTokenExchangeRequest();

      try {
        // Builds client authentication from the restored auth state. If the method is unsupported
        // it is only logged, and no navigation follows.
        ClientAuthentication clientAuthentication = mAuthState.getClientAuthentication();

        logger.i("Performing token request");
        getAuthorizationService().performTokenRequest(
            request, clientAuthentication,
            (tokenResponse, authException) -> receivedTokenResponse(tokenResponse, authException,
                input));

      } catch (ClientAuthentication.UnsupportedAuthenticationMethod ex) {
        logger.e(
            "Token request cannot be made, client authentication for the token "
                + "endpoint could not be constructed (%s)", ex);
      }
    }
  }


  /**
   * Both a missing extra and malformed JSON raise IllegalArgumentException, with the JSON error
   * logged first.
   */
  private AuthState getAuthStateFromIntent(Intent intent) {
    String jsonAuthState = intent.getStringExtra(EXTRA_AUTH_STATE);

    if (jsonAuthState == null) {
      throw new IllegalArgumentException("The AuthState instance is missing in the intent.");
    }

    try {
      return AuthState.jsonDeserialize(jsonAuthState);
    } catch (JSONException ex) {
      logger.e("Malformed AuthState JSON saved", ex);
      throw new IllegalArgumentException("The AuthState instance is missing in the intent.");
    }
  }

  /**
   * Callback of the token exchange. A response passes its id token on with isAthena false; a null
   * response means the exchange failed, so the user is sent to FTU.
   */
  public void receivedTokenResponse(TokenResponse tokenResponse,
      AuthorizationException authException, UserInputData userData) {
    logger.i("Token request complete");
    mAuthState.update(tokenResponse, authException);
    if (tokenResponse != null) {
      logger.d("Token Exchange complete");
      performCheckLogin(tokenResponse.idToken, false, userData);
    } else {
      logger.e("Token exchange failed");
      AnalyticsHelper.sendCustomEvent("Enrollment", "IDPTokenExchange", "failed");
      gotoFTU(null);
    }
  }

  /**
   * Packs the IDP configuration, the auth state's toString text, the silent map and the athena
   * flag into the task arguments. The map is passed only inside args, and null is given as the
   * separate map parameter.
   */
  public void performCheckLogin(String idToken, boolean isAthena, UserInputData userInputData) {
    UserInputData data = generateUserInputDataIfRequired(userInputData);

    Bundle args = new Bundle();
    args.putParcelable(KEY_IDP_CONFIGURATION, idpConfiguration);
    logger.i("Auth state ready before starting mdm enroll task");
    args.putString(EXTRA_AUTH_STATE, mAuthState.toString());
    args.putSerializable("silentEnrollmentMap", (Serializable) silentEnrollmentMap);
    args.putBoolean(ATHENA, isAthena);

    authenticateUser(idToken, isAthena, data, null, args);
  }

  /**
   * Returns the given input unchanged if it is non-null. Otherwise it builds enroll-optional input
   * from the stored ip, or returns null when no ip is stored.
   */
  private UserInputData generateUserInputDataIfRequired(UserInputData userInputData) {
    UserInputData data = userInputData;
    if (userInputData == null) {
      //Get data from pref
      SharedPreferences settings = getApplication()
              .getApplicationContext()
              .getSharedPreferences(PREFS_CONN, MODE_PRIVATE);
      String ip = settings.getString(KEY_AUTHENTICATION_INTENT_IP, "");
      if (!TextUtils.isEmpty(ip)) {
        data = new UserInputData.Builder().withServerUrlOrEmailAddress(ip)
                .withEnrollOptional(true)
                .build();
      }
    }
    return data;
  }

  private void authenticateUser(String idToken, boolean isAthena, UserInputData inputData, Map<String, String> silentEnrollmentMap, Bundle args) {
    logger.i("Starting MDM Enroll task to authenticate user");
    // The server definition is read from PREFS_CONN each time, so the task uses the latest
    // connection settings.
    MDMEnrollTask task = new MDMEnrollTask(
        getServerDefinition(), silentEnrollmentMap, args, MDMEnrollActivity.this,
            mdmEnrollmentCallback, inputData, multiModeProvider);
    // Enroll type 2 for Athena, 1 for other IDPs
    if (isAthena) {
      logger.i("Athena way");
      task.execute(new MDMEnrollTask.TaskParams(null, idToken, 2));
    } else {
      logger.i("IDP way");
      task.execute(new MDMEnrollTask.TaskParams(null, idToken, 1));
    }
  }

  /**
   * Missing entries fall back to defaults. For example, if only ip is stored, the result has that
   * hostname, instance "zdm", port 443 and SSL enabled.
   */
  private ServletDef getServerDefinition() {
    ServletDef servletDef = new ServletDef();
    settings = getSharedPreferences(PREFS_CONN, MODE_PRIVATE);
    servletDef.hostname = settings.getString(KEY_AUTHENTICATION_INTENT_IP, "");
    servletDef.instance = settings.getString(KEY_AUTHENTICATION_INTENT_PATH, "zdm");
    servletDef.port = settings.getInt(KEY_AUTHENTICATION_INTENT_PORT, 443);
    servletDef.useSSL = settings.getBoolean(KEY_AUTHENTICATION_INTENT_USE_PORT_SSL, true);

    return servletDef;
  }
}
