/*
 * Drives a support screen that reports whether the signed-in account is healthy and offers call,
 * chat and log-sending actions. After the view is inflated, onActivityCreated looks up the widgets
 * and wires the three buttons, and every onResume starts a background load through reloadScreenUI.
 * That load fills a WorxHealthState from the current profile and from device management settings
 * according to the server type, and copies support contact values into fragment fields.
 * onPostExecute then redraws the health indicators and shows or hides the call and chat buttons.
 * The support fields are written on the background thread and read later by onPostExecute and the
 * click handlers, so buttons always use the values from the most recent completed load.
 */
package com.pelvaro.work.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.pelvaro.work.FragmentPagesUICallback;
import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.ServerType;
import com.pelvaro.work.activities.PageSwitchingActivityCallback;
import com.pelvaro.work.asynctask.BaseAsyncTask;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.SiteServices;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.log.activities.SendLogsActivity;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.profile.ProfileManager;
import com.pelvaro.work.support.asynctasks.SupportActionsAsyncTask;
import com.pelvaro.work.support.asynctasks.params.SupportActionAsyncTaskParams;
import com.pelvaro.work.views.CustomTextView;
import com.tellelin.R;
import com.tellelin.android.util.Utils;

/**
 * SupportFragment
 * 
 * This fragment implements the support screen.
 * 
 */
public class SupportFragment extends FragmentPagesUICallback
{
    // Private classes.

    /**
     * WorxHealthState
     * 
     * This class captures the current health state of this Worx account.
     **/
    private class WorxHealthState
    {
        /**
         * All four flags start false, and only doInBackground sets them; isHealthy needs every one
         * of them true.
         */
        public boolean m_isLoggedOn;
        public boolean m_isEnrolled;
        public boolean m_isMDMConnected;
        public boolean m_isGeofenceOK;

        /**
         * A fresh state reads as unhealthy until a load proves otherwise, so a load that never
         * reaches the switch (for example with a null context) reports the account as unhealthy.
         */
        public WorxHealthState()
        {
            m_isLoggedOn = false;
            m_isEnrolled = false;
            m_isMDMConnected = false;
            m_isGeofenceOK = false;
        }

        /**
         * isHealthy
         * 
         * This method tells whether this Worx account is healthy or not.
         * 
         * @return (boolean) - True if this Worx account is healthy, false otherwise.
         **/
        public boolean isHealthy()
        {
            // For example, with a server type that falls to the default branch, the other three
            // flags are forced true, so the result depends on m_isLoggedOn alone.
            return m_isLoggedOn && m_isEnrolled && m_isMDMConnected && m_isGeofenceOK;
        }
    }

    // Private members.
    // the current state of the Worx account
    private WorxHealthState m_currentHealthState = null;
    // The image to display if the Worx account is healthy
    private ImageView m_checkImageView;
    // The image to display if the Worx account is unhealthy
    private ImageView m_bellImageView;
    // The support phone number for this Worx account
    private String m_supportPhone;
    // The support email address for this Worx account
    private String m_supportEmail;
    // The support GoToAssist chat token
    private String m_supportGTAChatToken;
    // The support GoToAssist ticketing email address
    private String m_supportGTATicketingEmail;
    // The support ticketing GoToAssist User email address
    private String m_supportGTAUserEmail;
    // The db helper
    private AndroidDatabaseHelper m_dbHelper;

    // UI components
    private CustomTextView m_connectedToServerText;
    /**
     * The text of this label is swapped to a "not enrolled" string when the account is unhealthy
     * and restored from m_enrolledDefaultText when it becomes healthy again.
     */
    private CustomTextView m_enrolledText;
    // The enrolled label text as supplied by the layout
    private CharSequence m_enrolledDefaultText;
    /**
     * Shown only when the device management connection or geofence check fails; the healthy path
     * hides both.
     */
    private CustomTextView m_mdmConnected;
    private CustomTextView m_mdmGeoFence;
    private ImageButton m_supportCallButton ;
    private ImageButton m_supportChatButton ;
    private ImageButton m_supportEmailButton ;

    // Logger.
    private static final Logger m_logger = Logger.getLogger(SupportFragment.class);

