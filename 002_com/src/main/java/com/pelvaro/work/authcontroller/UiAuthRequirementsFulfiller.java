package com.pelvaro.work.authcontroller;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.webkit.WebView;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.AuthRequirements;
import com.pelvaro.auth.AuthRequirementsFulfillerParams;
import com.pelvaro.auth.CredentialMap;
import com.pelvaro.auth.ServerCertValidator;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.CredentialTypeNotSupportedException;
import com.pelvaro.auth.exceptions.SwitchToHighPriorityAndReQueueException;
import com.pelvaro.auth.genericforms.GenericFormsButtonInput;
import com.pelvaro.auth.genericforms.GenericFormsLabel;
import com.pelvaro.auth.genericforms.GenericFormsRequirement;
import com.pelvaro.auth.genericforms.GenericFormsTextInput;
import com.pelvaro.auth.ui.AuthWebView;
import com.pelvaro.auth.ui.AuthWebViewManager;
import com.pelvaro.work.activities.AuthControllerUIActivity;
import com.pelvaro.work.analytics.AnalyticsHelper;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.androidkeystore.crypto.Utils;
import com.pelvaro.work.common.discover.multimode.MultiModeFactory;
import com.pelvaro.work.database.helpers.SiteHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.networkservices.impl.NetworkServicesImpl;
import com.pelvaro.work.profile.SFAuthHandlerSingleton;
import com.pelvaro.work.profile.UserInputData;
import com.pelvaro.work.security.GenericSecretVault;
import com.pelvaro.work.security.exception.InvalidEntropyException;
import com.pelvaro.work.shareddevice.SharedDevice;
import com.pelvaro.work.xmhl.WorkspaceUtility;
import com.tellelin.R;
import com.tellelin.Util;
import com.tellelin.monitor.Monitor;

import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * UI implementation of an auth requirements fulfiller.
 *
 */
public class UiAuthRequirementsFulfiller extends MixedModeAuthRequirementsFulfiller
{


    private static final Logger m_logger = Logger.getLogger("UiAuthRequirementsFulfiller");
    private AuthRequirementsFulfillerParams m_params;

    private Handler m_handler;
    private Looper m_looper;
    private Handler m_UIHandler;
    private Message m_uiMsg;

    private Object m_synLock = new Object();
    private Thread m_ACHandlerThread;

    private final int threadWaitTime = 50;// in milli seconds
    private boolean fromSharedDeviceCheckin = false;

    private AuthControllerUIActivity authcontroller = null;
    private boolean  m_cancelled;
    private String m_TextCredentialLabel = null;
    private UserInputData data = null;

    public UiAuthRequirementsFulfiller(AuthRequirementsFulfillerParams params)
    {
        this.m_params = params;
    }

    @Override
    public void onlineAuthStarting()
    {
        // Each online auth gets its own looper thread, and the UI's messages arrive on its
        // handler. onlineAuthFinished and onUserCanceled quit that looper, which ends the thread.
        m_handler = null;
        m_ACHandlerThread = new Thread() {
            @Override
            public void run() {
                // Looper.prepare must run before the Handler is built, because the Handler binds
                // to the looper of the current thread.
                Looper.prepare();
                // m_handler is cleared above and only set to a handler here, on the new thread. That is why
                // launchCredentialGathererAndWaitForResult polls until it is non-null before
                // putting it in the intent.
                m_handler = new Handler(Looper.myLooper()) {
                    @Override
                    public void handleMessage(final Message msg) {
                        // The handler itself is the monitor shared with
                        // launchCredentialGathererAndWaitForResult. notifyAll below may only be
                        // called while holding it.
                        synchronized (m_handler) {
                            try {

                                if (msg.what == Constants.MESSAGE_ID_AUTH_CONTROLLER_UI_HANDLER) {

                                    // The UI hands over its handler
                                    m_UIHandler = (Handler) msg.obj;

                                } else if ((msg.what == Constants.MESSAGE_ID_AUTH_CONTROLLER_HANDLER) ||
                                        (msg.what == Constants.MESSAGE_ID_AUTH_CONTROLLER_EXIT) ||
                                        (msg.what == Constants.MESSAGE_ID_AUTH_CONTROLLER_RESET_PIN_USER_INITIATED) ||
                                        (msg.what == Constants.MESSAGE_ID_AUTH_CONTROLLER_RESET_PIN_FORCED)) {

                                    // Result from the UI: credentials, back press or password reset
                                    m_uiMsg = new Message();
                                    // The looper recycles msg once handleMessage returns, so the
                                    // result is copied into a fresh Message before the waiting
                                    // thread reads it.
                                    m_uiMsg.copyFrom(msg);
                                    // Wakes the thread blocked in
                                    // launchCredentialGathererAndWaitForResult, which then reads
                                    // m_uiMsg.
                                    m_handler.notifyAll();

                                } else if (msg.what == 99) {

                                    // Once set, this activity is used ahead of any other context
                                    // to start the credential UI.
                                    authcontroller = (AuthControllerUIActivity) msg.obj;

                                } else {
                                    super.handleMessage(msg);
                                }
                            }catch (Exception e){
                                // Exceptions are only printed, so the looper keeps running for
                                // later messages.
                                e.printStackTrace();
                            }
                        }
                    }
                };
                Looper.loop();
            }
        };
        m_ACHandlerThread.start();

    }



