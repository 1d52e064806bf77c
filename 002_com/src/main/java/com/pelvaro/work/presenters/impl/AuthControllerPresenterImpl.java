/*
 * Runs the sign-in flow as a process-wide singleton presenter. It loads a profile record, picks
 * which credential screen to show (password, passcode, numeric PIN, token or text credential) and
 * forwards typed credentials as a Message to an auth-controller Messenger. doAuth then runs either
 * an online logon through ProfileController or an offline check of the PIN or directory password.
 * It maps the outcome to an intent plus a DeliveryServicesResult, which onValidationComplete turns
 * into UiToAuthData posted to the IAuthView on the main looper. Profile, cached passwords, attempt
 * counter and display mode are shared fields, so initWithoutUi or initWithProfileData and
 * setAuthView must run before screens are shown or auth is attempted.
 */
package com.pelvaro.work.presenters.impl;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;
import com.pelvaro.auth.PriorityLevel;
import com.pelvaro.mdx.agent.subsystem.MDXAgent;
import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.UICallbackActivity;
import com.pelvaro.work.activities.AuthControllerUIActivity;
import com.pelvaro.work.activities.SignInActivity;
import com.pelvaro.work.analytics.AnalyticsHelper;
import com.pelvaro.work.authcontroller.Constants;
import com.pelvaro.work.authcontroller.AuthManagerSingleton;
import com.pelvaro.work.authcontroller.AuthManagerUtility;
import com.pelvaro.work.authcontroller.AuthToUIData;
import com.pelvaro.work.authcontroller.AuthToUIResult;
import com.pelvaro.work.authcontroller.UiToAuthData;
import com.pelvaro.work.common.ClientCertificate;
import com.pelvaro.work.common.LaunchIntentClient;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.customviews.CustomDialog;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.helpers.SiteHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.DeliveryServicesResult;
import com.pelvaro.work.deliveryservices.accountservice.AccountServicesClient;
import com.pelvaro.work.deliveryservices.accountservice.parser.AccountInfo;
import com.pelvaro.work.deliveryservices.accountservice.parser.AccountRecord;
import com.pelvaro.work.deliveryservices.clientcert.ClientCertResult;
import com.pelvaro.work.deliveryservices.devicemanagement.DeviceManagementUtility;
import com.pelvaro.work.deliveryservices.devicemanagement.ProfileNotManagedException;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.exception.OfflinePasswordCreationException;
import com.pelvaro.work.fingerprint.RSAModel;
import com.pelvaro.work.fingerprint.TouchIDHelper;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.presenters.IAuthPresenter;
import com.pelvaro.work.profile.ProfileController;
import com.pelvaro.work.profile.ProfileControllerConstants;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.profile.ProfileHelper;
import com.pelvaro.work.profile.ProfileManager;
import com.pelvaro.work.profile.SFAuthHandlerSingleton;
import com.pelvaro.work.security.GenericSecretVault;
import com.pelvaro.work.security.SafetyNetAttestation;
import com.pelvaro.work.securityutils.SecurityUtil;
import com.pelvaro.work.shareddevice.SharedDevice;
import com.pelvaro.work.shareddevice.SharedDeviceCheckInActivity;
import com.pelvaro.work.shareddevice.SharedDeviceClient;
import com.pelvaro.work.shareddevice.SharedDeviceLogoffHelper;
import com.pelvaro.work.views.IAuthView;
import com.pelvaro.work.xmhl.WorkspaceUtility;
import com.tellelin.R;
import com.tellelin.android.util.Utils;
import com.tellelin.certificate.Cert;
import com.tellelin.communication.httpmdm.HttpMdmAvailability;
import com.tellelin.enroll.EnrollClient;
import com.tellelin.monitor.Monitor;
import com.tellelin.service.ADSRefreshWakefulService;

import java.util.HashMap;
import java.util.Map;

public class AuthControllerPresenterImpl implements IAuthPresenter{

    private static final Logger m_logger = Logger.getLogger(AuthControllerPresenterImpl.class.getSimpleName());

    /**
     * Tags for the auth kind given to doAuth, showScreen and getInfoStringId: online is false and
     * offline is true, so callers compare a boolean against these rather than reading it directly.
     */
    public static boolean DO_ONLINE_AUTH = false;
    public static boolean DO_OFFLINE_AUTH = true;

    /**
     * Lazily built by getInstance and dropped by cleanup; every caller shares the fields below
     * through this one object.
     */
    private static AuthControllerPresenterImpl instance = null;

    private IAuthView m_authView = null;
    private ProfileData m_profileData = null;
    /**
     * Profile row id; initWithProfileData treats 0 and -1 as unset and replaces them with a
     * resolved id.
     */
    private int m_profilerowId;

    private DSClientExecutionContext m_executionContext = null;
    private String m_username = null;
    private boolean m_isNumericPin = false;
    /**
     * When true, success or failure goes back to the caller as a result intent instead of
     * launching the main screen; setSharedDeviceLoginMode clears it on shared devices.
     */
    private boolean m_returnResult;
    /**
     * Gateway that doOnlineAuth switches the profile to before logging on; when empty, the
     * profile's own gateway address goes into the custom auth args instead.
     */
    private String m_agToAuthenticateTo;
    private Context m_applicationContext;
    /**
     * Failed attempt counter. onValidationComplete and extractCachedAdCredentials raise it on
     * credential failures; a successful logon and clearOfflinePassword reset it to 0. It feeds
     * shouldDisplayDialog and the remaining-attempt text for directory passwords.
     */
    private int m_NumberOfAttemptsDone = 0;
    private AndroidDatabaseHelper m_dbHelper;
    /**
     * Directory password captured by validateAndSendOnlineCredentials. doOnlineAuth stores it in
     * the credential dictionary and the site, and it can be handed to the PIN creation screen. The
     * finally block of doAuth always clears it.
     */
    private String m_AdPassword = null;
    /**
     * PIN captured by extractCachedAdCredentials, or by doAuth in the fingerprint refresh case;
     * kept across doAuth only when clearCredentials is told to keep it.
     */
    private String m_OfflinePassword = null;
    /**
     * When above 0, getMaxAttemptsAllowed uses this limit instead of the site's.
     */
    private int m_MAMLegacyMaxAttemptsAllowed;
    /**
     * Limit read by shouldDisplayDialog; null or -1 both mean no limit.
     */
    private Integer m_NumberOfAttemptsAllowed;
    private boolean m_ShowErrorForLastAttempt;
    /**
     * Copied from the site in initWithProfileData; decides between the passcode screen and the
     * password screen for offline auth.
     */
    private boolean mIsOfflinePasswordFlagEnabled;
    /**
     * While true, online auth always asks for the typed password rather than letting the PIN stand
     * in for it (see isFromLogon in showScreen).
     */
    private boolean mResetPinFlow = false;
    /**
     * Set whenever a screen offers the online-auth link; onForgotWorxPinClicked then runs online
     * auth instead of a reset or re-enroll.
     */
    private boolean mIsOnlineAuthDisplayed = false;
    private SignInActivity.SignInMode m_requestedAuthenticationType;
    private String m_callingPackage;
    /**
     * Current screen mode; m_previousDisplayMode is its value at the start of the last showScreen
     * and is compared by isResetFieldsNeeded, while mPreviousDisplayMode is written only by
     * switchModeOnInvalidSavedCredentials.
     */
    private AuthToUIData.DisplayMode m_displayMode;
    private AuthToUIData.DisplayMode m_previousDisplayMode;
    private AuthToUIData.DisplayMode mPreviousDisplayMode;
    /**
     * Messenger given to validateAndSendOnlineCredentials; every credential Message is sent
     * through it.
     */
    private Messenger m_ACHandler;

    //Used for UI screen related operations.
    private boolean mIsPinCreationRequired = false;
    /**
     * Intent that opens the offline-password creation screen; set by doAuth and dropped when
     * setIsPinCreationRequired(false) is called.
     */
    private Intent mPinCreationIntent;
    /**
     * Pending reset text; the next showScreen shows it once in a dialog instead of a credential
     * screen, then nulls it.
     */
    private String mResetMessageToShow;

    //Indicates whether Password is provided
    private boolean mPasswordEmpty = true;

    // used for determining if charlotte error
    private boolean mIsCharlotteError;

    // Holds the exception that asked for the WorxPin to encrypt the AD password.
    private OfflinePasswordCreationException m_offlinePasswordCreationException;

    // Authentication mode passed back with the validation result
    private SignInActivity.SignInMode m_CurrentAuthenticationType;

    public boolean isPasswordEmpty() {
        return mPasswordEmpty;
    }

    public void setPasswordEmpty(boolean isPasswordEmpty) {
        this.mPasswordEmpty = isPasswordEmpty;
    }

    /**
     * When true, a successful validation recreates the fingerprint RSA key;
     * refreshFingerprintState clears it only if createRsaKey returns true, so a failed attempt is
     * retried on the next success.
     */
    private boolean resetRSAKeyAfterAuth;


    /**
     * Leaving the reset flow puts the auth priority back to Normal; entering it leaves the
     * priority as it is.
     */
    public void setResetPinFlow(boolean isResetPin) {
        mResetPinFlow = isResetPin;
        if(!mResetPinFlow)
        {
            m_logger.i("Setting the auth priority level back to normal");
            AuthManagerSingleton.get().setPriorityLevel(PriorityLevel.Normal);
        }
    }

    public boolean isResetPinFlow()
    {
        return mResetPinFlow;
    }

    public boolean isPinCreationRequired()
    {
        return mIsPinCreationRequired;
    }

    /**
     * Clearing the flag also drops the stored creation intent, so getPinCreationIntent returns
     * null afterwards.
     */
    public void setIsPinCreationRequired(boolean isPinCreationRequired)
    {
        mIsPinCreationRequired = isPinCreationRequired;
        if(!isPinCreationRequired)
        {
            mPinCreationIntent = null;
        }
    }

    /**
     * Listener given to showScreen; handleReset reuses it for the reset and OK dialogs shown after
     * max retries.
     */
    private CustomDialog.CustomDialogListener mResetPinHandler;

    /**
     * The application context is read from the execution context, so the argument must not be
     * null.
     */
    public void setExecutionAndAppContext(DSClientExecutionContext context) {
        m_executionContext = context;
        m_applicationContext = m_executionContext.getApplicationContext();
    }

    public Intent getPinCreationIntent()
    {
        return mPinCreationIntent;
    }

    public ProfileData getProfileData()
    {
        return m_profileData;
    }

    /**
     * Creates the instance on first use; after cleanup the next call builds a fresh one with every
     * field back at its default.
     */
    public static AuthControllerPresenterImpl getInstance(){

        if (null == instance){
            synchronized (AuthControllerPresenterImpl.class) {
                instance = new AuthControllerPresenterImpl();
            }
        }

        return instance;
    }

    /**
     * True only when directory password caching is on, a directory password is cached, the offline
     * password flag is on and a PIN is saved; only then can the PIN screen stand in for the
     * password screen.
     */
    private boolean mCanGetADPasswordFromPin;