    // Framework methods

    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.support, container, false);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The helper is kept for the background load, which passes it to ProfileManager to read
        // the profile.
        m_dbHelper = AndroidDatabaseHelper.getHelper(this.getActivity().getApplicationContext());
        
        // Apply title string for this screen
        CustomTextView screenTitle = (CustomTextView)getView().findViewById(R.id.navigationStripTitle);
        screenTitle.setText(R.string.supportScreenTitle);

        // Get health description components
        m_bellImageView = (ImageView)getView().findViewById(R.id.bell);
        m_checkImageView = (ImageView)getView().findViewById(R.id.check);
    	m_connectedToServerText = (CustomTextView)getView().findViewById(R.id.connectedToMeWork);
    	m_enrolledText = (CustomTextView)getView().findViewById(R.id.enrolled);
    	// Captured before any reload changes the label, so the healthy path can put back the
    	// layout's own wording after it was replaced by the unhealthy text.
    	m_enrolledDefaultText = m_enrolledText.getText();
    	m_mdmConnected = (CustomTextView)getView().findViewById(R.id.mdmConnected);
    	m_mdmGeoFence = (CustomTextView)getView().findViewById(R.id.mdmGeoFence);

        // This call back is used by the GoToAssist chat button
        SupportActionsAsyncTask.ISupportActionsAsyncTaskCallback completionCallback = new SupportActionsAsyncTask.ISupportActionsAsyncTaskCallback()
        {
			@Override
			public void onSuccess(Intent serviceIntent) {
				// The task may finish after the fragment is detached, so the intent is started
				// only while an activity is still attached.
				Activity activity = getActivity();
				if (activity != null) {
					activity.startActivity(serviceIntent);
				}
			}

			@Override
			public void onFailure() {
			}
        	
        };
        
        // On devices that cannot place calls, show the support phone number instead
        SupportActionsAsyncTask.ISupportActionsAsyncTaskCallback supportCallcompletionCallback = new SupportActionsAsyncTask.ISupportActionsAsyncTaskCallback()
        {
            @Override
            public void onSuccess(Intent serviceIntent)
            {
                // Re-checked here because this runs after the background task completes, when the
                // fragment may no longer be attached.
                if (getActivity() != null)
                {
                    try
                    {
                        getActivity().startActivity(serviceIntent);
                    } catch (ActivityNotFoundException e)
                    {
                        // Reached when no installed app handles the dial intent; the number is
                        // shown in an alert so the user can still reach support.
                        Utils.showAlertbox(getActivity(), "", m_supportPhone);
                    }
                }
            }

            @Override
            public void onFailure()
            {

            }

        };


        m_supportCallButton = (ImageButton)getView().findViewById(R.id.supportCall);
        m_supportCallButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Server type and profile id come from the hosting activity at click time, so they
                // match the page currently shown.
                PageSwitchingActivityCallback pageSwitchingCallback = getActivityCallback();
                SupportActionAsyncTaskParams supportActionAsyncTaskParams = new SupportActionAsyncTaskParams();
                // Uses the phone number from the last completed load; the button is hidden by
                // onPostExecute when that number is empty.
                supportActionAsyncTaskParams.m_phoneNumber = m_supportPhone;
                // Action type 1: call support
                SupportActionsAsyncTask callSupportActionAsyncTask = new SupportActionsAsyncTask(SupportFragment.this,
                        getActivity().getApplicationContext(), 1, supportCallcompletionCallback,
                        pageSwitchingCallback.getServerType(), pageSwitchingCallback.getProfileId());
                callSupportActionAsyncTask.execute(supportActionAsyncTaskParams);
            }
        });

        m_supportChatButton = (ImageButton)getView().findViewById(R.id.supportChat);
        m_supportChatButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                PageSwitchingActivityCallback pageSwitchingCallback = getActivityCallback();

                SupportActionAsyncTaskParams supportActionAsyncTaskParams = new SupportActionAsyncTaskParams();
                // These three values are all the chat task receives; an empty chat token means the
                // button was hidden by the last load.
                supportActionAsyncTaskParams.m_GTAChatToken = m_supportGTAChatToken;
                supportActionAsyncTaskParams.m_GTAChatTicketingEmail = m_supportGTATicketingEmail;
                supportActionAsyncTaskParams.m_GTAChatUserEmail = m_supportGTAUserEmail;
                // Action type 2: open support chat
                SupportActionsAsyncTask openSupportChatActionsAsyncTask = new SupportActionsAsyncTask(
                        SupportFragment.this, getActivity().getApplicationContext(),
                        2, completionCallback,
                        pageSwitchingCallback.getServerType(), pageSwitchingCallback.getProfileId());
                openSupportChatActionsAsyncTask.execute(supportActionAsyncTaskParams);
            }
        });

        m_supportEmailButton = (ImageButton)getView().findViewById(R.id.supportMail);
        m_supportEmailButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                PageSwitchingActivityCallback pageSwitchingCallback = getActivityCallback();
                // Despite the button's id, this opens the log-sending screen for the current
                // profile and server type rather than composing a plain email.
                Intent intent = SendLogsActivity.getSendLogsIntent(getActivity(), pageSwitchingCallback.getProfileId(), pageSwitchingCallback.getServerType());
                getActivity().startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {
    	super.onResume();
    	// Reloading on every resume keeps the health indicators and support contacts current after
    	// the user returns from another screen.
    	reloadScreenUI();
    }

    /**
     * reloadScreenUI
     * 
     * Reload the UI for this screen.
     **/
    public synchronized void reloadScreenUI()
    {
        // Without an attached activity there is no application context to give the task, so the
        // reload is skipped.
        if (getActivity() != null) {
            SupportScreenLoadAsyncTask supportScreenLoadTask = new SupportScreenLoadAsyncTask(this, getActivity().getApplicationContext());
            supportScreenLoadTask.execute();
        }
    }

    /**
     * SupportScreenLoadAsyncTask
     * 
     * This class implements the asynchronous task to load the support information.
     **/
    private class SupportScreenLoadAsyncTask extends BaseAsyncTask<Void, Void, AsyncTaskStatus>
    {
        // The application context
        private Context m_appContext = null;
        // Indicates whether the health state changed
        private boolean m_healthStateChanged = false;
        // The latest Worx health state loaded in this task
        WorxHealthState m_newHealthState = new WorxHealthState();

        /**
         * SupportScreenLoadAsyncTask
         * 
         * Constructor
         * 
         * @param callback (IUIActivityCallback) - the callback.
         * @param appContext (Context) - the application context.
         **/
        public SupportScreenLoadAsyncTask(IUIActivityCallback callback, Context appContext)
        {
            // The fragment itself is the UI callback handed to BaseAsyncTask, which supplies the
            // execution context used for cancellation checks.
            super(callback, appContext);
            m_appContext = appContext;
        }

        @Override
        protected void onPreExecute()
        {
            m_logger.d("SupportScreenLoadAsyncTask : onPreExecute");
        }

        @Override
        protected AsyncTaskStatus doInBackground(Void... params)
        {
            // Stays StatusSuccess unless one of the catch blocks replaces it with an error code.
            AsyncTaskStatus status = AsyncTaskStatus.StatusSuccess;
            DSClientExecutionContext executionContext = getExecutionContext();
            try
            {
                if (m_appContext != null) {

                    ServerType serverType = WorkUtils.getServerType(m_appContext);
                    // A profile id of -1 skips the profile step, leaving the support fields with
                    // whatever earlier loads set.
                    int profileId = SupportFragment.this.getActivityCallback().getProfileId();

                    //First update profile specific data
                    if(profileId != -1)
                    {
                        ProfileData profileData = ProfileManager.getProfile(m_dbHelper, profileId);
                        // Retrieve login information for this user.
                        if (profileData != null) {

                            // Cancel this task if requested.
                            executionContext.throwIfCancelled();
                            // The cancellation checks before and after this read let a cancelled
                            // task stop before it changes shared fields.
                            m_newHealthState.m_isLoggedOn = profileData.isLoggedIn();
                            //Support Screen Data Loaded
                            executionContext.throwIfCancelled();
                            // When the profile has no account services, the support fields keep
                            // their earlier values and only the login flag comes from the profile.
                            SiteServices siteServices = profileData.getAccountServices();
                            if(siteServices!=null)
                            {
	                            m_supportPhone = siteServices.m_supportPhone;
	                            m_supportGTAChatToken = siteServices.m_GTAChatToken;
	                            m_supportGTATicketingEmail = siteServices.m_GTATicketServiceEmailAddress;
	                            m_supportEmail = siteServices.m_supportEmail;
	                            // The user email is only refreshed together with the site services
	                            // values, not when site services are missing.
	                            m_supportGTAUserEmail = profileData.getUserEmail();
                            }
            
                        }
                    }
                    
                    //Then load Device Management Server  specific data
                    switch (serverType)
                    {
                        case MDM_TYPE:
                        {
                        	// In device-management-only mode the login flag is forced true, so
                        	// health rests on the three device management checks, and the support
                        	// values are overwritten regardless of what the profile supplied.
                        	m_newHealthState.m_isLoggedOn = true;
                            m_newHealthState.m_isEnrolled = WorkUtils.isMDMEnrolled(m_appContext);
                            m_newHealthState.m_isMDMConnected = WorkUtils.isMDMConnectionOK(m_appContext);
                            m_newHealthState.m_isGeofenceOK = !WorkUtils.isGeofenceBreached(m_appContext);
                            m_supportPhone = WorkUtils.getSupportPhone(m_appContext);
                            m_supportGTAChatToken = WorkUtils.getGTAURL(m_appContext);
                            m_supportGTATicketingEmail = WorkUtils.getGTAEmail(m_appContext);
                            m_supportEmail = WorkUtils.getSupportEmail(m_appContext);
                            break;
                        }
                        case MAM_MDM_TYPE:
                        {
                            // Unlike MDM_TYPE, the login flag here keeps the value read from the
                            // profile, so a signed-off profile makes the account unhealthy.
                            m_newHealthState.m_isEnrolled = WorkUtils.isMDMEnrolled(this.m_appContext);
                            m_newHealthState.m_isMDMConnected = WorkUtils.isMDMConnectionOK(this.m_appContext);
                            m_newHealthState.m_isGeofenceOK = !WorkUtils.isGeofenceBreached(this.m_appContext);
                            // Fall back to the device management values for anything the profile did not supply.
                            if(TextUtils.isEmpty(m_supportPhone))
                            {
                            	m_supportPhone = WorkUtils.getSupportPhone(m_appContext);
                            }
                            if(TextUtils.isEmpty(m_supportGTAChatToken))
                            {
                            	m_supportGTAChatToken = WorkUtils.getGTAURL(m_appContext);
                            }
                            if(TextUtils.isEmpty(m_supportGTATicketingEmail))
                            {
                            	m_supportGTATicketingEmail = WorkUtils.getGTAEmail(m_appContext);
                            }
                            if(TextUtils.isEmpty(m_supportEmail))
                            {
                            	m_supportEmail = WorkUtils.getSupportEmail(m_appContext);
                            }
                            break;
                        }
                        
	                    default:
                        {
                            // The three device management checks are treated as passing for any
                            // other server type.
                            m_newHealthState.m_isEnrolled = true;
                            m_newHealthState.m_isMDMConnected = true;
                            m_newHealthState.m_isGeofenceOK = true;
                            break;
                        }
                    }
                } else {
                    // In this case the new state stays all false, so the comparison below sees an
                    // unhealthy state.
                    m_logger.d("SupportScreenLoadAsyncTask : Context is null");
                }

                // The first load after the fragment instance is created always counts as changed
                // because no state exists yet. Later loads count as changed only when the overall
                // verdict flips, for example healthy to unhealthy; a change among individual flags
                // while the verdict stays unhealthy leaves this false.
                m_healthStateChanged = m_currentHealthState == null ||
                        m_currentHealthState.isHealthy() != m_newHealthState.isHealthy();
                // Replaced only when the try block gets this far; an exception earlier leaves both
                // the stored state and m_healthStateChanged untouched, so onPostExecute skips the
                // health redraw.
                m_currentHealthState = m_newHealthState;
            } catch (DeliveryServicesException dsException)
            {
                // Exceptions of the delivery services type, including cancellation raised by
                // throwIfCancelled if it uses that type, report their own error code.
                status = dsException.getErrorCode();
            } catch (Exception exception)
            {
                // Any other exception is wrapped so its error code can be returned in the same
                // way.
                DeliveryServicesException dsException = new DeliveryServicesException(exception);
                status = dsException.getErrorCode();
            }
            return status;
        }

        @Override
        protected void onPostExecute(AsyncTaskStatus status)
        {
            // The server type is read again on the UI thread, so the branch below follows the
            // current setting, which is the same source doInBackground used.
            ServerType serverType = WorkUtils.getServerType(m_appContext);
            // Before updating UI check if the activity is running

            Activity currentActivity = SupportFragment.this.getActivity();
            // The task can outlive the screen; touching views of a finishing or detached activity
            // is avoided by this guard.
            if (currentActivity != null && !currentActivity.isFinishing()) {

                // The returned status is not consulted; button visibility below is refreshed on
                // every run, even after an error.
                if(m_healthStateChanged) {

                    // All four labels are hidden first and their texts reset to the positive
                    // wording, because a previous unhealthy pass may have shown them with failure
                    // strings.
                    if(m_newHealthState.isHealthy()) {
                        // The account is healthy
                        m_bellImageView.setVisibility(View.GONE);
                        m_checkImageView.setVisibility(View.VISIBLE);
                        m_connectedToServerText.setText(R.string.connectedToMeWork);
                        m_enrolledText.setText(m_enrolledDefaultText);
                        m_connectedToServerText.setVisibility(View.GONE);
                        m_enrolledText.setVisibility(View.GONE);
                        m_mdmConnected.setVisibility(View.GONE);
                        m_mdmGeoFence.setVisibility(View.GONE);
                        
                        // Which positive labels appear depends only on the server type, for
                        // example MAM_MDM_TYPE shows both the connected and the enrolled lines.
                        switch (serverType) {
                        
                        case MDM_TYPE: {
                            // Version is MDM only
                            m_enrolledText.setVisibility(View.VISIBLE);
                        	break;
                        }
                        
                        case MAM_MDM_TYPE: {
                            // Version is MAM with MDM
                            m_connectedToServerText.setVisibility(View.VISIBLE);
                            m_enrolledText.setVisibility(View.VISIBLE);
                        	break;
                        }
                        
                        default: {
                            // Version is MAM only
                            m_connectedToServerText.setVisibility(View.VISIBLE);
                        	break;
                        }
                        }                     
                    }
                    else
                    {
                        // The account is not healthy
                        m_checkImageView.setVisibility(View.GONE);
                        // Only labels for failing checks are shown and rewritten here; labels for
                        // passing checks keep whatever visibility and text they already had.
                        m_bellImageView.setVisibility(View.VISIBLE);
                        
                        // Each failing flag shows its own line, so several can appear at once, for
                        // example not enrolled and geofence breached.
                        if(!m_newHealthState.m_isLoggedOn) {
                            m_connectedToServerText.setVisibility(View.VISIBLE);
                            m_connectedToServerText.setText(R.string.signedOffFromMeWork);
                        }
                        
                        if(!m_newHealthState.m_isEnrolled) {
                            m_enrolledText.setVisibility(View.VISIBLE);
                            m_enrolledText.setText(R.string.notenrolled);
                        }
                        
                        if(!m_newHealthState.m_isMDMConnected) {
                            m_mdmConnected.setVisibility(View.VISIBLE);
                            m_mdmConnected.setText(R.string.mdmNotConnected);
                        }
                        
                        if(!m_newHealthState.m_isGeofenceOK) {
                            m_mdmGeoFence.setVisibility(View.VISIBLE);
                            m_mdmGeoFence.setText(R.string.mdmGeofenceBreached);
                        }
                    }
                }

                // An empty or null phone number hides the call button; the email button has no
                // such check and stays visible.
                m_supportCallButton.setVisibility(TextUtils.isEmpty(m_supportPhone) ? View.GONE : View.VISIBLE);
                // The chat button follows the chat token the same way, so it disappears when
                // neither the profile nor the device management settings supplied a token.
                m_supportChatButton.setVisibility(TextUtils.isEmpty(m_supportGTAChatToken) ? View.GONE : View.VISIBLE);
            }
        }
    }
}