    @Override
    public CredentialMap fulfillAuthRequirements(AuthRequirements authRequirements)
            throws AuthManException
    {
        // Reset user cancelled logon flag
        m_cancelled = false;

        CredentialMap credentials = null;


        // Determine what UI mode we want based on the forms requirements.
        AuthToUIData.DisplayMode mode = displayModeForFormsRequirements(authRequirements);
        if (mode == AuthToUIData.DisplayMode.CREDENTIAL_TYPE_NOT_SUPPORTED)
        {
            m_logger.e("Server Not Supported");
            throw new CredentialTypeNotSupportedException("Server Not Supported");
        }

        // The caller context must be an AuthContextParams; any other type fails this cast.
        AuthContextParams params = (AuthContextParams) m_params.getCallerContext();

        DSClientExecutionContext context = params.context;


        credentials = new CredentialMap();

        String errorString = getFormsErrorString(authRequirements);

        // see if we can fulfill the requirements without prompting the user for values.
        Map<String, String> knownLogonValueMap = null;
        ISFAuthHandler authHandler = params.m_sfAuthHandler;
        if(authHandler != null)
        {
            knownLogonValueMap = authHandler.x1GetUserAccount();
        }

        if(knownLogonValueMap == null)
        {
            // this needs to be non-null to make the call "canFulfillRequirementsWithCachedCredentials" below succeed
            knownLogonValueMap = new HashMap<>();
        }

        try
        {
            // On an XME shared device, a password saved during first-time use is used once. It is
            // copied into the known values and then removed from the vault.
            if(SharedDevice.isXMESharedDevice(context.getApplicationContext()) &&
                    SiteHelper.getPasswordFromVaultDuringFTU() != null)
            {
                knownLogonValueMap.put("password", SiteHelper.getPasswordFromVaultDuringFTU());
                SiteHelper.deletePasswordFromVaultDuringFTU();
            }
        }
        catch(InvalidEntropyException entropyException)
        {
            // A vault entropy failure only drops the stored password, and the flow goes on as if
            // none were saved.
            entropyException.printStackTrace();
            m_logger.e(entropyException.getMessage());
        }


        boolean canFulfillRequirements = false;

        try
        {
            // The UI is skipped only for a password-only prompt where a password is known and
            // every editable field allows autofill.
            canFulfillRequirements =
                    canFulfillRequirementsWithCachedCredentials(mode, knownLogonValueMap, authRequirements);

            if(canFulfillRequirements)
            {
                // Present the known data to Auth Manager.
                populateCredentialMapWithKnownData(credentials, authRequirements, knownLogonValueMap);
            }
            else
            {
                // The allow-logon check applies only when the user would have to be prompted, so
                // cached credentials still pass.
                if(context.getCustomAuthArgs() != null &&
                        !context.getCustomAuthArgs().getAllowLogon())
                {
                    m_logger.e("Logon is not allowed");
                    AuthManException ex = AuthManException.logonNotAllowed();
                    throw ex;
                }

                // We were not able to satisfy the requirements with known data, so we must launch
                // the credential gather UI to prompt for missing values.
                Map<String, String> gatheredCredentials =
                        launchCredentialGathererAndWaitForResult(context, knownLogonValueMap, mode, errorString);

                // If the user cancelled the credential gathering activity, notify the caller of this
                // instance that the user has canceled.
                if(gatheredCredentials == null)
                {
                    // if the last resource for asking credentials was the credential activity,
                    // this is a user cancel
                    context.cancel();

                    AuthManException authManException =	AuthManException.cancelledByUser(
                            context.getApplicationContext().getString(R.string.cancelByUser));
                    throw authManException;
                }


                // Populate the credential map with gathered (UI) credentials and return back to the auth manager.
                populateCredentialMap(credentials, authRequirements, gatheredCredentials);

            }
        }
        catch(DeliveryServicesException e)
        {
            // Any DeliveryServicesException from this block is reported to the auth manager as a
            // generic system error.
            AuthManException authManException =	AuthManException.systemError(
                    "Something went wrong with fulfillAuthRequirements");
            throw authManException;
        }

        return credentials;
    }