    /**
     * Stores the request parameters, then loads the profile and derives its flags. If the lookup
     * throws, the assignment never happens, so any earlier profile stays loaded and
     * initWithProfileData is skipped.
     */
    public void initWithoutUi(int profileRowId, DSClientExecutionContext executionContext, String agToAuthenticateTo, boolean returnResult, SignInActivity.SignInMode requestedAuthenticationType, String packageName)
    {
        m_profilerowId = profileRowId;
        m_executionContext = executionContext;
        m_applicationContext = m_executionContext.getApplicationContext();
        m_agToAuthenticateTo = agToAuthenticateTo;
        m_returnResult = returnResult;
        m_requestedAuthenticationType = requestedAuthenticationType;
        m_callingPackage = packageName;
        m_dbHelper = AndroidDatabaseHelper.getHelper(m_applicationContext);
        try {
            m_profileData = ProfileManager.getProfile(m_dbHelper, m_profilerowId);
            initWithProfileData(m_profileData);
        } catch (DeliveryServicesException deliveryServicesException) {
            m_logger.d("Couldn't find profile!", deliveryServicesException);
        }
    }


    /**
     * Resolves the row id, loads the profile if none is held, then derives the PIN flags. Every
     * later screen choice reads these flags.
     */
    public void initWithProfileData(ProfileData profileData)
    {
        m_profileData = profileData;
        int profileId = m_profilerowId;
        // Example: an id of 0 is passed to getModifiedProfileId(0); if that throws, profile 1 is
        // used.
        if (profileId==-1 || profileId==0)
        {
            m_logger.w("profile Id == -1");
            try
            {
                profileId = WorkUtils.getModifiedProfileId(m_profilerowId);
            } catch (DeliveryServicesException e)
            {
                profileId = 1; //default profile ID
            }
            m_profilerowId = profileId;
        }
        // A missing profile is looked up by the resolved id; a failed lookup returns early and
        // leaves the flags from the last successful run.
        if (m_profileData == null) {
            m_logger.d("profile is null, recreating profile : "+profileId);
            try {
                m_dbHelper = AndroidDatabaseHelper.getHelper(m_applicationContext);
                m_profileData = ProfileManager.getProfile(m_dbHelper, profileId);

            } catch (DeliveryServicesException deliveryServicesException) {
                m_logger.d("Couldn't find profile!", deliveryServicesException);

                return;
            }
        }

        Context context = Monitor.getAppContext();
        // Only after an upgrade from a 32-bit install is the site data refreshed before its flags
        // are read.
        if(context != null && WorkUtils.isUpgradeFrom32Bit(context))
        {
            m_profileData.refreshSite(context);
        }
        // Row id is taken back from the loaded profile, so it matches the record even when the
        // fallback id was used.
        m_profilerowId = m_profileData.getProfileRowId();
        m_logger.i("profile Id == " + m_profilerowId);
        boolean isWorxPinPresent = m_profileData.isOfflinePasswordSaved();
        boolean isADPasswordCachingFlagEnabled = m_profileData.getSite().isPasswordCachingFlagEnabled();
        mIsOfflinePasswordFlagEnabled  =  m_profileData.getSite().isOfflinePasswordFlagEnabled();
        boolean isADPasswordCached = m_profileData.isADPasswordSaved();
        // Example: if all four values are true the flag is true; if the directory password is not
        // cached it is false and online auth shows the password screen.
        mCanGetADPasswordFromPin = isADPasswordCachingFlagEnabled && isADPasswordCached && mIsOfflinePasswordFlagEnabled && isWorxPinPresent;
        m_logger.i("isWorxPinFlagEnabled = " + mIsOfflinePasswordFlagEnabled);
        m_logger.i("isWorxPinPresent = " + isWorxPinPresent);
        m_logger.i("isADPasswordCachingFlagEnabled = " + isADPasswordCachingFlagEnabled);
        m_logger.i("isADPasswordCached = " + isADPasswordCached);
        m_logger.i("mCanGetADPasswordFromPin = " + mCanGetADPasswordFromPin);

        // m_isNumericPin changes only while the offline password flag is on; otherwise it keeps
        // its earlier value.
        if(mIsOfflinePasswordFlagEnabled) {
            m_isNumericPin = m_profileData.getOfflinePasswordRules().isOfflinePasswordNumeric();
        }
    }

    public void setAuthView(IAuthView authView)
    {
        m_authView = authView;
    }

    /**
     * True when user entropy is enabled, no offline password is used, auth needs user input and
     * the gateway auth mode is not 2; getErrorString then swaps PIN-failure text for the
     * online-auth message.
     */
    public boolean canRecreateVaultWithADAsUserEntropy()
    {
        return (m_profileData!= null
                && m_profileData.m_site.m_userEntropyEnabled != 0 // User Entropy is enabled
                && !m_profileData.m_site.isOfflinePasswordFlagEnabled() // offline password is not enabled
                && !isCertOnlyAuth()  // not cert only
                && m_profileData.m_agInfo.getAgAuthMode() != 2);
    }

    /**
     * True when the site uses neither an offline password nor password caching, so offline checks
     * use the directory password; handleReset picks its message and its OK dialog from this.
     */
    public boolean offlineAuthWithAD()
    {
        boolean isOfflineAuthWithAd = (m_profileData!=null &&  m_profileData.m_site != null &&
                !m_profileData.m_site.isOfflinePasswordFlagEnabled() &&
                !m_profileData.m_site.isPasswordCachingFlagEnabled());
        m_logger.d("offlineAuthWithAD : "+isOfflineAuthWithAd);
        return isOfflineAuthWithAd;
    }

    /**
     * Cert-only means the gateway info exists and needs no user input; a missing profile or
     * missing gateway info counts as not cert-only.
     */
    public boolean isCertOnlyAuth()
    {
        boolean isCertOnlyAuth = m_profileData!=null && m_profileData.m_agInfo!=null && !m_profileData.m_agInfo.authRequiresUserInput();
        m_logger.d("IsCertOnly : "+isCertOnlyAuth);
        return isCertOnlyAuth;
    }

    /**
     * Sends the credentials to the server side for validation.
     * @param mode The DisplayMode showed to the user at the time.
     * @param username Text username from the UI
     * @param password Password from the UI
     * @param text Passcode or text credential from the UI
     * @param context The calling context, used to check the network and the username stored in the vault.
     * @param messenger Messenger that receives the credentials
     */
    @Override
    public void validateAndSendOnlineCredentials(AuthToUIData.DisplayMode mode, String username, String password, String text, Context context, Messenger messenger)
    {
        m_logger.i("validateAndSendOnlineCredentials : ");
        m_logger.d("validateAndSendOnlineCredentials : display mode = "+mode);
        // Spinner is shown first, before the network check.
        m_authView.showSpinner();
        m_ACHandler = messenger;
        // Without a network nothing is sent and the view shows the no-connection error.
        if(Utils.isNetworkAvailable(context))
        {
            // Message.obtain reuses a pooled message; a new one is made only if it returned null.
            Message message = Message.obtain();
            if (message == null) {
                message = new Message();
            }
            Map<String, String> credentials = new HashMap<String, String>();
            credentials.put("username", username);
            // Fields go under fixed keys by mode. Example: PASSCODE_AND_TOKEN sends username,
            // password and passcode, while TOKEN_ONLY sends only username and passcode.
            switch (mode)
            {
                case PASSWORD_ONLY:
                case PASSCODE_ONLY:
                case NUMERIC_PIN_ONLY:
                    credentials.put("password", password);
                    break;
                case PASSWORD_AND_TOKEN:
                case PASSCODE_AND_TOKEN:
                case NUMERIC_PIN_AND_TOKEN:
                    credentials.put("password", password);
                    credentials.put("passcode", text);
                    break;
                case TOKEN_ONLY:
                    credentials.put("passcode", text);
                    break;
                case TEXT_CREDENTIAL_ONLY:
                    credentials.put("textcredential", text);
                    break;
                // For other modes only non-empty values are added, with the token under the
                // passcode key.
                default:
                    if(!TextUtils.isEmpty(username))
                    {
                        credentials.put("username", username);
                    }
                    if(!TextUtils.isEmpty(password))
                    {
                        credentials.put("password", password);
                    }
                    if(!TextUtils.isEmpty(text))
                    {
                        credentials.put("passcode", text);
                    }
                    break;

            }
            // Password is kept for doOnlineAuth whatever the mode, so it is null after a
            // token-only entry.
            m_AdPassword = password;
            message.what = Constants.MESSAGE_ID_AUTH_CONTROLLER_HANDLER;
            message.obj = credentials;
            try
            {
                // The receiving handler recognises the message by its what id and reads the map
                // from obj.
                m_ACHandler.send(message);
                // Username is only remembered when the vault has none; onValidationComplete or
                // doAuth writes it to the vault on later outcomes.
                if(GenericSecretVault.getStringValue(context, "username") == null)
                {
                    m_logger.d("user name is empty in vault, store the user name into vault now");
                    m_username = username;
                }
            } catch (RemoteException e)
            {
                m_logger.e("Exception sending message to handler ", e);

            }
        }
        else
        {
            m_authView.showError(R.string.noInternetConnection);
        }
    }

