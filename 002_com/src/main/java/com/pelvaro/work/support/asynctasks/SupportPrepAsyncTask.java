/*
 * Gathers support contact details for one profile and then hands them to the action chosen by
 * actionType. doInBackground fills the m_support* fields from the stored profile's account
 * services, then from device settings depending on serverType. onPostExecute reads those same
 * fields afterwards and either launches a SupportActionsAsyncTask with one of the two completion
 * callbacks or reports the details through the caller. The fields are the only channel between the
 * two phases, so doInBackground must write them before onPostExecute reads them.
 */
package com.pelvaro.work.support.asynctasks;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.ServerType;
import com.pelvaro.work.activities.PreferenceHolderActivity;
import com.pelvaro.work.asynctask.BaseAsyncTask;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.SiteServices;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.profile.ProfileManager;
import com.pelvaro.work.support.asynctasks.params.SupportActionAsyncTaskParams;
import com.tellelin.android.util.Utils;

/*
 * AsyncTask that collects the support details (phone, email, GTA chat token and ticketing email) from the
 * profile's account services and from the device settings, then starts the requested support action - call
 * support, GTA chat support - or reports the collected details back to the caller.
 */
public class SupportPrepAsyncTask extends BaseAsyncTask<Void, Void, AsyncTaskStatus> {
	private static final Logger m_logger = Logger.getLogger(SupportPrepAsyncTask.class);
	// Action type parameters
	private int actionType;
	private AndroidDatabaseHelper m_dbHelper;
	// Context needed for all the asynctask which access DB
	private Context m_appContext = null;

	/**
	 * Same object passed to the base class; it must also implement
	 * PreferenceHolderActivity.AsyncTaskResult when actionType is -1, because onPostExecute casts
	 * it.
	 */
	private IUIActivityCallback aCallback;
	/**
	 * -1 skips the profile lookup, which leaves the details to the device settings alone.
	 */
	private int profileId = -1;
	private ServerType serverType = ServerType.INAVLID;

	/**
	 * Used for the chat action: starts the returned intent on whatever activity is visible when
	 * the action completes. Nothing is launched if none is visible, and failures are ignored.
	 */
	final SupportActionsAsyncTask.ISupportActionsAsyncTaskCallback completionCallback =
			new SupportActionsAsyncTask.ISupportActionsAsyncTaskCallback() {
		@Override
		public void onSuccess(Intent intent) {
			Activity vactivity = aCallback.getVisibleActivity(); 
			if (vactivity != null) {
				vactivity.startActivity(intent);
			}
		}

		@Override
		public void onFailure() {
		}
	};

	/**
	 * Used for the call action; the phone number shown in the fallback alert is read from the
	 * field when the callback fires, so it reflects what doInBackground collected.
	 */
	final SupportActionsAsyncTask.ISupportActionsAsyncTaskCallback supportCallCompletionCallback =
			new SupportActionsAsyncTask.ISupportActionsAsyncTaskCallback() {
		@Override
		public void onSuccess(Intent intent) {
			Activity vactivity = aCallback.getVisibleActivity();
			if (vactivity != null) {

				//When no dialer can handle the call intent, show the support phone number in an alert box instead.
				try{
					vactivity.startActivity(intent);
				} catch(ActivityNotFoundException ex)
				{
					Utils.showAlertbox(m_appContext, "",m_supportPhone);
				}
			}
		}

		@Override
		public void onFailure() {
			//No need to Implement
		}
	};
	private String m_supportPhone;
	private String m_supportEmail;
	private String m_supportGTAChatToken;
	private String m_supportGTATicketingEmail;
	private String m_supportGTAUserEmail;

	/**
	 * Only stores its arguments and obtains the shared database helper; no lookup happens until
	 * the task runs.
	 */
	public SupportPrepAsyncTask(IUIActivityCallback UIActivityCallback, Context currentAppContext,int currentProfileId, ServerType serverType, int actionType) {
		super(UIActivityCallback, currentAppContext);
		this.m_appContext = currentAppContext;
		this.profileId = currentProfileId;
		this.serverType = serverType;
		this.actionType = actionType;
		this.aCallback = UIActivityCallback;
		m_dbHelper = AndroidDatabaseHelper.getHelper(currentAppContext);
	}

	@Override
	protected void onPreExecute() {
		m_logger.d("SupportPrepAsyncTask : onPreExecute");
	}

