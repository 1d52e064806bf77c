package com.pelvaro.work.common;

import android.content.Context;
import android.content.Intent;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.activities.SignInActivity;
import com.pelvaro.work.activities.params.SignInActivityParams;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesAuthenticationException;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.exception.OfflinePasswordCreationException;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileController;
import com.pelvaro.work.profile.ProfileControllerConstants;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.profile.ProfileHelper;
import com.pelvaro.work.profile.ProfileManager;
import com.pelvaro.work.shareddevice.SharedDevice;
import com.pelvaro.work.shareddevice.SharedDeviceCheckInActivity;
import com.tellelin.android.util.Utils;

/**
 * Public class with all public methods to check if XME needs to be authenticated
 *
 */
public class AuthIntentClient
{
    private static final Logger m_logger = Logger.getLogger(AuthIntentClient.class.getSimpleName());
    private Intent m_requestIntent;
    private Context m_context;
    /**
     * These values pick which SignInActivityParams are built in
     * getSignInActivityOrSharedDeviceLaunchIntent.
     */
    private static final int AUTH_REQUIRED_NORMAL = 0;
    // network is not available
    private static final int AUTH_REQUIRED_NO_NETWORK = 1;
    // DeliveryServiceException occurred
    private static final int AUTH_REQUIRED_DS_AUTH_EXCEPTION = 2;

    /**
     * public constructor
     */
    public AuthIntentClient(Context context, Intent requestIntent)
    {
        m_context = context;
        m_requestIntent = requestIntent;
    }

    /**
     * Initializes AuthCheck. Checks if the passed in intent is not null and gets ProfileData
     * from ProfileManager and ProfileController.
     *
     */
    private ProfileData authCheckInit() throws DeliveryServicesException
    {

        ProfileData profileData = null;
        // -1 means the intent has no row id extra. In that case the ProfileController fallback is
        // skipped.
        int rowId = -1;
        if (m_requestIntent != null)
        {
            rowId = m_requestIntent.getIntExtra(Constants.ACCOUNT_DB_ROW_ID_INTENT_KEY, -1);
            profileData = ProfileManager.getInstance().getProfile(rowId);

        }

        // Falls back to the controller only when the manager has no profile and the row id is
        // real.
        if (profileData == null && rowId != -1) {
            profileData = ProfileController
                    .getInstance(m_context, rowId).getProfileData();
        }

        return profileData;
    }

    /**
     * Checks whether the user is authenticated.
     *
     * @param allowPinPrompt - boolean (true, allow the authentication to prompt for PIN. false,
     * do not allow authentication to prompt for PIN)
     * @return Intent if the user needs to be prompted (SharedDeviceCheckInActivity or SignInActivity),
     *         the request intent if the user is authenticated,
     *         null if there is no visible activity or no profile data.
     */
    public Intent authCheck(boolean allowPinPrompt)
    {
        Intent returnIntent = null;
        try
        {
            // A DeliveryServicesException from here ends the check with a null result.
            ProfileData profileData = authCheckInit();
            int rowId = -1;
            if (m_requestIntent != null)
            {
                rowId = m_requestIntent.getIntExtra(Constants.ACCOUNT_DB_ROW_ID_INTENT_KEY, -1);

            }
            // The context must implement IUIActivityCallback or this cast throws. With no visible
            // activity the result stays null.
            if (((IUIActivityCallback)m_context).getVisibleActivity() != null)
            {
                if (profileData != null)
                {

                    if (MAMHelper.shouldCheckForAuth(profileData))
                    {
                        // check network
                        if (!Utils.isNetworkAvailable(m_context))
                        {
                            m_logger.i("authCheck network not available");
                            // Offline there is no server check. The user is prompted, and
                            // allowPinPrompt is passed through.
                            returnIntent = getSignInActivityOrSharedDeviceLaunchIntent(
                                    rowId, allowPinPrompt, AUTH_REQUIRED_NO_NETWORK, null /* no exception */);
                        }
                        else
                        {
                            returnIntent = authenticateOnResume(m_context, profileData, rowId);
                        }

                    }
                    else
                    {
                        // if we are authenticated and offline
                        // password has expired, show the user
                        // a pin prompt
                        try
                        {
                            profileData.checkOfflinePasswordExpiry();
                            // Authenticated with a valid offline password: the caller's intent
                            // goes ahead unchanged.
                            returnIntent = m_requestIntent;
                        }
                        catch (OfflinePasswordCreationException e)
                        {
                            // An expired offline password triggers a full authentication check
                            // instead of only a PIN prompt.
                            m_logger.i("pin expired. Check if we are authenticated");
                            // if we are not authenticated
                            // we will ask the user
                            // to authenticate which overrides the normal pin/password prompt
                            returnIntent = authenticateOnResume(m_context, profileData, rowId);
                            e.printStackTrace();
                        }
                    }

                }
            }
        }
        catch (DeliveryServicesException e)
        {
            m_logger.i("AuthIntentClient.authCheck Exception: ", e);
        }

        return returnIntent;
    }