    /**
     * Checks out the user who is checked in on a shared device, logs that user off and opens the
     * check-in screen. With no checked-in user nothing happens. Any DeliveryServicesException is
     * turned into an IO-error UiToAuthData that is posted to the view on the main looper.
     */
    @Override
    public void sharedDeviceCheckout()
    {
        m_logger.d("XME Shared Devices: MAM failed during post FTU auth - Launching activity for shared device check in");
        int cid = -1;
        String username = SharedDevice.getCheckedInUsername(m_applicationContext);
        String mdxUsername = GenericSecretVault.getStringValue(m_applicationContext, "username");

        if (username != null && !username.isEmpty())
        {
            try {
                cid = SharedDeviceClient.checkOutUser(m_executionContext, username);
                boolean isDeviceReady = false;
                // A return of 409 is the case this code logs as checked out; the device counts as
                // ready only if the status is still checkout pending and MDM policies are
                // refreshed.
                if (cid == 409) {
                    m_logger.d("Checked out user: " + username);
                    if (SharedDevice.getStatus(m_applicationContext) == SharedDevice.STATUS_CHECK_OUT_PENDING) {
                        TellelinHelper.refreshMDMPolicies(m_applicationContext);
                        isDeviceReady = true;
                    }
                } else {
                    m_logger.e("Shared user failed to check out");
                }

                // Not ready and not already checked out raises an IO error, handled by the catch
                // below.
                if (!isDeviceReady && SharedDevice.getStatus(m_applicationContext) != SharedDevice.STATUS_CHECKED_OUT) {
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusIOException);
                } else {
                    m_logger.d("Perform MAM Logoff for Shared Device user: " + mdxUsername);
                    SharedDeviceLogoffHelper logoffHelper = new SharedDeviceLogoffHelper();

                    // Profile data for the logoff is read for the current row id; with no data the
                    // logoff step is skipped but the check-in screen still opens.
                    ProfileData checkedInProfileData = logoffHelper.getProfileData(m_profilerowId, AndroidDatabaseHelper.getHelper(m_applicationContext));
                    if (checkedInProfileData != null)
                    {
                        m_logger.d("Successfully retrieved the profile data Shared Device user " + username);
                        logoffHelper.logOffCheckedInUser(checkedInProfileData, m_applicationContext);
                    }

                    // m_authView is cast to Activity here, so it must be an Activity; the new
                    // screen starts from the execution context's UI callback.
                    if (!((Activity)m_authView).isFinishing()) {
                        //launch the shared device check in activity and exit the Presenter
                        Activity activity = (Activity) m_executionContext.getUICallback();
                        Intent checkInIntent = new Intent(activity, SharedDeviceCheckInActivity.class);
                            // Flags start a fresh task and clear the old one, so back navigation
                            // cannot return to the sign-in screens.
                            checkInIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        checkInIntent.putExtra("typeOfServerIntentKey",
                                WorkUtils.getServerType(m_applicationContext).name());
                        activity.startActivity(checkInIntent);
                    }
                }
            } catch (DeliveryServicesException exception)
            {
                exception.printStackTrace();
                m_logger.i("Got exception while doing a shared device checkout " + exception.getErrorCode().name());
                // The error path always reports StatusIOException, whatever code the exception
                // carried.
                final DeliveryServicesResult resultSharedDevice = new DeliveryServicesResult();
                resultSharedDevice.asyncTaskResult = AsyncTaskStatus.StatusIOException;
                final UiToAuthData finalData = new UiToAuthData(resultSharedDevice, null, m_NumberOfAttemptsDone, getErrorString(resultSharedDevice), null, m_returnResult, false, m_requestedAuthenticationType, m_callingPackage, m_CurrentAuthenticationType, m_profileData.getOfflinePasswordRules().getOfflinePasswordMinLength());
                // The view is touched only on the main thread and only if it is still alive when
                // the post runs.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        if (m_authView != null && !m_authView.isAuthViewFinishing()) {
                            m_authView.onValidationComplete(finalData);
                        }
                    }
                });
                }
            }
    }

    /**
     * Reloads profile flags, then either shows a pending reset message or picks the display mode
     * and the matching fragment. Offline auth uses the passcode, numeric PIN or password screen.
     * Online auth uses the server's mode, with the PIN swapped in for the password when the cached
     * directory password can be unlocked by it.
     */
    @Override
    public void showScreen(AuthToUIData authToUIData,boolean authType, CustomDialog.CustomDialogListener resetPinHandler)
    {
        m_logger.i("showScreen : authType == "+authType + " , displaymode = "+m_displayMode);
        // Saved before the mode changes so isResetFieldsNeeded can tell whether input fields must
        // be cleared.
        m_previousDisplayMode = m_displayMode;
        mResetPinHandler = resetPinHandler;
        m_profilerowId = authToUIData.getProfileRowId();
        // The profile held so far is passed in; if it is null it is loaded by the row id taken
        // from authToUIData just above.
        initWithProfileData(m_profileData);

        String linkText = null;
        // A pending reset message replaces the credential screen entirely and is consumed so it is
        // shown only once.
        if(mResetMessageToShow != null)
        {
            m_logger.d("showScreen : showing a reset PIN message");
            String messageToShow = mResetMessageToShow;
            mResetMessageToShow = null;
            Utils.showMaxAttemptExceededReportDialogWithReset(((IUIActivityCallback)m_authView), (Activity) m_authView, messageToShow, m_profilerowId, resetPinHandler, isCurrentDisplayModeNumeric());
        }
        else
        {
            m_MAMLegacyMaxAttemptsAllowed = authToUIData.getMamLegacyMaxAttemptsAllowed();
            m_NumberOfAttemptsAllowed = authToUIData.getNumOfAttemptsAllowed();
            m_ShowErrorForLastAttempt = authToUIData.getShowErrorForLastAttempt();
            // Example: offline flag on and numeric rules give NUMERIC_PIN_ONLY; offline flag on
            // and alphanumeric rules give PASSCODE_ONLY; offline flag off gives PASSWORD_ONLY.
            if (authType == DO_OFFLINE_AUTH)
            {
                m_logger.i("showScreen : offline Auth ");
                m_displayMode = mIsOfflinePasswordFlagEnabled ? AuthToUIData.DisplayMode.PASSCODE_ONLY : AuthToUIData.DisplayMode.PASSWORD_ONLY;
                if(m_displayMode == AuthToUIData.DisplayMode.PASSCODE_ONLY)
                {
                    if(m_isNumericPin)
                    {
                        m_displayMode = AuthToUIData.DisplayMode.NUMERIC_PIN_ONLY;
                    }
                }
            }
            else
            {
                m_logger.i("showScreen : online auth");
                // Password entry is required in the reset flow, when the PIN cannot unlock the
                // cached password, or when the server forces it; otherwise the PIN stands in.
                boolean isFromLogon = mResetPinFlow || !mCanGetADPasswordFromPin || authToUIData.isForcePassword();
                m_displayMode = authToUIData.getMode();
                // Example: server mode PASSWORD_AND_TOKEN with a numeric PIN becomes
                // NUMERIC_PIN_AND_TOKEN; any mode other than the two password modes is kept and
                // logged.
                if(!isFromLogon)
                {
                    switch (m_displayMode)
                    {
                        case PASSWORD_ONLY:
                            m_displayMode = m_isNumericPin ? AuthToUIData.DisplayMode.NUMERIC_PIN_ONLY : AuthToUIData.DisplayMode.PASSCODE_ONLY;
                            break;
                        case PASSWORD_AND_TOKEN:
                            m_displayMode = m_isNumericPin ? AuthToUIData.DisplayMode.NUMERIC_PIN_AND_TOKEN : AuthToUIData.DisplayMode.PASSCODE_AND_TOKEN;
                            break;
                        default:
                            m_logger.e("Unknown display type for getting AD password from PIN: " + m_displayMode);
                            break;
                    }
                }
            }
            m_logger.i("adjustDisplay with displayMode = "+m_displayMode);

            int infoMessageId = getInfoStringId(authType,m_displayMode);
            switch (m_displayMode)
            {
                // These modes get the text fragment with no link and never the fingerprint option.
                case TOKEN_ONLY:
                case TEXT_CREDENTIAL_ONLY:
                case PASSWORD_AND_TOKEN:
                case INVITATION_URL_ONLY:
                case MDM_TOKEN_ONLY:
                case PASSWORD_AND_MDM_TOKEN:
                    m_authView.showAlphaNumericFragment(m_displayMode, null, false, false, authToUIData.getUserName(), authToUIData.hasFTUPassword(), authToUIData.getAuthErrorString(), null, infoMessageId);
                    break;
                case PASSWORD_ONLY:
                    m_authView.showAlphaNumericFragment(m_displayMode, null, false, false, authToUIData.getUserName(), authToUIData.hasFTUPassword(), authToUIData.getAuthErrorString(), null, infoMessageId);
                    // Fingerprint is offered unless auth is cert-only without a cached logon, and
                    // then only if TouchIDHelper allows it for this auth kind.
                    if(!isCertOnlyAuth() ||  AuthManagerUtility.getCachedLogonStatus(AuthManagerSingleton.getActiveStoreId())){
                        if(TouchIDHelper.canDisplayTouchID(Monitor.getAppContext(),authType  ))
                            m_authView.showFingerprintFragment(m_displayMode);
                    }
                    else{
                        m_logger.i("Not showing touch id for CC auth only for online and for reboot ");
                    }
                    break;
                case PASSCODE_ONLY:
                    // The online-auth link appears only after a failed entry and only when the PIN
                    // path is in use; mIsOnlineAuthDisplayed makes forgot-PIN run online auth.
                    if(mCanGetADPasswordFromPin && authToUIData.getAuthErrorString() != null)
                    {
                        mIsOnlineAuthDisplayed = true;
                        linkText = m_applicationContext.getString(R.string.strDoOnlineAuthLink);
                    }
                    m_authView.showAlphaNumericFragment(m_displayMode, null, false, false, authToUIData.getUserName(), authToUIData.hasFTUPassword(), authToUIData.getAuthErrorString(), linkText, infoMessageId);
                    if(!isCertOnlyAuth() || AuthManagerUtility.getCachedLogonStatus(AuthManagerSingleton.getActiveStoreId())){
                        if(TouchIDHelper.canDisplayTouchID(Monitor.getAppContext(),authType  ))
                            m_authView.showFingerprintFragment(m_displayMode);
                    }else{
                        m_logger.i("Not showing touch id for CC auth only for online and for reboot ");
                    }
                    break;
                case NUMERIC_PIN_ONLY:
                    // Minimum length from the offline password rules drives the numeric fragment.
                    int minLen = m_profileData.getOfflinePasswordRules().getOfflinePasswordMinLength();
                    if(mCanGetADPasswordFromPin && authToUIData.getAuthErrorString() != null)
                    {
                        mIsOnlineAuthDisplayed = true;
                        linkText = m_applicationContext.getString(R.string.strDoOnlineAuthLink);
                    }
                    m_authView.showNumericFragment(m_displayMode, minLen, infoMessageId, authToUIData.getAuthErrorString(), linkText);
                    AnalyticsHelper.sendCustomEvent("Authentication", "AuthScreenDisplay", "NumericPin");
                    if(!isCertOnlyAuth() || AuthManagerUtility.getCachedLogonStatus(AuthManagerSingleton.getActiveStoreId())){
                        if(TouchIDHelper.canDisplayTouchID(Monitor.getAppContext(),authType  ))
                            m_authView.showFingerprintFragment(m_displayMode);
                    }else{
                        m_logger.i("Not showing touch id for CC auth only for online and for reboot ");
                    }
                    break;
                case PASSCODE_AND_TOKEN:
                    // With no error the plain screen shows; after an error a hint about a changed
                    // password or mistyped token is added and online auth is marked as offered.
                    if(authToUIData.getAuthErrorString() == null)
                    {
                        m_authView.showAlphaNumericFragment(m_displayMode, null, false, false, authToUIData.getUserName(), authToUIData.hasFTUPassword(), null, null, infoMessageId);
                    }
                    else
                    {
                        mIsOnlineAuthDisplayed = true;
                        m_authView.showAlphaNumericFragment(m_displayMode, null, false, false, authToUIData.getUserName(), authToUIData.hasFTUPassword(), authToUIData.getAuthErrorString(), m_applicationContext.getString(R.string.strPasswordChangedOrTokenMistyped), infoMessageId);
                    }
                    break;
                case NUMERIC_PIN_AND_TOKEN:
                    minLen = m_profileData.getOfflinePasswordRules().getOfflinePasswordMinLength();
                    // The showOTP flag on the UI activity forces the text fragment, without error
                    // text, even in this numeric mode.
                    if(AuthControllerUIActivity.showOTP){
                        m_authView.showAlphaNumericFragment(m_displayMode, null, false, false, authToUIData.getUserName(), authToUIData.hasFTUPassword(), null, null, infoMessageId);
                    }else {
                        if (authToUIData.getAuthErrorString() == null) {
                            m_authView.showNumericFragment(m_displayMode, minLen, infoMessageId, null, null);
                            AnalyticsHelper.sendCustomEvent("Authentication", "AuthScreenDisplay", "NumericPin");
                        } else {
                            mIsOnlineAuthDisplayed = true;
                            m_authView.showNumericFragment(m_displayMode, minLen, infoMessageId, authToUIData.getAuthErrorString(), m_applicationContext.getString(R.string.strPasswordChangedOrTokenMistyped));
                            AnalyticsHelper.sendCustomEvent("Authentication", "AuthScreenDisplay", "NumericPin");
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Maps auth kind and display mode to the info line above the input. Until first-time use is
     * complete every screen gets credentials_message. Example: offline NUMERIC_PIN_ONLY gives
     * strOfflinePinMsg, while online PASSWORD_ONLY on a shared device keeps the default.
     */
    private int getInfoStringId(boolean authType, AuthToUIData.DisplayMode displayMode)
    {
        int infoMessageId = R.string.credentials_message;
        boolean updateInfo = WorkUtils.isFtuComplete(Monitor.getAppContext());
        if(updateInfo)
        {
            if(authType == DO_OFFLINE_AUTH)
            {
                switch (displayMode)
                {
                    case PASSWORD_ONLY:
                        if(SharedDevice.isXMESharedDevice(m_applicationContext)) {
                            infoMessageId = R.string.strOfflinePasswordMsgShredDevices;
                        }
                        else {
                            infoMessageId = R.string.strOfflinePasswordMsg;
                        }
                        break;
                    case PASSCODE_ONLY:
                        infoMessageId = R.string.strOfflinePasscodeMsg;
                        break;
                    case NUMERIC_PIN_ONLY:
                        infoMessageId = R.string.strOfflinePinMsg;
                        break;
                    default:
                        m_logger.e("Unknown display type for doing offline auth: " + displayMode);
                        break;
                }
            }
            else
            {
                switch (displayMode)
                {
                    case TOKEN_ONLY:
                    case TEXT_CREDENTIAL_ONLY:
                        infoMessageId = R.string.strOTPOnlyMsg;
                        break;
                    case PASSWORD_ONLY:
                        if (!SharedDevice.isXMESharedDevice(m_applicationContext))
                            infoMessageId = R.string.strOnlinePasswordMsg;
                        break;
                    case PASSCODE_ONLY:
                        infoMessageId = R.string.strOnlinePasscodeMsg;
                        break;
                    case NUMERIC_PIN_ONLY:
                    case NUMERIC_PIN_AND_TOKEN:
                        infoMessageId = R.string.strOnlinePinMsg;
                        break;
                    case PASSWORD_AND_TOKEN:
                        infoMessageId = R.string.strOnlinePasswordOTPMsg;
                        break;
                    case PASSCODE_AND_TOKEN:
                        infoMessageId = R.string.strOnlinePasscodeOTPMsg;
                        break;
                    default:
                        m_logger.e("Unknown display mode for online auth: " + displayMode);
                        break;
                }
            }
        }

        return infoMessageId;
    }

    /**
     * Crypto providers are set up once; a failure is only logged, so later crypto calls find out
     * for themselves.
     */
    public void initAuth(Context context)
    {

        try {
            SecurityUtil.initCryptoProviders(context);
        } catch (Exception e)
        {
            m_logger.e("Exception occured initializing crypto library", e);
        }
    }

    /**
     * Extracts cached AD credentials (if AD password is cached).
     * @param executionContext execution context of the request
     * @param pin Worx pin
     * @return the cached AD password, or null if no pin is given
     */
    @Override
    public String extractCachedAdCredentials(DSClientExecutionContext executionContext, String pin) throws DeliveryServicesException
    {
        // App context is refreshed from the given execution context before any error text is
        // built.
        m_applicationContext = executionContext.getApplicationContext();
        String cachedAdCredentials = null;
        try
        {
            // Cancellation is only checked when a profile is loaded.
            if (this.m_profileData != null)
            {
                executionContext.throwIfCancelled();
            }
            m_logger.i("doing online validation with pin");
            // An empty PIN returns null without validating or counting an attempt.
            if(!TextUtils.isEmpty(pin))
            {
                m_logger.i("validating offline password");
                // PIN is checked first, then used to decrypt the cached directory password; a
                // wrong PIN throws before decryption.
                this.m_profileData.validateWorxPin(executionContext, pin, false);
                cachedAdCredentials = this.m_profileData.getADPasswordFromWorxPin(executionContext, pin);
                // PIN is kept so doOnlineAuth can pass it to the site update and the PIN refresh.
                m_OfflinePassword = pin;
            }
        } catch (DeliveryServicesException exception) {

            // Failure is rewrapped with error text, dialog flag, reset or re-enroll link and PIN
            // length; the text is built before the counter is bumped.
            AuthToUIResult authResult = new AuthToUIResult(getErrorString(exception.getErrorInfo()),shouldDisplayDialog(), getLinkText(), exception.getErrorCode(), this.m_profileData.getOfflinePasswordRules().getOfflinePasswordMinLength(), R.string.strEnterWorxPin);
            final DeliveryServicesException dsException = new DeliveryServicesException(authResult);
            m_NumberOfAttemptsDone++;
            throw dsException;
        }
        return cachedAdCredentials;
    }

    /**
     * Validates the Worx pin or the AD password offline.
     * @param executionContext execution context of the request, created if null
     * @param adPassword NT password
     * @param pin Worx pin
     * @throws DeliveryServicesException
     */
    @Override
    public void doOfflineAuth(DSClientExecutionContext executionContext, String adPassword, String pin) throws DeliveryServicesException
    {
        //doing offline auth
        m_logger.i("doOfflineAuth ");

        // A missing context is built here, and the presenter's own context fields point to it
        // afterwards.
        executionContext = createExecutionContextIfNeeded(executionContext);

        // If ProfileData is non-null (in case it was passed in), then check cancel on that.
        // This method can be called without a valid profile in some cases, so it will be null.
        if(m_profileData != null) {
            executionContext.throwIfCancelled();
        }


        // A non-empty PIN takes priority; the directory password is checked only when no PIN is
        // given.
        if(!TextUtils.isEmpty(pin))
        {
            //offline pin validation
            m_logger.i("Doing offline validation with WorxPin");
            m_profileData.validateWorxPin(executionContext, pin, true);

            // An OfflinePasswordCreationException kept from an earlier doAuth means the directory
            // password must now be saved under this PIN and the vault upgraded.
            if(m_offlinePasswordCreationException != null ) {
                m_profileData.saveADPasswordUsingExistingOfflinePasswordAndUpgradeVaultIfNeeded(executionContext, pin, m_offlinePasswordCreationException);
            }
        }
        else if (adPassword != null)
        {
            //offline password validation
            m_logger.i("Doing offline validation with AD Password");
            m_profileData.validateADPasswordOffline(executionContext, adPassword);
        }
        else {
            m_logger.e("Offline pin or password null. Throwing StatusOfflinePasswordInvalid exception.");
            // With neither credential, the call fails as an invalid offline password.
            throw new DeliveryServicesException(AsyncTaskStatus.StatusOfflinePasswordInvalid);
        }

        // Offline auth is marked valid, then cancellation is checked once more so a cancel during
        // validation still ends in an exception.
        m_profileData.setOfflineAuthValid(true);
        m_logger.i("Offline Auth Successful");

        executionContext.throwIfCancelled();
    }

    /**
     * Creates an Execution context with the authView if one does not exist already.
     */
    private DSClientExecutionContext createExecutionContextIfNeeded(DSClientExecutionContext executionContext) {
        // Any failure while building is only logged; the context argument is then returned
        // unchanged.
        try {
            if (executionContext == null) {
                m_logger.i("Delivery services context is null when doing Offline Validation");
                // The view is used as the UI callback only when it is a live UICallbackActivity;
                // otherwise the context has no UI callback.
                if (m_authView != null && !((Activity) m_authView).isFinishing() && (m_authView instanceof UICallbackActivity)) {
                    m_logger.d("Creating new Delivery services content with AuthView for UiCallback");
                    executionContext = new DSClientExecutionContext((IUIActivityCallback) m_authView, Monitor.getAppContext());
                } else {
                    m_logger.d("Creating new Delivery services content with null for UiCallback");
                    executionContext = new DSClientExecutionContext(null, Monitor.getAppContext());
                }
                // Stored on the presenter so later calls reuse this context.
                setExecutionAndAppContext(executionContext);
            }
        }catch (Exception e){
            m_logger.w("Exception when creating a new delivery services context."+e);
        }
        // App context is always taken from the returned context, even when one was passed in.
        m_applicationContext = executionContext.getApplicationContext();
        return executionContext;
    }

    /**
     * Turns a result status into user text. Both invalid-password cases work out remaining
     * attempts from different counters; every other status uses the result's own text.
     */
    public String getErrorString(DeliveryServicesResult exception)
    {
        m_logger.d2("getErrorString : " + (exception != null ? exception.getStatus() : ""));
        String errorString = null;
        switch(exception.getStatus())
        {

            case StatusIOException:
                errorString = m_applicationContext.getString(R.string.cannotReachServer);
                break;
            case StatusSSLCertificateMismatchError:
                errorString = m_applicationContext.getString(R.string.strCertificateMismatchError);
                break;
            case StatusADPasswordOfflineValidationInvalid:
                {

                    // Uses the presenter's counter. Example: limit 5 and 4 done leaves 1, giving
                    // the last-attempt text; 2 done leaves 3, which is formatted into the message.
                    int getMaxAttempts = getMaxAttemptsAllowed() - m_NumberOfAttemptsDone;
                    if (getMaxAttempts == 1)
                    {
                        errorString = m_applicationContext.getString(R.string.strPasswordInvalidLastAttempt);
                    } else
                    {
                        errorString = String.format(m_applicationContext.getString(R.string.strPasswordInvalid),
                            (getMaxAttempts));
                    }
                }
                break;
            case StatusOfflinePasswordInvalid:
                {

                    // Uses the failed-attempt count stored on the profile, not the presenter
                    // counter, so the count survives restarts.
                    int getMaxAttempts = getMaxAttemptsAllowed() - m_profileData.getOfflinePasswordFailedAttempts();
                    if (getMaxAttempts == 1)
                    {
                        errorString = isCurrentDisplayModeNumeric() ? m_applicationContext.getString(R.string.strOfflineNumericPinInvalidLastAttempt) : m_applicationContext.getString(R.string.strOfflineAlphaNumericPinInvalidLastAttempt);
                    } else
                    {
                        errorString = String.format(isCurrentDisplayModeNumeric() ? m_applicationContext.getString(R.string.strOfflineNumericPinInvalid) : m_applicationContext.getString(R.string.strOfflineAlphaNumericPinInvalid),
                            (getMaxAttempts));
                    }

                    // When the vault can be rebuilt from the directory password, online-auth text
                    // replaces the count message.
                    if (canRecreateVaultWithADAsUserEntropy())
                    {
                        errorString = m_applicationContext.getString(R.string.strDoOnlineAuthError);
                    }
                }
                break;
            default:
                errorString = exception.getErrorString(m_applicationContext);
        }
        return errorString;
    }

    private int getMaxAttemptsAllowed()
    {
        // Example: legacy limit 0 and site limit 10 give 10; a legacy limit of 3 gives 3 whatever
        // the site says.
        return m_MAMLegacyMaxAttemptsAllowed > 0 ?
                m_MAMLegacyMaxAttemptsAllowed : m_profileData.m_site.getMaxAttemptsAllowed();
    }

    /**
     * Example: allowed 3, done 3, last-attempt flag off gives false; allowed null or -1 always
     * gives true.
     */
    public boolean shouldDisplayDialog() {
        if(m_ShowErrorForLastAttempt || (m_NumberOfAttemptsAllowed == null || m_NumberOfAttemptsAllowed == -1 || m_NumberOfAttemptsDone < m_NumberOfAttemptsAllowed))
        {
            return  true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Numeric or alphanumeric wording follows the current mode; cert-only profiles get re-enroll
     * wording, others get reset wording.
     */
    public String getLinkText() {

        String linkText;
        if (isCurrentDisplayModeNumeric())
        {
            linkText = isCertOnlyAuth() ? m_applicationContext.getString(R.string.strReEnrollNumericPin) : m_applicationContext.getString(R.string.strResetNumericPin);
        }
        else
        {
            linkText = isCertOnlyAuth() ? m_applicationContext.getString(R.string.strReEnrollAlphaNumericPin) : m_applicationContext.getString(R.string.strResetAlphaNumericPin);
        }
        return linkText;
    }

    /**
     * Sends a request to AM to do online authentication
     * @throws DeliveryServicesException
     */
    public void doOnlineAuth() throws DeliveryServicesException
    {
        m_logger.i("doOnlineAuth called");
        m_logger.d2("doOnlineAuth : execution context== "+m_executionContext);
        m_logger.d("Trying to create context if it is null");
        // The online path needs a context, so one is created here if needed.
        m_executionContext = createExecutionContextIfNeeded(m_executionContext);

        // Profile is moved to the requested gateway before logging on, if it is configured to
        // another one.
        if(m_profileData.m_agInfo !=null && !m_profileData.isConfiguredToGateway(m_executionContext, m_agToAuthenticateTo))
        {
            m_logger.i("switching to gateway "+m_agToAuthenticateTo);
            ProfileHelper.switchToGateway(m_executionContext, m_profileData, m_agToAuthenticateTo);
        }

        // With no target gateway, custom auth args are told the profile's own gateway address.
        if(m_profileData.m_agInfo != null && TextUtils.isEmpty(m_agToAuthenticateTo) && m_executionContext.getCustomAuthArgs() != null)
        {
            m_executionContext.getCustomAuthArgs().setAuthenticationAGFQDN(m_profileData.m_agInfo.getAccessGatewayAddress());
        }
        // Cert-only logons release the auth manager locks before the logon runs.
        if(isCertOnlyAuth()){
            m_logger.d2("doOnlineAuth releasing auth manager locks for Cert only");
            AuthManagerSingleton.releaseAuthLocks();
        }
        m_logger.d("doOnlineAuth calling LOG_ON");

        // In workspace mode the logon runs as two steps, without and then with the gateway, inside
        // a captured context that the finally block closes even when a step throws.
        ProfileController profileController = ProfileController.getInstance(m_applicationContext,m_profilerowId);
        boolean workspace = WorkUtils.isWorkspaceEnabled(m_executionContext.getApplicationContext());
        if(workspace) {
            SFAuthHandlerSingleton.CaptureContext ctx = SFAuthHandlerSingleton.capture();
            try {
                profileController.doOperation(m_executionContext, ProfileControllerConstants.LOG_ON_WITHOUT_AG);
                profileController.doOperation(m_executionContext, ProfileControllerConstants.LOG_ON_TO_AG);
            } finally {
                ctx.close();
            }
        } else {
            profileController.doOperation(m_executionContext, ProfileControllerConstants.LOG_ON);
        }

        // Credential store updates and the counter reset run under the presenter lock.
        synchronized (this) {
            // With the credential store on, the gateway client certificate bundle and directory
            // password are pushed to the credential dictionary; with it off, both are cleared.
            if (m_applicationContext != null && WorkUtils.isCredentialStoreEnabled(m_applicationContext)) {
                if (WorkUtils.isAGClientCertEnabled(m_applicationContext) && Cert.getAGClientCertificate(m_applicationContext) != null) {

                    ClientCertificate agClientCertificate = null;
                    agClientCertificate = Cert.getAGClientCertificate(m_applicationContext);
                    if (agClientCertificate != null) {

                        ClientCertResult certResult = new ClientCertResult(agClientCertificate);

                        //accordingly update the MDXcredentails storage
                        m_logger.d("Calling updateAGCertInMDXCredentialsDictionary()");
                        MDXAgent.updateAGCertInMDXCredentialsDictionary(certResult.createCertBundle());
                    }
                }

                WorkUtils.saveADPasswordInMDXUserDictionary(com.pelvaro.work.Utils.convertStringToBytes(m_AdPassword));
            } else {
                m_logger.d("Clearing credential store");
                MDXAgent.clearAGCertInMDXCredentialsDictionary();
                MDXAgent.setADPasswordInMDXCredentialsDictionary(null);
            }
            // Site is told the new directory password and PIN, whichever of them were captured.
            SiteHelper.onPasswordUpdated(m_executionContext, m_profileData.m_site, m_AdPassword, m_OfflinePassword);

            // Change the visibility of profile to show in the profiles screen if we were setup properly
            if (m_profileData != null)
            {
                m_profileData.setProfileVisible();
                m_profileData.resetOfflinePasswordFailedAttempts();
            }

            // Reset the attempt counter after a successful logon.
           m_NumberOfAttemptsDone = 0;
        }

        // Endpoint availability is refreshed only after a logon that did not throw.
        new HttpMdmAvailability(m_executionContext.getApplicationContext()).updateEndPointAvailability();

        m_logger.d("doOnlineAuth calling refresh Apps list");
        // App list refresh runs after logon, using the profile's token.
        m_profileData.checkTokenAndDoRefreshAppList(m_executionContext, m_applicationContext);
        AccountServicesClient accountServicesClient = m_profileData.getAccountServicesClient(m_executionContext);
        //Try to get the account ID from the site
        String serviceRecordId = m_profileData.m_site.m_serviceRecordId;
        // Input data carries the captured password and PIN as char arrays and no security token.
        SignInActivity.UserInputData userInputData = new SignInActivity.UserInputData();
        userInputData.m_password = m_AdPassword != null ? m_AdPassword.toCharArray() : null;
        userInputData.m_worxPin = m_OfflinePassword != null ? m_OfflinePassword.toCharArray() : null;
        userInputData.m_securityToken = null;
        AccountRecord accountRecord = accountServicesClient.GetAccountRecord(m_executionContext);
        // Cancellation is checked after the account fetch, so a cancel there skips the PIN and
        // entropy refresh.
        m_executionContext.throwIfCancelled();
        AccountInfo accountInfo = accountRecord.getAccount(serviceRecordId);
        // PIN and entropy details are refreshed only if the account record has an entry for the
        // site's service record id.
        if(accountInfo != null)
        {
            m_logger.d("doOnlineAuth : refreshing WorxPIN & Entropy details");
            ProfileHelper.refreshWorxPinAndEntropyDetails(m_applicationContext,accountInfo,m_profileData,userInputData);
        }

        m_logger.d("doOnlineAuth : Shared devices : setting MDX user");
        //set mdx user as required for shared devices
        SharedDevice.setMDXUser(m_applicationContext, m_profilerowId);
        m_logger.d("setting secure hub as signed in");
        WorkUtils.setSecureHubSignedIn(m_applicationContext, true);
        m_logger.i("doOnlineAuth finished");

    }

    public void resetRSAKeyAfterAuth(boolean value){
        resetRSAKeyAfterAuth = value;
    }

    /**
     * Fingerprint success counts as offline auth. It builds the same success intent as doAuth and
     * hands a new empty result to onValidationComplete with no direct launch.
     */
    public void onFingerPrintValidate()
    {
        m_logger.d("Check if context is existing or needs to be created");
        // Return value is ignored; when a context is created it is still stored on the presenter
        // by the helper.
        createExecutionContextIfNeeded(m_executionContext);
        m_logger.d("ProfileData.setOfflineAuthValid made true as user logged in using Fingerprint");
        m_profileData.setOfflineAuthValid(true);
        Intent intent = null;
        // Offline-only requests from a named package get the offline result intent; other result
        // requests get a success result intent; otherwise the main launch intent is used.
        if(m_returnResult)
        {
            if(m_requestedAuthenticationType == SignInActivity.SignInMode.OFFLINE_ONLY && !TextUtils.isEmpty(m_callingPackage))
            {
                intent = MDXAgent.getOfflineAuthResultIntent(m_applicationContext, m_callingPackage, m_profilerowId, MAMAppInfo.AuthResult.SUCCESSFUL, true);
            }
            else
            {
                intent = SignInActivity.getResultIntent(AsyncTaskStatus.StatusUserPromptedAuthenticationSuccess, m_NumberOfAttemptsDone);
            }
        }
        else
        {
            intent = LaunchIntentClient.getLaunchIntent(m_applicationContext,null,false);
        }

        onValidationComplete(new DeliveryServicesResult(), intent, false);
    }

    /**
     * Builds the view data from the result status, updating the attempt counter, vault username
     * and display mode on the way. It then posts the data to the view, opens the sign-in screen,
     * or on a shared device launches the intent directly.
     */
    private void onValidationComplete(DeliveryServicesResult result, Intent intent, boolean launchIntentDirectly) {
        m_logger.i("onValidationComplete " + result);
        UiToAuthData data = null;
        // Workspace mode may fill the vault username in the background before the data is built.
        fetchUserFromWorkspaceToken(m_applicationContext);
        data = new UiToAuthData(result, intent, m_NumberOfAttemptsDone, null, null, m_returnResult, false, m_requestedAuthenticationType, m_callingPackage, m_CurrentAuthenticationType, m_profileData.getOfflinePasswordRules().getOfflinePasswordMinLength());
        if (result != null)
        {
            m_logger.i("doAuth status = " + result.asyncTaskResult);
            switch (result.asyncTaskResult)
            {
                case StatusOfflinePasswordInvalid:
                case StatusBadCredentials:
                {
                    // Counter is bumped first, so the data carries the new count along with error
                    // and reset link text.
                    m_NumberOfAttemptsDone++;
                    data = new UiToAuthData(result, intent, m_NumberOfAttemptsDone, getErrorString(result), getLinkText(), m_returnResult, false, m_requestedAuthenticationType, m_callingPackage, m_CurrentAuthenticationType, m_profileData.getOfflinePasswordRules().getOfflinePasswordMinLength());
                    break;
                }

                // Success makes the profile visible, resets the counter, saves a pending username
                // and refreshes fingerprint state.
                case StatusSuccess:
                    {
                    if (m_profileData != null) {
                        // Change the visibility of profile to show in the profiles screen if we were setup properly
                          m_profileData.setProfileVisible();
                          m_NumberOfAttemptsDone = 0;
                        }
                        if (m_username != null && GenericSecretVault.getStringValue(m_applicationContext, "username") == null)
                    {
                        m_logger.d("saving user name into vault");
                        GenericSecretVault.setStringValue(m_applicationContext, "username", m_username);
                    }
                    refreshFingerprintState(resetRSAKeyAfterAuth);
                break;

                }

                case StatusADPasswordOfflineValidationInvalid:
                {
                    // Directory password failed offline: the count rises and the online-auth link
                    // is offered.
                    m_NumberOfAttemptsDone++;
                    mIsOnlineAuthDisplayed = true;
                    data = new UiToAuthData(result, intent, m_NumberOfAttemptsDone, getErrorString(result) ,m_applicationContext.getString(R.string.strDoOnlineAuthLink),m_returnResult, false, m_requestedAuthenticationType, m_callingPackage, m_CurrentAuthenticationType, m_profileData.getOfflinePasswordRules().getOfflinePasswordMinLength());
                break;
                }
                case StatusErrorDeviceStatusLocked:
                case StatusSSLProtocolException:
                case StatusAGLicenseExceeded:
                case StatusDSAuthFailed:
                case StatusIOException:
                case StatusSSLCertificateRejected:
                case StatusSSLCertificateMismatchError:
                case StatusSSLException:
                {
                    // A live view gets the error in the data; otherwise a new sign-in screen opens
                    // with the error text and profile id.
                    if (m_authView != null && !((Activity) m_authView).isFinishing())
                    {
                        data = new UiToAuthData(result, intent, m_NumberOfAttemptsDone, getErrorString(result), null, m_returnResult, false, m_requestedAuthenticationType, m_callingPackage, m_CurrentAuthenticationType, m_profileData.getOfflinePasswordRules().getOfflinePasswordMinLength());
                    }else
                    {
                        Activity activity = (Activity) m_executionContext.getUICallback();
                        Intent signInIntent = new Intent(activity, SignInActivity.class);
                        signInIntent.putExtra("OnlineAuthIOException", getErrorString(result));
                        signInIntent.putExtra("profileId", m_profilerowId);
                        // A federated auth still in progress is ended here and the sign-in screen
                        // is told about it.
                        if (WorkspaceUtility.isAthenaFederatedAuthInProgress()) {
                            WorkspaceUtility.setAthenaFederatedAuthInProgress(false,null);
                            signInIntent.putExtra("AthenaFederatedAuth", true);
                        }
                        activity.startActivity(signInIntent);
                    }
                    AnalyticsHelper.sendCustomEvent("Authentication", "AuthFailedException");
                }
                break;

                case StatusSFFormsReceived:
                case StatusSFUpdateCredentials:
                case StatusAGAuthenticationFailed:
                {
                    // Rejected saved credentials: the count rises and a PIN mode falls back to the
                    // matching password mode; the view is told whether a switch happened.
                    m_NumberOfAttemptsDone++;
                    boolean modeSwitch = switchModeOnInvalidSavedCredentials();
                    data = new UiToAuthData(result, intent, m_NumberOfAttemptsDone, null, null, m_returnResult, modeSwitch, m_requestedAuthenticationType, m_callingPackage, m_CurrentAuthenticationType, m_profileData.getOfflinePasswordRules().getOfflinePasswordMinLength());
                break;
                }

                case StatusExistingOfflinePasswordPromptNeeded:
                {
                    // The result now reports offline-only as the auth type; the pending username
                    // is saved.
                    m_CurrentAuthenticationType =  SignInActivity.SignInMode.OFFLINE_ONLY;
                    if (m_username != null && GenericSecretVault.getStringValue(m_applicationContext, "username") == null) {
                        m_logger.d("saving user name into vault");
                        GenericSecretVault.setStringValue(m_applicationContext, "username", m_username);
                    }
                    break;
                }
                case StatusOfflinePasswordMaxRetriesReached:
                {
                    // Text is formatted with 0 attempts left, then credentials are cleared and the
                    // wipe and reset or re-enroll step starts.
                    String errorString = String.format(isCurrentDisplayModeNumeric() ? m_applicationContext.getString(R.string.strOfflineNumericPinInvalid) : m_applicationContext.getString(R.string.strOfflineAlphaNumericPinInvalid), 0);
                    data = new UiToAuthData(result, intent, m_NumberOfAttemptsDone, errorString, getLinkText(), m_returnResult, false, m_requestedAuthenticationType, m_callingPackage, m_CurrentAuthenticationType, m_profileData.getOfflinePasswordRules().getOfflinePasswordMinLength());
                    AnalyticsHelper.sendCustomEvent("Authentication", "PinMaxRetryReached", null, m_NumberOfAttemptsDone);
                    m_logger.d("Max Password retries used up.");
                    handleOfflinePasswordMaxRetriesReached();
                    break;
                }
                case StatusOfflinePasswordChangeRequired:
                {
                    m_logger.d("Offline Password change required");
                    if (m_username != null && GenericSecretVault.getStringValue(m_applicationContext, "username") == null) {
                        m_logger.d("saving user name into vault");
                        GenericSecretVault.setStringValue(m_applicationContext, "username", m_username);
                    }
                    // Cert-only profiles, which need no typed input, open the creation screen
                    // right away from the UI callback.
                    if(launchIntentDirectly) {
                        m_logger.d("Launching password creation activity.");
                        ((Activity) m_executionContext.getUICallback()).startActivity(intent);
                    }
                    break;
                }
                case StatusUserMismatch:{
                    // Wrong user: the profile is logged off and the default data is still
                    // delivered.
                    logOff();
                    break;
                }

            }
        }
        else if (m_username != null && GenericSecretVault.getStringValue(m_applicationContext, "username") == null) {
            // A null result is what a successful online doAuth passes, so the pending username is
            // saved on that path too.
            m_logger.d("saving user name into vault");
            GenericSecretVault.setStringValue(m_applicationContext, "username", m_username);
        }

        // On a shared device the intent is launched directly unless a result is to be returned;
        // otherwise the result goes to the auth view.
        if (SharedDevice.getStatus(m_applicationContext) == SharedDevice.STATUS_NOT_SHARED || intent==null || m_returnResult) {
            // Delivery happens on the main looper and is skipped if the view is finishing by then.
            if (m_authView != null)
            {
                final UiToAuthData finalData = data;
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        if (m_authView != null && !m_authView.isAuthViewFinishing()) {
                            m_authView.onValidationComplete(finalData);
                        }
                    }
                });
            }
            else
            {
                // With no view, only the online success case opens the sign-in screen, passing the
                // success intent with or without CLEAR_TOP.
                if(result == null)
                {
                    m_logger.d("Result is null, launching SignInActivity.");

                    Activity activity = (Activity) m_executionContext.getUICallback();
                    Intent signInIntent = new Intent(activity, SignInActivity.class);

                    if(!data.getReturnResult())
                    {
                        data.getResultIntent().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        signInIntent.putExtra("OnlineAuthSuccessWithIntent", data.getResultIntent());
                        activity.startActivity(signInIntent);
                    }
                    else
                    {
                        signInIntent.putExtra("OnlineAuthSuccessWithResult", data.getResultIntent());
                        activity.startActivity(signInIntent);
                    }
                }
            }
        }
        else
        {
            //shared device is available here. Launch the intent so that we can go forward.
            Activity activity = (Activity) m_executionContext.getUICallback();
            // Shared device, no result wanted and an intent present: the intent opens as a fresh
            // task that clears the old one.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
        }
        m_logger.i("onValidationComplete finished");

    }

    /**
     * Always resets fingerprint attempt counts; the RSA key is rebuilt only when requested, and a
     * failure is logged and keeps the request pending.
     */
    private void refreshFingerprintState(boolean resetKey){
        m_logger.d5("Refreshing fingerprint state.");
        //reset attempts
        TouchIDHelper.resetFingerPrintAttempts();

        //reset RSA key if required
        if(resetKey){
            RSAModel rsaModel = new RSAModel();
            try{
                if (rsaModel.createRsaKey())
                    resetRSAKeyAfterAuth = false;
            }catch (Exception ex){
                m_logger.e("TouchId :: Unable to create RSA Key :: " + ex);
            }
        }
    }



    /**
     * Example: NUMERIC_PIN_AND_TOKEN becomes PASSWORD_AND_TOKEN and returns true; PASSWORD_ONLY
     * stays as it is and returns false. The old mode is saved either way for
     * isPreviousDisplayModeNumeric.
     */
    private boolean switchModeOnInvalidSavedCredentials() {
        m_logger.d5("Switching mode on invalid saved credentials.");
        boolean doneModeSwitch = true;
        mPreviousDisplayMode = m_displayMode;
        switch (m_displayMode)
        {
            case PASSCODE_ONLY:
            case NUMERIC_PIN_ONLY:
                m_displayMode = AuthToUIData.DisplayMode.PASSWORD_ONLY;
                break;
            case PASSCODE_AND_TOKEN:
            case NUMERIC_PIN_AND_TOKEN:
                m_displayMode = AuthToUIData.DisplayMode.PASSWORD_AND_TOKEN;
                break;
            default:
                doneModeSwitch = false;
                break;
        }

        return doneModeSwitch;
    }


    /**
     * Clears in-memory credentials, runs the wipe-on-lock step (skipped silently for unmanaged
     * profiles), then shows the re-enroll dialog for cert-only profiles or the reset dialog for
     * others on the main thread.
     */
    public void handleOfflinePasswordMaxRetriesReached()
    {
        m_logger.d5("Handling offline password max retries reached.");
        clearCredentials();
        try
        {
            DeviceManagementUtility.wipeAppsOnLock(m_executionContext, m_profilerowId, AndroidDatabaseHelper.getHelper(m_applicationContext));
        } catch (ProfileNotManagedException e1)
        {
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                    if(isCertOnlyAuth())
                    {
                        handleReEnroll(false);
                    }
                    else
                    {
                        handleReset(false);
                    }
            }
        });
    }

    /**
     * True skips the dialog and re-enrolls at once; false shows a dialog whose OK re-enrolls and
     * whose cancel does nothing.
     */
    private void handleReEnroll(boolean isDialogCanceled)
    {
        m_logger.d("handle Re-Enroll : user initiated : "+isDialogCanceled);
        if(isDialogCanceled)
        {
            m_logger.d("doing Re-Enroll :  ");
            doReEnroll();
        }
        else
        {
            CustomDialog.CustomDialogListener reEnrollHandler = new CustomDialog.CustomDialogListener()
            {

                @Override
                public void onDialogCanceled()
                {
                }

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    m_logger.d("doing Re-Enroll after user clicked OK");
                    doReEnroll();
                }
            };
            // Wording follows whether the current mode is numeric.
            String message = isCurrentDisplayModeNumeric() ? m_applicationContext.getString(R.string.strOfflineNumericPwdMaxAttemptsReachedReEnroll) : m_applicationContext.getString(R.string.strOfflineAlphaNumericPwdMaxAttemptsReachedReEnroll);
            Utils.showMaxAttemptExceededReportDialogWithReEnroll(((IUIActivityCallback)m_authView), (Activity) m_authView, message, m_profilerowId,reEnrollHandler);
        }
    }

    /**
     * Clears the stored offline password and counters, marks the reset flow, then on a worker
     * thread logs off and starts online auth, which asks for the typed password because the reset
     * flow is set.
     */
    public void onResetDialogCanceled()
    {
        clearOfflinePassword();
        // Set directly rather than through setResetPinFlow, so the priority level is not changed
        // here.
        mResetPinFlow = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                logOff();
                m_logger.i("Starting pin reset flow. Setting the auth priority level to high");
                doAuth(DO_ONLINE_AUTH,null,null);
            }
        }).start();
    }

    /**
     * Resets both the presenter counter and the site's failed count, clears the saved offline
     * password and persists the site; with no profile only the counter resets.
     */
    public void clearOfflinePassword() {
        ProfileData pData = m_profileData;
        m_NumberOfAttemptsDone=0;
        if (pData!=null) {
            pData.m_site.m_OfflinePasswordFailedAttempts = 0;
            pData.clearOfflinePassword();
            pData.m_site.update();
        }

    }

    /**
     * True starts the reset flow at once; false picks a message by auth style and shows a dialog.
     */
    private void handleReset(boolean isDialogCanceled)
    {
        m_logger.d("handleReset ");
        if(isDialogCanceled)
        {
            onResetDialogCanceled();
        }
        else
        {
            final String message;
            // Directory-password profiles get the plain max-attempts text and an OK dialog; PIN
            // profiles get numeric, shared-device or alphanumeric reset text.
            if (offlineAuthWithAD())
            {
                message = m_applicationContext.getString(R.string.strOfflinePasswordMaxAttemptsReached);
            }
            else
            {
                if(isCurrentDisplayModeNumeric())
                    message = m_applicationContext.getString(R.string.strOfflineNumericPwdMaxAttemptsReachedReset);
                else if(SharedDevice.isXMESharedDevice(m_applicationContext))
                    message = m_applicationContext.getString(R.string.strSharedDevicesPwdMaxAttemptsReached);
                else
                    message = m_applicationContext.getString(R.string.strOfflineAlphaNumericPwdMaxAttemptsReachedReset);
            }


            // When set, the message is kept for the next showScreen instead of showing a dialog
            // now.
            if (isAppWipeOnLock())
            {
                m_logger.d("handleReset : appWipe on Lock set ");
                mResetMessageToShow = message;
            }
            else
            {
                if(offlineAuthWithAD())
                {
                    Utils.showReportDialogWithOk(((IUIActivityCallback)m_authView), (Activity) m_authView, message, m_profilerowId, mResetPinHandler);
                }
                else
                {
                    Utils.showMaxAttemptExceededReportDialogWithReset(((IUIActivityCallback)m_authView), (Activity) m_authView, message, m_profilerowId, mResetPinHandler, isCurrentDisplayModeNumeric());
                }
            }
        }
    }

    private boolean isAppWipeOnLock()
    {
        return false;
    }

    /**
     * Logs off if a profile is loaded, leaves the reset flow (priority back to Normal), frees auth
     * locks for cert-only, then starts re-enrollment with the view as its Activity.
     */
    public void doReEnroll()
    {
        m_logger.i("doReEnroll");
        if(m_profileData != null)
            logOff();
        setResetPinFlow(false);
        if(isCertOnlyAuth())
        {
            m_logger.d("releasing the locks");
            AuthManagerSingleton.releaseAuthLocks();
        }
        EnrollClient.reEnroll((Activity) m_authView);
    }

    public void logOff()
    {
        m_logger.i("doing a logOff");
    // Outside workspace mode the profile must also be logged in; in workspace mode any loaded
    // profile is logged off.
    boolean shouldLogOff = m_profileData != null;
        if (!WorkUtils.isWorkspaceEnabled(m_applicationContext)) {
            boolean isLoggedIn = m_profileData != null && m_profileData.isLoggedIn();
            shouldLogOff = shouldLogOff && isLoggedIn;
        }

        if(shouldLogOff)
        {
            m_logger.d("Logging off from Profile as Max attempts have been reached or user clicked on re-enroll/reset pin or Citrix Workspace has been logged out.");

            // Logoff runs on its own thread with a context that has no UI callback, so this method
            // returns before it finishes; errors are only printed.
            final DSClientExecutionContext DSEContext = new DSClientExecutionContext(null, m_applicationContext);

            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        ProfileHelper.stopVPNService(DSEContext,m_profileData);
                        m_profileData.LogOff(DSEContext);
                    } catch (DeliveryServicesException e)
                    {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * handler function for forgot PIN
     * checks if online auth can be done or if it has to reset the PIN/RE-Enroll
     */
    public void onForgotWorxPinClicked()
    {
        m_logger.i("user forgot his PIN.");
        // If online auth was offered, it runs on a worker thread and the flag is cleared after it
        // returns; otherwise re-enroll or reset starts at once, without a dialog.
        if (mIsOnlineAuthDisplayed) {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    m_logger.d("doing online auth");
                    doAuth(DO_ONLINE_AUTH, null, null);
                    mIsOnlineAuthDisplayed = false;
                }

            }).start();
        }
        else
        {
            if(isCertOnlyAuth())
            {
                m_logger.d("doing re-enroll");
                handleReEnroll(true);
            }
            else
            {
                m_logger.d("doing PIN reset");
                handleReset(true);
            }
        }
        AnalyticsHelper.sendCustomEvent("Authentication", "ForgotPin", null, m_NumberOfAttemptsDone);
    }

    /**
     * Only the two numeric PIN modes count; a null mode is not numeric.
     */
    public boolean isCurrentDisplayModeNumeric()
    {
        return m_displayMode != null && ((m_displayMode == AuthToUIData.DisplayMode.NUMERIC_PIN_AND_TOKEN) || (m_displayMode == AuthToUIData.DisplayMode.NUMERIC_PIN_ONLY));
    }

    public boolean isPreviousDisplayModeNumeric()
    {
        return mPreviousDisplayMode != null && (mPreviousDisplayMode == AuthToUIData.DisplayMode.NUMERIC_PIN_AND_TOKEN || mPreviousDisplayMode == AuthToUIData.DisplayMode.NUMERIC_PIN_ONLY);
    }


    /**
     * Directory password is always cleared; the PIN is kept only when asked, which doAuth does for
     * the fingerprint refresh case.
     */
    public void clearCredentials(boolean keepOfflinePassword)
    {
        this.m_AdPassword = null;
        if(!keepOfflinePassword)
        {
            this.m_OfflinePassword = null;
        }
        else
        {
            m_logger.d("Not clearing the offline credentials for cert only mode");
        }
    }

    public void clearCredentials()
    {
        clearCredentials(false);
    }

    /**
     * Short form with no fingerprint refresh and no handler.
     */
    public void doAuth(boolean isOnline, String adPassword, String offlinePassword)
    {
        doAuth(isOnline,adPassword,offlinePassword,false,null);
    }

    /**
     * Runs online or offline auth and maps the outcome into an intent and result for
     * onValidationComplete. Online success leaves the result null; offline success uses a new
     * result. A missing offline password becomes a creation intent, and other failures carry their
     * status. The finally block always clears captured credentials.
     */
    public void doAuth(boolean isOnline, String adPassword, String offlinePassword, boolean shouldRefreshProfileAfterFingerPrintAuth, Messenger authControllerHandler)
    {
        m_logger.i("doAuth online ? " + (isOnline == DO_ONLINE_AUTH));
        Intent intent = null;
        DeliveryServicesResult result = null;
        try
        {
            if (isOnline == DO_ONLINE_AUTH)
            {
                // If user is logging in via Secure Hub cancel athena federated auth if already in progress.
                WorkspaceUtility.cancelAthenaFederatedAuthIfInProgress();

                m_logger.d("doOnlineAuth starting....");
                // Analytics tags the source as the calling package, or as the hub app when none is
                // set.
                AnalyticsHelper.sendCustomEvent("Authentication", "StartOnlineAuth", "From " + (TextUtils.isEmpty(m_callingPackage) ? "SecureHub" : m_callingPackage));
                doOnlineAuth();
                m_logger.i("doOnlineAuth continuing after AM returned");
                AnalyticsHelper.sendCustomEvent("Authentication", "OnlineAuthSuccess", "From " + (!TextUtils.isEmpty(m_callingPackage) ? m_callingPackage : "SecureHub"));
                //safetynet call
                    if(WorkUtils.isSafetyNetAttestEnabled(m_executionContext.getApplicationContext()) && Cert.haveCerts(m_executionContext.getApplicationContext())) {
                        // Attestation runs only when enabled and certificates are present.
                        m_logger.i("SafetyNet attest call during online Auth");
                        SafetyNetAttestation safetyNetAttestation = new SafetyNetAttestation(m_executionContext.getApplicationContext());
                        safetyNetAttestation.attest();
                    }
            }
            else
            {
                m_logger.d("doOfflineAuth starting....");
                AnalyticsHelper.sendCustomEvent("Authentication", "StartOfflineAuth", "From " + (TextUtils.isEmpty(m_callingPackage) ? "SecureHub" : m_callingPackage));
                // Offline path uses the presenter's context field, which doOfflineAuth fills if it
                // is null.
                doOfflineAuth(m_executionContext, adPassword, offlinePassword);
                // In the fingerprint refresh case the PIN is kept so it survives the credential
                // clearing below.
                if(shouldRefreshProfileAfterFingerPrintAuth) m_OfflinePassword = offlinePassword;
                result = new DeliveryServicesResult();
                AnalyticsHelper.sendCustomEvent("Authentication", "OfflineAuthSuccess", "From " + (!TextUtils.isEmpty(m_callingPackage) ? m_callingPackage : "SecureHub"));
            }
            // After either success, an enabled but unsaved offline password is raised as an
            // exception so the creation branch below handles it.
            if (m_profileData.m_site.isOfflinePasswordFlagEnabled() && !m_profileData.isOfflinePasswordSaved())
            {
                //offline password is enabled, but none is saved yet
                throw new OfflinePasswordCreationException(
                        AsyncTaskStatus.StatusOfflinePasswordDoesNotExist,
                        m_profileData.getOfflinePasswordRules().getRules(),
                        m_profileData.m_site.isOfflinePasswordFlagEnabled(),
                        m_profileData.m_site.isPasswordCachingFlagEnabled(),
                        m_profileData.m_site.isUserEntropyFlagEnabled());
            }
            // Success intent uses the same rules as onFingerPrintValidate.
            if (m_returnResult)
            {
                if(m_requestedAuthenticationType == SignInActivity.SignInMode.OFFLINE_ONLY && !TextUtils.isEmpty(m_callingPackage))
                {
                    intent = MDXAgent.getOfflineAuthResultIntent(m_applicationContext, m_callingPackage, m_profilerowId, MAMAppInfo.AuthResult.SUCCESSFUL, true);
                }
                else
                {
                    intent = SignInActivity.getResultIntent(AsyncTaskStatus.StatusUserPromptedAuthenticationSuccess, m_NumberOfAttemptsDone);
                }
            } else {
                intent = LaunchIntentClient.getLaunchIntent(m_applicationContext,null,false);
            }
        } catch (OfflinePasswordCreationException passwordException)
        {
            m_logger.e("got OfflinePasswordCreationException", passwordException);
            result = new DeliveryServicesResult();
            // Creation cases report their own status and save any pending username.
            result.setStatus(passwordException.getErrorCode());
            if (m_username != null && GenericSecretVault.getStringValue(m_applicationContext, "username") == null) {
                m_logger.d("saving user name into vault");
                GenericSecretVault.setStringValue(m_applicationContext, "username", m_username);
            }
            m_logger.d("OfflinePasswordCreationException error code: " + passwordException.getErrorCode());
            switch (passwordException.getErrorCode()) {
                case StatusOfflinePasswordCreationRequired: {
                    m_logger.d("OfflinePasswordCreationException for prompting for WorxPin to encrypt the AD password");
                    // Kept so the next offline PIN check saves the directory password under that
                    // PIN.
                    m_offlinePasswordCreationException = passwordException;
                    m_CurrentAuthenticationType = SignInActivity.SignInMode.OFFLINE_ONLY;
                    break;
                }
                case StatusOfflinePasswordChangeRequired:
                case StatusOfflinePasswordExpired: {
                    m_logger.i("OfflinePasswordCreationException for offline password expired or change required");
                    // Offline auth passes the PIN just typed; online auth passes the PIN captured
                    // earlier.
                    intent = SignInActivity.getOfflinePasswordCreationIntent(m_applicationContext, m_profilerowId, m_returnResult, (isOnline == DO_OFFLINE_AUTH) ? offlinePassword : m_OfflinePassword, null, passwordException);
                    // Fingerprint refresh flows attach the handler so the creation screen can
                    // reply to it.
                    if(shouldRefreshProfileAfterFingerPrintAuth && authControllerHandler != null) {
                        intent.putExtra("X1AuthControllerHandlerObject", authControllerHandler);
                    }
                    mPinCreationIntent = intent;
                    setIsPinCreationRequired(true);
                    break;
                }
                case StatusOfflinePasswordDoesNotExist:
                case StatusNonSiteUsername: {
                    m_logger.i("OfflinePasswordCreationException for  offline password does not exist");
                    // Directory password is handed over so the new PIN can protect it; it is
                    // cleared here only after the intent is built.
                    intent = SignInActivity.getOfflinePasswordCreationIntent(m_applicationContext, m_profilerowId, m_returnResult, null, m_AdPassword, passwordException);
                    mPinCreationIntent = intent;
                    setIsPinCreationRequired(true);
                    break;
                }
                default:
                    m_logger.e("Unsupported error code for offline password creation: " + passwordException.getErrorCode());
                    break;
            }
        } catch (DeliveryServicesException exception)
        {
            m_logger.e("Got DeliveryServicesException", exception);
            result = new DeliveryServicesResult();
            result.setStatus(exception.getErrorCode());

            // Failures produce an intent only when a result is wanted; otherwise the intent stays
            // null.
            if(m_returnResult)
            {
                if (m_requestedAuthenticationType == SignInActivity.SignInMode.OFFLINE_ONLY && !TextUtils.isEmpty(m_callingPackage) )
                {
                    // Offline-only requests from a package mark offline auth invalid and report
                    // CANCELLED for a user cancel or CREDENTIAL_ERROR for anything else.
                    if(m_profileData != null)
                    {
                        m_profileData.setOfflineAuthValid(false);
                    }
                    MAMAppInfo.AuthResult authResult = MAMAppInfo.AuthResult.CREDENTIAL_ERROR;
                    if(exception.getErrorCode() == AsyncTaskStatus.StatusUserCancelled)
                    {
                        authResult = MAMAppInfo.AuthResult.CANCELLED;
                    }
                    intent = MDXAgent.getOfflineAuthResultIntent(m_applicationContext, m_callingPackage, m_profilerowId, authResult, false);
                }
                else
                {
                    intent = SignInActivity.getResultIntent(exception.getErrorCode(), m_NumberOfAttemptsDone);
                }
            }
        } finally
        {
            // Runs on every exit, including exceptions caught above.
            clearCredentials(shouldRefreshProfileAfterFingerPrintAuth);
        }

        // Only profiles whose gateway needs no typed input launch intents directly; a missing
        // profile or gateway gives false.
        boolean launchIntentDirectly = m_profileData != null && m_profileData.m_agInfo != null ? !m_profileData.m_agInfo.authRequiresUserInput() : false;
        onValidationComplete(result, intent, launchIntentDirectly);
    }



    /**
     * The next getInstance builds a fresh presenter.
     */
    public static void cleanup() {
        instance = null;
    }

    public boolean isResetFieldsNeeded()
    {
        // True when the last showScreen changed the mode, so the view knows to clear its fields.
        return m_previousDisplayMode != m_displayMode;
    }

    public void setSharedDeviceLoginMode()
    {
        // Shared devices never return a result to a caller.
        if(SharedDevice.isXMESharedDevice(m_applicationContext))
        {
            m_returnResult = false;
        }
    }

    public void setIsCharlotteError(boolean isCharlotteError) {
        mIsCharlotteError = isCharlotteError;
    }

    public boolean isCharlotteError() {
        return mIsCharlotteError;
    }

    /**
     * Returns true if we should collect the Worx PIN to re-encrypt the AD password as part of Charlotte error.
     * This is only the case when no offline password is held and both offline password and AD Password Caching are enabled.
     *
     * @param profileRowId profile to load if none is loaded yet
     * @return true if if we should collect the Worx PIN to re-encrypt the AD password.
     */
    public boolean collectWorxPinForCharlotteError(int profileRowId) {
        // A held PIN means none needs collecting.
        if (!TextUtils.isEmpty(m_OfflinePassword)) {
            return false;
        }

        // A profile is loaded from the app context if none is held; a failed lookup leaves it
        // null, which yields false below.
        if (m_profileData == null) {
            try {
                m_dbHelper = AndroidDatabaseHelper.getHelper(Monitor.getAppContext());
                m_profileData = ProfileManager.getProfile(m_dbHelper, profileRowId);
            } catch (DeliveryServicesException deliveryServicesException) {
                m_logger.d("Couldn't find profile!", deliveryServicesException);
            }
        }

        // Collect PIN only if AD Password is cached.
        boolean collectWorxPin = isCharlotteError()
                && m_profileData != null
                && m_profileData.m_site != null
                && m_profileData.m_site.isOfflinePasswordFlagEnabled()
                && m_profileData.m_site.isPasswordCachingFlagEnabled();

        m_logger.d("Should collect PIN for Charlotte error? " + collectWorxPin);

        return collectWorxPin;
    }

    /**
     * Shows offline password auth screen to collect Worx PIN so we can re-encrypt Active Directory password when charlotte error occurs.
     *
     * @param localizedMessageAppendedWithGoToSettingsText error message shown on the screen
     */
    public void showScreenCollectWorxPinForCharlotteError(String localizedMessageAppendedWithGoToSettingsText) {
        m_logger.d1("Showing screen to collect PIN for Charlotte error.");
        // Needs a view, a site with offline passwords on and PIN rules; otherwise nothing is
        // shown.
        if (m_authView != null && m_profileData != null && m_profileData.m_site != null && m_profileData.m_site.isOfflinePasswordFlagEnabled() && m_profileData.getOfflinePasswordRules() != null) {
            boolean isOfflinePasswordNumeric = m_profileData.getOfflinePasswordRules().isOfflinePasswordNumeric();
            AuthToUIData.DisplayMode displayMode = isOfflinePasswordNumeric ? AuthToUIData.DisplayMode.NUMERIC_PIN_ONLY : AuthToUIData.DisplayMode.PASSCODE_ONLY;
            // Uses the online info table; example: numeric rules give NUMERIC_PIN_ONLY and, after
            // first-time use, strOnlinePinMsg.
            int infoStringId = getInfoStringId(DO_ONLINE_AUTH, displayMode);

            if (isOfflinePasswordNumeric) {
                int minLen = m_profileData.getOfflinePasswordRules().getOfflinePasswordMinLength();
                m_authView.showNumericFragment(displayMode, minLen, infoStringId, localizedMessageAppendedWithGoToSettingsText, null, true /* for charlotte error */);
            } else {
                m_authView.showAlphaNumericFragment(displayMode, null, false, false, null, false /* no FTU password */, localizedMessageAppendedWithGoToSettingsText, null, infoStringId, true /* for charlotte error */);
            }
        }
    }

    /**
     * Only in workspace mode with no vault username does it start a background thread that fetches
     * the username from the store server and saves it if it is non-empty; the caller does not wait
     * for it.
     */
    public void fetchUserFromWorkspaceToken(final Context context){
        m_logger.d10("fetchUserFromWorkspaceToken()");

        if(WorkUtils.isWorkspaceEnabled(context)) {
            if (GenericSecretVault.getStringValue(m_applicationContext, "username") == null) {
            m_logger.i("Workspace mode, fetching user from token");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        m_logger.i("thread: fetching user from token");
                        WorkspaceUtility workspaceUtility = new WorkspaceUtility();
                        ADSRefreshWakefulService refreshWakefulService = new ADSRefreshWakefulService();
                        String storeServerUrl = refreshWakefulService.getServerURL(context);
                        try {
                            // Any failure during the fetch is logged and leaves the vault
                            // unchanged.
                            String username = workspaceUtility.fetchUsername(context, storeServerUrl, -1);
                            m_logger.d("fetching from workspace mode, " + username);
                            if (username != null && !username.isEmpty()) {
                                GenericSecretVault.setStringValue(context, "username", username);
                            }
                        } catch (Exception e) {
                            m_logger.e("exception happened while fetching workspace mode info ", e);
                        }
                    }
                }).start();
            } else {
                m_logger.i("user name is already in vault.");
            }
        }
    }
}