	@Override
	protected AsyncTaskStatus doInBackground(Void... params) {
		// Stays successful when the context is null or the profile is missing; only an exception
		// changes it.
		AsyncTaskStatus result = AsyncTaskStatus.StatusSuccess;
		DSClientExecutionContext executionContext = getExecutionContext();
		try {
			if (m_appContext != null) {
				if(profileId != -1 ){
					ProfileData profile = ProfileManager.getProfile(m_dbHelper, profileId);
					if(profile != null){
						// Checked once the profile is loaded, so a cancelled task stops before
						// copying any account service values.
						executionContext.throwIfCancelled();
						SiteServices siteServices = profile.getAccountServices();
						if(siteServices != null){
							m_supportPhone = siteServices.m_supportPhone;
							m_supportGTAChatToken = siteServices.m_GTAChatToken;
							m_supportGTATicketingEmail = siteServices.m_GTATicketServiceEmailAddress;
							m_supportEmail = siteServices.m_supportEmail;

							// The user email comes only from the profile; the server-type merge
							// below never overrides it.
							m_supportGTAUserEmail = profile.getUserEmail();
						}
					}
				}
				//MDM always takes the values from the device settings; MAM_MDM only fills in the values
				//that the profile's account services left empty.
				switch (serverType) {
				case MDM_TYPE:
					m_supportPhone = WorkUtils.getSupportPhone(m_appContext);
					m_supportGTAChatToken = WorkUtils.getGTAURL(m_appContext);
					m_supportGTATicketingEmail = WorkUtils.getGTAEmail(m_appContext);
					m_supportEmail = WorkUtils.getSupportEmail(m_appContext);
					break;
				case MAM_MDM_TYPE:
					if(TextUtils.isEmpty(m_supportPhone))
						m_supportPhone = WorkUtils.getSupportPhone(m_appContext);
					if(TextUtils.isEmpty(m_supportGTAChatToken))
						m_supportGTAChatToken = WorkUtils.getGTAURL(m_appContext);
					if(TextUtils.isEmpty(m_supportGTATicketingEmail))
						m_supportGTATicketingEmail = WorkUtils.getGTAEmail(m_appContext);
					if(TextUtils.isEmpty(m_supportEmail))
						m_supportEmail = WorkUtils.getSupportEmail(m_appContext);
					break;
				// Any other server type keeps the profile values as they are, possibly null.
				default:
					break;
				}
			} else {
				m_logger.d("SupportPrepAsyncTask : Context is null");
			}
		} catch (DeliveryServicesException ex) {
			result = ex.getErrorCode();
		} catch (Exception ex) {
			DeliveryServicesException wex = new DeliveryServicesException(ex);
			result = wex.getErrorCode();
		}
		return result;
	}
	@Override
	protected void onPostExecute(AsyncTaskStatus result) {
		m_logger.d("SupportPrepAsyncTask onPostExecute: "+actionType + ":"+ serverType );		
		// A new params object each run; only the fields the chosen action needs are set, and the
		// rest stay null.
		SupportActionAsyncTaskParams supportParams = new SupportActionAsyncTaskParams();
		// actionType 1 starts a support call, 2 starts GTA chat support and -1 reports back; any
		// other value does nothing after collection. A call gets only the phone number, with the
		// callback that falls back to an alert when no app can place the call.
		if (actionType == 1) {
			supportParams.m_phoneNumber = m_supportPhone;
			SupportActionsAsyncTask SupportActionsAsyncTask = new SupportActionsAsyncTask(aCallback, m_appContext, 1, supportCallCompletionCallback, serverType, profileId);
			SupportActionsAsyncTask.execute(supportParams);
		} else if (actionType == 2) {
			// Chat support needs the token, the ticketing email and the profile's user email.
			supportParams.m_GTAChatToken = m_supportGTAChatToken;
			supportParams.m_GTAChatTicketingEmail = m_supportGTATicketingEmail;
			supportParams.m_GTAChatUserEmail = m_supportGTAUserEmail;
			SupportActionsAsyncTask SupportActionsAsyncTask = new SupportActionsAsyncTask(aCallback, m_appContext, 2, completionCallback, serverType, profileId);
			SupportActionsAsyncTask.execute(supportParams);
		} else if(actionType == -1) {
			// Chat counts as enabled whenever a token was found; an empty token from both the
			// profile and the device settings gives false.
			boolean isGTAEnabled = (TextUtils.isEmpty(m_supportGTAChatToken)? false:true);			
			((PreferenceHolderActivity.AsyncTaskResult)aCallback).onCompletion(m_supportPhone, m_supportEmail, isGTAEnabled);
		}
	}
}