    /**
     * on Resume, trigger off an authentication
     * @param context android context
     * @param profileData Profile data
     * @param rowId row id
     * @return if authentication fails then returns intent for sign in activity to stop
     *         provided intent from executing, otherwise returns the provided intent
     */
    private Intent authenticateOnResume(Context context, ProfileData profileData, int rowId)
    {
        // Stays as the caller's intent unless one of the exceptions below replaces it.
        Intent returnIntent = m_requestIntent;
        m_logger.i("AuthenticateOnResume");
        DSClientExecutionContext onResumeAuthCtx = new DSClientExecutionContext(
                null, context);

        ProfileController controller = null;
        try
        {
            controller = ProfileController.getInstance(
                    onResumeAuthCtx.getApplicationContext(), rowId);
            ProfileHelper.checkIfAuthenticationRequired(
                    onResumeAuthCtx, controller.getProfileData());
        }
        catch (DeliveryServicesAuthenticationException ex)
        {
            // Authentication failures skip the log-off. They pass the exception on so the sign-in
            // screen gets its last login result.
            m_logger.i("Exception occured. We are not authenticated.", ex);
            returnIntent = getSignInActivityOrSharedDeviceLaunchIntent(
                    rowId, false, AUTH_REQUIRED_DS_AUTH_EXCEPTION, ex);
        }
        catch (DeliveryServicesException ex)
        {
            // The controller is null here if getInstance itself threw, and then there is nothing
            // to log off.
            m_logger.i("Exception occured. We are not authenticated", ex);
            // log off existing authentication if we really going to prompt
            // the user for new credentials
            if (controller != null)
            {
                try
                {
                    controller.doOperation(onResumeAuthCtx, ProfileControllerConstants.LOG_OFF);
                }
                catch (DeliveryServicesException e)
                {
                    // A failed log-off is only logged, and the sign-in prompt is still returned.
                    m_logger.e("Logoff before prompting user for new credentials threw exception", e);
                }
            }
            // The PIN prompt is never offered on this path.
            returnIntent = getSignInActivityOrSharedDeviceLaunchIntent(
                    rowId, false, AUTH_REQUIRED_NORMAL, null);
        }

        return returnIntent;
    }

    private Intent getSignInActivityOrSharedDeviceLaunchIntent(int rowId, boolean allowPinPrompt,
                                                               int authRequiredType,
                                                               DeliveryServicesAuthenticationException authException)
    {
        Intent returnIntent;
        // If using shared device (status other than 0), launch shared device activity instead
        if (SharedDevice.getStatus(m_context) != SharedDevice.STATUS_NOT_SHARED)
        {
            m_logger.i("XME Shared Device: Starting SharedDeviceCheckInActivity");
            returnIntent = new Intent(((IUIActivityCallback)m_context)
                    .getVisibleActivity(), SharedDeviceCheckInActivity.class);
            returnIntent.putExtra(Constants.TYPE_OF_SERVER_INTENT_KEY,
                    WorkUtils.getServerType(m_context).name());
            returnIntent.putExtra(Constants.ACCOUNT_DB_ROW_ID_INTENT_KEY, rowId);
        }
        else
        {
            m_logger.i("Starting SignInActivity");
            SignInActivityParams params;
            switch (authRequiredType)
            {
                case AUTH_REQUIRED_NORMAL:
                    params = new SignInActivityParams(
                            rowId, false, SignInActivity.SignInMode.NOT_DEFINED);
                    break;
                case AUTH_REQUIRED_NO_NETWORK:
                    // For the offline case only, the second argument is the inverse of
                    // allowPinPrompt.
                    params = new SignInActivityParams(
                            rowId, !allowPinPrompt, SignInActivity.SignInMode.NOT_DEFINED);
                    break;
                case AUTH_REQUIRED_DS_AUTH_EXCEPTION:
                    // authException is non-null only on this path. Passing this type with a null
                    // exception throws a NullPointerException.
                    params = new SignInActivityParams(
                            rowId, false, SignInActivity.SignInMode.NOT_DEFINED,
                            authException.getLastLoginResult());
                    break;
                default:
                    params = new SignInActivityParams(
                            rowId, false, SignInActivity.SignInMode.NOT_DEFINED);
                    break;
            }
            returnIntent = SignInActivity.getLaunchIntent(((IUIActivityCallback) m_context).getVisibleActivity(), params);
        }
        return returnIntent;
    }
}