    /**
     * Collects credentials for MDM and returns the raw map from the UI, without mapping it to
     * forms requirements.
     */
    @Override
    public Map<String, String> fulfillMDMAuthRequirements(List<String> credentialTypeList, String errorString, String userName,UserInputData data)
            throws AuthManException
    {

        AuthContextParams params = (AuthContextParams) m_params.getCallerContext();
        DSClientExecutionContext context = params.context;
        // Kept in a field so the credential UI receives it as zero-touch input data during
        // first-time use.
        this.data = data;

        Map<String, String> knownValues= new HashMap<String, String>();
        // A null or empty user name is not sent as a known value.
        if (!TextUtils.isEmpty(userName)) knownValues.put("username", userName);
        AuthToUIData.DisplayMode mode = getDisplayModeForMDM(credentialTypeList);

        // If the credential types give no display mode, null is returned and no UI is shown.
        if(mode == null)
        {
            m_logger.d("returned null when parsed credentialTypes for displayMode");
            return null;
        }

        try
        {
            return launchCredentialGathererAndWaitForResult(context, knownValues, mode, errorString);
        }
        catch(DeliveryServicesException e)
        {
            AuthManException authManException =	AuthManException.systemError(
                    "Something went wrong with fulfillAuthRequirements");
            throw authManException;
        }
    }


    @Override
    public void onlineAuthSucceeded(String username, String password)
    {


        AuthContextParams params = ((AuthContextParams) m_params.getCallerContext());
        ISFAuthHandler authHandler = params.m_sfAuthHandler;
        // The FTU account is saved only when a handler was supplied.
        if(authHandler != null)
            authHandler.x1SetFtuUserAccount(username, password);


        m_logger.d("setting secure hub as signed in");
        WorkUtils.setSecureHubSignedIn(Monitor.getAppContext(), true);

        // The username is stored only on an XME shared device, and only when it is non-null.
        if(SharedDevice.isXMESharedDevice(Monitor.getAppContext()) && username != null)
        {
            // Store the global username in shared device.
            GenericSecretVault.setStringValue(Monitor.getAppContext(), "username", username);
            // Copy the username to Directbootsharedpref
            Utils.putString(Utils.getDirectbootSharedPref(),"username",username, true);

            String enrollerName = SharedDevice.getEnrollerUsername(Monitor.getAppContext());
            // The check-in username is recorded only when it differs from the enrolling user,
            // compared ignoring case.
            if (!username.equalsIgnoreCase(enrollerName))
                SharedDevice.setCheckedInUsername(Monitor.getAppContext(),username);
        }
    }

    @Override
    public void onlineAuthFailed(AuthManException ex)
    {
        m_logger.e("Online auth failed!", ex);
        // If the UI never handed over its handler, the failure is only logged.
        if( m_UIHandler != null)
        {
            Message message = m_UIHandler.obtainMessage(Constants.MESSAGE_ID_AUTH_FAILED);
            // The UI receives the failure under code 20100, as a DeliveryServicesException
            // carrying the response derived from the exception.
            DeliveryServicesException authDSEx = new DeliveryServicesException(NetworkServicesImpl.dsHttpResponseFromException(ex));
            message.obj = authDSEx;
            message.sendToTarget();
        }
    }





    @Override
    public void onlineAuthFinished()
    {
        if(m_UIHandler!= null)
        {
            Message message = m_UIHandler.obtainMessage(Constants.MESSAGE_ID_AUTH_FINISHED);
            message.sendToTarget();
        }
        // Quitting the looper ends the handler thread started in onlineAuthStarting. A later auth
        // run starts a new one.
        if (m_handler != null){
            m_handler.getLooper().quit();
        }
    }
    /**
     * Tells the UI the logon was cancelled. Shared device check-ins send -2 with the log message,
     * and other flows send -1 without one. It also ends the handler thread.
     */
    public void onUserCanceled(String logmessage) {
        if (m_UIHandler != null)
        {
            Message message = null;
            if (fromSharedDeviceCheckin) {
                message = m_UIHandler.obtainMessage(Constants.MESSAGE_ID_AUTH_CONTROLLER_EXIT_IMMEDIATELY);
                message.obj = logmessage;
            }
            else
            {
                message = m_UIHandler.obtainMessage(Constants.MESSAGE_ID_AUTH_CONTROLLER_EXIT);
            }
            message.sendToTarget();
        }
        if (m_handler != null){
            m_handler.getLooper().quit();
        }
    }

    @Override
    public void erasePassword(){}

    /**
     * Launches a UI to collect any needed credentials, and returns when the user has either provided
     * credentials or canceled the logon process.
     *
     * @param context				current execution context
     * @param lockedValues 			values that have already been collected by this credential fulfiller
     * @param mode					the identifies the type of UI to display if we need to.
     * @param errorString			an error string from a previous attempt, or NULL if this is the first attempt.
     * @return map of all gathered credentials, or NULL if the user cancled the logon attempt.
     */
    private Map<String, String> launchCredentialGathererAndWaitForResult(
            final DSClientExecutionContext context,
            final Map<String, String> lockedValues,
            final AuthToUIData.DisplayMode mode,
            final String errorString)
            throws DeliveryServicesException, AuthManException
    {
        // UI hops to the main thread
        Util.mustBeBackground();

        // Launch activity to gather known inputs.
        Context localCtx = context.getApplicationContext();
        // This method blocks until the UI answers, which is why it is required to run off the main
        // thread.
        Intent startMain = new Intent(context.getApplicationContext(), AuthControllerUIActivity.class);



        // A known password is put in the vault for the UI, but an existing vault entry is never
        // overwritten.
        boolean isKnownPassword = lockedValues.get("password") != null;
        try
        {
            if(isKnownPassword)
            {
                if(SiteHelper.getPasswordFromVaultDuringFTU() == null)
                    SiteHelper.savePasswordToVaultDuringFTU(lockedValues.get("password"));
            }
        }
        catch(InvalidEntropyException entropyException)
        {
            // Handling the exception by just assuming that password is not known
            isKnownPassword = false;
            m_logger.e("Exception in getting/saving password from/to vault", entropyException);
        }

        // m_handler is only set to a handler by the thread started in onlineAuthStarting. This loop checks
        // for it every 50 ms until that thread has built it.
        while(m_handler == null)
        {
            try {
                Thread.sleep(threadWaitTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        m_uiMsg = null;

        // set if we know the password.
        startMain.putExtra(
                "AuthControllerRequestKnownPasswordFlag",
                isKnownPassword);


        // The UI replies through this Messenger, so results arrive on the handler thread, not on
        // this one.
        Messenger messenger = new Messenger(m_handler);
        startMain.putExtra("X1AuthControllerHandlerObject", messenger);
        // The mode travels as its ordinal, so both sides depend on the same DisplayMode constant
        // order.
        startMain.putExtra(
                "AuthControllerDisplayModeOrdinal",
                mode.ordinal());

        if(context.getCustomAuthArgs()!= null)
        {
            startMain.putExtra("AuthControllerProfileId", context.getCustomAuthArgs().getProfileId());
            startMain.putExtra("AuthControllermamLegacyMaxAttemptsAllowed", context.getCustomAuthArgs().getMAMLegacyMaxAttemptsAllowed());
            startMain.putExtra("AuthControllermamNumAttemptsAllowed", context.getCustomAuthArgs().getNumberOfAttemptsAllowed());
            startMain.putExtra("AuthControllerShowErrorForLastAttempt", context.getCustomAuthArgs().getShowErrorForLastAttempt());
        }

        // errorString is null on a first attempt.
        startMain.putExtra("AuthControllerErrorString", errorString);

        if(m_TextCredentialLabel != null)
            startMain.putExtra("AuthControllerTextCredentialLabel", m_TextCredentialLabel);

        // Zero-touch input data is attached only while first-time use is incomplete.
        if (!WorkUtils.isFtuComplete(Monitor.getAppContext()))
        {

            // For multi-mode enrollment without supplied data, data is built from the stored
            // account's username and password, with an empty server URL.
            if (MultiModeFactory.getMultiModeUtils().shouldEnrollMultiMode() && data == null)
            {
                Map<String, String> userCredentialMap = SFAuthHandlerSingleton.instance(null).x1GetUserAccount();
                data = new UserInputData.Builder()
                        .withServerUrlOrEmailAddress("")
                        .withUserName(userCredentialMap.get("username"))
                        .withPassword(userCredentialMap.get("password"))
                        .build();
            }
            // Otherwise data falls back to the server address kept in the "FileConn" preferences
            // under "ip", with enrollment marked optional.
            if (data == null)
            {
                SharedPreferences fileConnSharedPrefs = Monitor.getAppContext().getApplicationContext().getSharedPreferences("FileConn", Context.MODE_PRIVATE);
                String serverUrl = fileConnSharedPrefs.getString("ip","");
                data = new UserInputData.Builder()
                        .withServerUrlOrEmailAddress(serverUrl)
                        .withEnrollOptional(true)
                        .build();

            }
            startMain.putExtra("zero_touch_input_data",data);
        }

        // The username is taken from the known values first, then the vault, then the zero-touch
        // data. The first two lookups return "" rather than null when nothing is found.
        String username = getKnownUsername(context, lockedValues);
        if (username != null && !username.isEmpty()) {
            startMain.putExtra("AuthControllerRequestKnownUser", username);
        } else if (data != null) {
            username = data.getUsername();
            if (!TextUtils.isEmpty(username)) {
                startMain.putExtra("AuthControllerRequestKnownUser", username);
            }
        }


        // The activity is started from the one handed over with code 99, else from the visible
        // activity, else from the application context.
        if(authcontroller != null)
        {
            authcontroller.startActivity(startMain);
        }
        else if(context.getUICallback() != null && context.getUICallback().getVisibleActivity() != null)
        {
            context.getUICallback().getVisibleActivity().startActivity(startMain);
        }
        else
        {
            // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Monitor.getAppContext().startActivity(startMain);
        }

        m_logger.d("Credential Collection UI launched.");


        // Block until the handler thread delivers the result message from the UI.
        Map<String, String> gatheredCredentials = null;
        // handleMessage locks this same handler. A result therefore cannot be processed while this
        // thread holds the lock outside wait().
        synchronized(m_handler)
        {
            // Wait for the handler thread to notify us of the UI result.
            while (m_uiMsg == null) {
                try {
                    m_handler.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Code 20000 carries the gathered credential map in obj.
            if(m_uiMsg.what == Constants.MESSAGE_ID_AUTH_CONTROLLER_HANDLER)
            {
                gatheredCredentials = (Map<String, String>) m_uiMsg.obj;
                m_logger.d("Successfully received gathered credentials.");
            }
            else if(m_uiMsg.what == Constants.MESSAGE_ID_AUTH_CONTROLLER_EXIT){
                m_logger.d("User clicked back button.");
                // onUserCanceled also quits the handler thread. The null return makes the caller
                // report a user cancel.
                onUserCanceled(null);
                return null;

            }
            else if(m_uiMsg.what == Constants.MESSAGE_ID_AUTH_CONTROLLER_RESET_PIN_USER_INITIATED ||
                    m_uiMsg.what == Constants.MESSAGE_ID_AUTH_CONTROLLER_RESET_PIN_FORCED)
            {

                m_logger.d("User is resetting their WorxPin. Throwing SwitchToHighPriorityAndReQueueException");

                try
                {
                    // A reset discards the first-time-use password from the vault before the
                    // request is requeued.
                    SiteHelper.deletePasswordFromVaultDuringFTU();
                }
                catch(InvalidEntropyException entropyException)
                {
                    entropyException.printStackTrace();
                    m_logger.e(entropyException.getMessage());
                }
                if(m_UIHandler != null)
                {
                    Message message;
                    // The same code that arrived, 21000 or 20011, is echoed back to the UI.
                    if(m_uiMsg.what == Constants.MESSAGE_ID_AUTH_CONTROLLER_RESET_PIN_USER_INITIATED){
                        message = m_UIHandler.obtainMessage(Constants.MESSAGE_ID_AUTH_CONTROLLER_RESET_PIN_USER_INITIATED);
                    } else {
                        message = m_UIHandler.obtainMessage(Constants.MESSAGE_ID_AUTH_CONTROLLER_RESET_PIN_FORCED);
                    }
                    message.sendToTarget();
                }

                throw new SwitchToHighPriorityAndReQueueException("Reset pin flow initiated");
            }
            else
            {
                // Any other code leaves the result null, which fulfillAuthRequirements treats as a
                // user cancel.
                m_logger.d("Failed to receive gathered credentials.");
            }
        }

        return gatheredCredentials;

    }

    /**
     * Populates the credential map with credentials gathered from UI.
     *
     * @param credentials			the credential map passed by AuthManager
     * @param authReqs				the set of outstanding auth requirements
     * @param gatheredValues		the set of gathered values that need to be put in the credentials map
     */
    private void populateCredentialMap(
            CredentialMap credentials,
            AuthRequirements authReqs,
            Map<String, String> gatheredValues)
    {

        // The gathered map is edited in place. Values keyed by credential type are re-keyed by
        // credential id, and buttons get "1". For example, {"password":"p"} with a password
        // requirement whose id is "pw" becomes {"pw":"p"}. Keys that match no requirement are
        // still passed on under their original names. If two requirements share a type, only the
        // first gets the value, because the key is removed once it has been moved.
        if (gatheredValues != null)
        {
            Map<String, String> updatedDictionary = gatheredValues;
            for (GenericFormsRequirement req : authReqs.getRequirements()) {
                if (req.input instanceof GenericFormsButtonInput) {
                    updatedDictionary.put(req.credential.id, "1"); // Button is always true.
                } else if (req.input instanceof GenericFormsTextInput) {
                    if (updatedDictionary.containsKey(req.credential.type)) {
                        String value = updatedDictionary.get(req.credential.type);
                        updatedDictionary.remove(req.credential.type);
                        updatedDictionary.put(req.credential.id, value);
                    }
                }
            }

            for (Map.Entry<String, String> entry : updatedDictionary.entrySet()) {
                credentials.setSingleValue(entry.getKey(), entry.getValue());
            }
        }
    }



    /**
     * Identifies what sort of credential gathering UI we need to display based on the forms requirements passed in.
     *
     * @param authReqs		the set of generic forms requirements
     * @return display mode for credential gather UI
     */
    private AuthToUIData.DisplayMode displayModeForFormsRequirements(AuthRequirements authReqs)
    {
        // Requirements with no text input leave the PASSWORD_ONLY default in place.
        AuthToUIData.DisplayMode result = AuthToUIData.DisplayMode.PASSWORD_ONLY;

        Boolean hasTextCredential = false;
        Boolean hasPassword = false;
        Boolean hasPasscode = false;

        // Clear out the prompt
        m_TextCredentialLabel = null;

        for (GenericFormsRequirement req : authReqs.getRequirements())
        {
            // We only care about GenericFormsTextInputs -- not radio or button inputs.

            if (req.input instanceof GenericFormsTextInput)
            {
                String type = req.credential.type;
                if (type.compareTo("password") == 0)
                {
                    hasPassword = true;
                } else if (type.compareTo("passcode") == 0)
                {
                    hasPasscode = true;
                } else if (type.compareTo("username") == 0 || type.compareTo("none") == 0) {
                    // These types do not affect the display mode.
                } else if (type.compareTo("textcredential") == 0) // Workflow text credential
                {
                    hasTextCredential = true;
                    // The last textcredential with a non-empty label sets the label sent to the
                    // UI.
                    if (req.label != null && req.label.text != null && !TextUtils.isEmpty(req.label.text))
                        m_TextCredentialLabel = req.label.text;

                } else {
                    // An unknown text credential type stops the scan at once, and the caller then
                    // throws CredentialTypeNotSupportedException.
                    return AuthToUIData.DisplayMode.CREDENTIAL_TYPE_NOT_SUPPORTED;
                }
            }
        }

        if (hasTextCredential)
        {
                // Text credential mode only handles a textcredential with no password and no passcode;
                // any other combination is treated as credential type not supported.

                if(!hasPassword && !hasPasscode)
                    result = AuthToUIData.DisplayMode.TEXT_CREDENTIAL_ONLY;
                else
                    result = AuthToUIData.DisplayMode.CREDENTIAL_TYPE_NOT_SUPPORTED;
        }
        else if (hasPassword)
        {
            // For example, password plus passcode gives PASSWORD_AND_TOKEN, and passcode alone
            // gives TOKEN_ONLY.
            if (hasPasscode) {
                result = AuthToUIData.DisplayMode.PASSWORD_AND_TOKEN;
            } else {
                result = AuthToUIData.DisplayMode.PASSWORD_ONLY;
            }
        }
        else if (hasPasscode)
        {
            result = AuthToUIData.DisplayMode.TOKEN_ONLY;
        }


        return result;
    }

    /**
     * Examines the set of generic forms requirements and returns back the error string if there is one.
     * @param authReqs		the authentication requirements passed in by auth manager
     * @return error string if it is present, nil if not
     */
    private String getFormsErrorString(AuthRequirements authReqs)
    {
        // Pull the error string out of the request; the last label of type error wins.
        String errorString = null;
        for(GenericFormsRequirement req : authReqs.getRequirements())
        {
            if(req.label instanceof GenericFormsLabel)
            {
                if(req.label.type.compareTo("error") == 0)
                    errorString = req.label.text;
            }
        }

        return errorString;
    }

    /**
     * Returns a bool indicating if we can fulfill auth requirements with previously stored credentials.
     *
     * This method is intentionally very simple: only a password-only prompt can be filled
     * from a cached password.
     *
     * @param mode				the collection mode displayed
     * @param lockedValues		the set of values used from cache because they cannot be edited
     * @param authReqs			the set of outstanding auth reqs
     * @return true if auth reqs can be fulfilled with cached credentials
     */
    private boolean canFulfillRequirementsWithCachedCredentials(
            AuthToUIData.DisplayMode mode,
            Map <String, String> lockedValues,
            AuthRequirements authReqs)
    {
        boolean succeeded = false;

        // Any edittable data must be autofilled before we can fulfill without asking the user.
        boolean canAutoFill = doRequirementsIndicateTheyCanBeAutoFulfilled(authReqs);

        if(canAutoFill)
        {
            // Only PASSWORD_ONLY with a non-null known password succeeds. Every other mode,
            // including TOKEN_ONLY and TEXT_CREDENTIAL_ONLY, goes to the UI.
            switch (mode)
            {
                case PASSWORD_AND_TOKEN:
                    succeeded = false;
                    break;

                case PASSWORD_ONLY:
                    if(lockedValues.get("password") != null)
                    {
                        m_logger.d("canFulfillRequirementsWithCachedCredentials: Password is available");
                        succeeded = true;
                    }
                    else
                    {
                        m_logger.d("canFulfillRequirementsWithCachedCredentials: Password is not available");
                    }
                    break;

                default:
                    break;
            }
        }

        m_logger.d("canFulfillRequirementsWithCachedCredentials returns: " + succeeded);
        return succeeded;
    }

    /**
     * Returns a bool indicating if we can use known data to fulfill the current set of requirements.
     *
     * @param authReqs 	the outstanding auth reqs
     * @return true if these requrements can be fulfilled with prior knowledge
     */
    private boolean doRequirementsIndicateTheyCanBeAutoFulfilled(AuthRequirements authReqs)
    {
        // Go through requirements and identify which ones can be auto filled.
        for(GenericFormsRequirement req : authReqs.getRequirements())
        {

            // Read-only requirements and those without an input never block autofill. An empty
            // requirement list returns true.
            if(!req.isReadOnly() && req.input != null && req.m_AutoFulfill == false)
            {
                m_logger.d("doRequirementsIndicateTheyCanBeAutoFulfilled: returns false. Cannot auto fulfill the field: " + req.toString());
                return false;
            }
        }

        m_logger.d("doRequirementsIndicateTheyCanBeAutoFulfilled: returns true.");
        return true;
    }

    /**
     * Builds an credential map to pass back to the auth manager using the set of collected inputs we maintain.
     *
     * @param credentials			credential map passed back to AuthManager
     * @param authReqs				set of outstanding auth reqs
     * @param lockedValues			dictionary of values that lock known values for the credentials fields
     */
    private void populateCredentialMapWithKnownData(
            CredentialMap credentials,
            AuthRequirements authReqs,
            Map<String, String> lockedValues)
    {

        // Only password and username text fields are filled from known values, and a missing value
        // is set as null. Other text types get no entry.
        Map<String, String> updatedDictionary = new HashMap<>();
        for (GenericFormsRequirement req : authReqs.getRequirements()) {
            if (req.input instanceof GenericFormsButtonInput) {
                updatedDictionary.put(req.credential.id, "1"); // Button is always true.
            } else if (req.input instanceof GenericFormsTextInput) {
                if (req.credential.type.compareTo("password") == 0) {
                    String value = lockedValues.get("password");
                    updatedDictionary.put(req.credential.id, value);

                } else if (req.credential.type.compareTo("username") == 0) {
                    String value = lockedValues.get("username");
                    updatedDictionary.put(req.credential.id, value);
                }
            }
        }

        for (Map.Entry<String, String> entry : updatedDictionary.entrySet()) {
            credentials.setSingleValue(entry.getKey(), entry.getValue());
        }

    }






    @Override
    public String fulfillWebViewRequirement(final String fedAuthEndpoint, final String userName, final String password) throws AuthManException {
        final ServerCertValidator validator = AuthManagerSingleton.controller.getServerCertValidator(AuthManagerSingleton.getActiveStoreId());
        AuthWebViewManager authWebViewManager = new AuthWebView(Monitor.getAppContext());
        //Marks federated auth as in progress.
        WorkspaceUtility.setAthenaFederatedAuthInProgress(true, authWebViewManager);
        //Setting the SignInActivityFlag to true
        WorkUtils.setFinishSignInActivity(Monitor.getAppContext(), true);
        // Web session cookies are cleared before each federated sign-in, so an earlier session is
        // not reused.
        authWebViewManager.clearWebSessionCookies();
        AnalyticsHelper.sendCustomEvent("Workspace", "AthenaFederatedAuth");
        AuthWebViewManager.WebViewResponse response = authWebViewManager.authenticate(getWebViewSSlFailureCallback(validator), new AMUrl(fedAuthEndpoint), userName, password);
        if (response == null || response.result == null) {
            WorkUtils.setFinishSignInActivity(Monitor.getAppContext(), false);
            AuthManException ex = AuthManException.systemError("The AuthWebViewManager returned null or null type");
            throw ex;
        }
        m_logger.i("AuthWebViewManager.authenticate response is : " + response.result.name());
        //Setting the SignInActivityFlag to false
        WorkUtils.setFinishSignInActivity(Monitor.getAppContext(), false);
        switch (response.result) {

            case SUCCESS:
                return response.authData;

            // Both cancel and timeout are reported as user cancellations, and every other failure
            // is a system error.
            case CANCELLED:
                throw AuthManException.cancelledByUser("The AuthWebViewManager indicated the user cancelled the web view.");
            case TIMEOUT_OCCURRED:
                throw AuthManException.cancelledByUser("The AuthWebViewManager indicated the maximum web view display time was exceeded.");
            case SSL_TRUST_FAILURE:
                throw AuthManException.systemError("The AuthWebViewManager indicated the web view failed a request due to an SSL trust problem.");
            case CLIENT_CERTIFICATE_REQUESTED:
                throw AuthManException.systemError("The AuthWebViewManager indicated that a client certificate was required and that is not supported with a web view.");
            case APPLICATION_ERROR_OCCURRED:
                throw AuthManException.systemError(response.exception, "The AuthWebViewManager indicated that some internal error occurred.");
            case HTTP_REQUEST_FAILURE:
                throw AuthManException.systemError("The AuthWebViewManager indicated that an error HTTP status code was received.");
            case JAVA_SCRIPT_CLOSED_WINDOW:
                throw AuthManException.systemError("The AuthWebViewManager indicated that the web view JS asked to close the window.");
            default:
                throw AuthManException.systemError("The AuthWebViewManager returned an unknown / unhandled enum: %s", response.result.name());
        }
    }

    /**
     * Only SSL_UNTRUSTED is passed to the server certificate validator. The error is accepted only
     * when validation returns without throwing, and every other SSL error is refused.
     */
    private static AuthWebViewManager.WebViewSslFailureCallback getWebViewSSlFailureCallback(final ServerCertValidator serverCertValidator) {
        return new AuthWebViewManager.WebViewSslFailureCallback() {
            @Override
            public boolean onReceivedSslError(WebView view, SslError error, X509Certificate chain) {
                m_logger.e("Received SSL error: " + error.getPrimaryError());
                switch (error.getPrimaryError())
                {
                    case SslError.SSL_UNTRUSTED:
                        try
                        {
                            AMUrl url = new AMUrl(error.getUrl());
                            String authType = chain.getSigAlgName();
                            // The validator is given just the single certificate from the error,
                            // with its signature algorithm name as the auth type.
                            X509Certificate[] certs = new X509Certificate[1];
                            certs[0] = chain;

                            serverCertValidator.validate(url.getHostName(), url.getPort(), certs, authType);
                            return true;
                        }
                        catch(Exception exception)
                        {
                            m_logger.e("WebWiew onReceivedSslError callback did not trust the certificate due to exception: ", exception);
                            return false;
                        }

                    // All other SSL issues we will just default deny.
                    default:
                        return false;
                }
            }
        };
    }

    /**
     * Returns null until the handler thread from onlineAuthStarting has built its handler.
     */
    public Handler getHandler(){
        return m_handler;
    }

    public void setSharedCheckin(boolean fromSharedDeviceCheckin){
        this.fromSharedDeviceCheckin = fromSharedDeviceCheckin;
    }

    public AuthControllerUIActivity getAuthcontroller()
    {
        return authcontroller;
    }

    /**
     * Falls back to the vault when the known values hold no username. Returns "" when neither has
     * one.
     */
    private String getKnownUsername(DSClientExecutionContext context, Map<String, String> lockedValues) {
        String knownUsername = getUsernameFromKnownDataMap(lockedValues);
        if (knownUsername == null || knownUsername.isEmpty()) {
            knownUsername = getUsernameFromGenericsVault(context);
        }

        return knownUsername;
    }

    /**
     * Get username from a map of known values
     *
     * @param lockedValues Map of known values.
     */
    private String getUsernameFromKnownDataMap(Map<String, String> lockedValues) {
        // Returns "" rather than null when the username is absent or empty.
        if (lockedValues != null &&
                lockedValues.get("username") != null &&
                !lockedValues.get("username").isEmpty())
        {
            return lockedValues.get("username");
        } else {
            return "";
        }
    }

    /**
     * Get username from Generic Secret Vault
     */
    private String getUsernameFromGenericsVault(DSClientExecutionContext context) {

        if (context != null)
        {
            Context androidContext = context.getApplicationContext();
            if (androidContext != null) {

                return GenericSecretVault.getStringValue(androidContext, "username");
            }
        }

        return "";

    }

}
