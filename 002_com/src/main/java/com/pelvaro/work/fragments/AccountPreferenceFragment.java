/*
 * Shows the store name and server address of one account profile and offers a button that either
 * deletes the account or starts re-enrollment, depending on server type and mode.
 * onActivityCreated reads the server type and profile row id from the fragment arguments, wires
 * the views and sets the button's visibility. onResume then runs a menu overlay task, whose
 * callback applies the same visibility rules again, and a load task that fills the two text
 * fields. Confirming the dialog runs DeleteAccountAsyncTask, which removes the profile and
 * restarts at LauncherActivity. The fragment's fields are shared between the UI thread and the
 * tasks' background work.
 */
package com.pelvaro.work.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelvaro.work.ActionBarFragmentUICallback;
import com.pelvaro.work.EMM.EMMUtil;
import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.PreferenceFragmentUICallback;
import com.pelvaro.work.ServerType;
import com.pelvaro.work.ServerVersion;
import com.pelvaro.work.activities.PreferenceHolderActivity;
import com.pelvaro.work.analytics.AnalyticsHelper;
import com.pelvaro.work.asynctask.BaseAsyncTask;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventHandler;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.activities.LauncherActivity;
import com.pelvaro.work.customviews.CustomDialog;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.DeliveryServicesResult;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileController;
import com.pelvaro.work.profile.ProfileControllerConstants;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.profile.ProfileManager;
import com.pelvaro.work.security.GenericSecretVault;
import com.pelvaro.work.shareddevice.SharedDevice;
import com.pelvaro.work.views.CustomTextView;
import com.pelvaro.work.webui.OfflineWebCache;
import com.tellelin.R;
import com.tellelin.android.util.Utils;
import com.tellelin.autodiscovery.DiscoveryManager;
import com.tellelin.enroll.EnrollClient;

public class AccountPreferenceFragment extends PreferenceFragmentUICallback implements View.OnClickListener {

	private CustomTextView m_storeNameField;
	private CustomTextView m_UrlField;
	private Button m_deleteButton;
	/**
	 * -1 means no profile; AccountLoadAsyncTask reports "profile not found" for it, as it does for
	 * a missing database row.
	 */
	private int mProfileId = -1;
	private static final int ACTION_DELETE_ACCOUNT = 1;
	/**
	 * Written on the load task's background thread and read in its onPostExecute; while empty, the
	 * matching text field keeps its layout text.
	 */
	private String m_storeName = "";
	private String m_url = "";
	private PreferenceHolderActivity m_hostActivity;
	private AsyncTaskEventHandler m_asyncTaskEventHandler;
	private ServerType mServerType;
	private AndroidDatabaseHelper m_dbHelper;

	private static final Logger m_logger = Logger.getLogger(AccountPreferenceFragment.class);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.account_preferences, container, false);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a PreferenceHolderActivity or this cast throws; it later supplies the
		// context, the profile id for deletion and the finish() call.
		m_hostActivity = (PreferenceHolderActivity) activity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
		// This same handler is handed to DeleteAccountAsyncTask, which shows progress through it
		// and dismisses it when done.
		m_asyncTaskEventHandler = new AsyncTaskEventHandler(getVisibleActivity());
		m_dbHelper = AndroidDatabaseHelper.getHelper(getVisibleActivity().getApplicationContext());
		// The arguments must carry both keys; a missing server type leaves mServerType null, and
		// the switch below then throws NullPointerException.
		mServerType = (ServerType)getArguments().getSerializable("typeOfServerIntentKey");
		mProfileId = getArguments().getInt("accountDBRowIdIntentKey", -1);
		m_storeNameField = (CustomTextView)getView().findViewById(R.id.storeName);
		m_UrlField = (CustomTextView)getView().findViewById(R.id.storeUrl);
		m_deleteButton = (Button)getView().findViewById(R.id.deleteAccount);
		m_deleteButton.setOnClickListener(this);

		int status = SharedDevice.getStatus(m_hostActivity.getApplicationContext());

		// MAM always shows the button, the MDM types defer to the shared rules, and any other
		// value is only logged, leaving the layout's visibility.
		switch(mServerType) {
		case MAM_TYPE:
			m_deleteButton.setVisibility(View.VISIBLE);
			break;
		case MAM_MDM_TYPE:
		case MDM_TYPE:
			setDeleteAccountButtonVisibility(status);
			break;
		default:
			m_logger.e("Invalid server type");
		}
		
	}

	@Override
	public void onClick(View v) {
		// The message depends on server type alone, while the confirm handler also treats a "MAM"
		// server mode as the delete path.
		String dialogMessage;
		if(mServerType == ServerType.MAM_TYPE) {
			dialogMessage = m_hostActivity.getApplicationContext().getString(R.string.deleteAccountConfirmation);
		} else {
			dialogMessage = m_hostActivity.getApplicationContext().getString(R.string.reEnrollConfirmation);
		}
		String title = m_hostActivity.getApplicationContext().getString(R.string.reEnrollDialogTitle);
		Utils.displayAlert(m_hostActivity, title, dialogMessage,R.string.str_yes_delete,-1,R.string.cancel,customDialogListener,false);
	}

	/**
	 * Only the positive button acts; negative and cancel do nothing.
	 */
	private CustomDialog.CustomDialogListener customDialogListener = new CustomDialog.CustomDialogListener() {

         @Override
         public void onClick(DialogInterface dialog, int which) {

             if(which == DialogInterface.BUTTON_POSITIVE){

                // The de-register flag is set before either path runs.
                if (ServerVersion.isTheseus(getActivity())) {

                     WorkUtils.setShouldDeRegister(getActivity(), true);
                 }

                // An MDM-typed account whose server mode is "MAM" still takes the delete path
                // here, not re-enrollment.
                if (mServerType == ServerType.MAM_TYPE ||
                        "MAM".equals(WorkUtils.getServerMode(m_hostActivity))) {
                    // Clear the Offline Cache right away
                    if (WorkUtils.isX1StoreFrontServer(mProfileId)) {
                        // The offline cache is cleared on the UI thread before the background
                        // delete starts.
                        OfflineWebCache.deleteAllFiles(mProfileId);
                    }
                    AnalyticsHelper.sendCustomEvent("Enrollment", "DeleteAccount");
					// The task acts only when its argument equals ACTION_DELETE_ACCOUNT.
					new DeleteAccountAsyncTask(AccountPreferenceFragment.this, m_hostActivity.getApplicationContext(), m_asyncTaskEventHandler).execute(ACTION_DELETE_ACCOUNT);
				} else {
					AnalyticsHelper.sendCustomEvent("Enrollment", "Re-enroll");
					EnrollClient.reEnroll(m_hostActivity);
				}
			}
		 }
		 @Override
		 public void onDialogCanceled() {
		 }
		
	 };
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume; its callback applies the visibility rules again, so a state change
		// since creation, such as an enroller check-in, is reflected.
		new ActionBarFragmentUICallback.MenuOverlayAsyncTask(this, m_hostActivity.getApplicationContext(), null, mProfileId, mServerType, mMenuAsyncTaskCallback).execute(0);
		// The profile is reread on every resume, so edits made elsewhere appear when the user
		// returns.
		new AccountLoadAsyncTask(this, m_hostActivity.getApplicationContext()).execute(new Integer(mProfileId));
	}

	private ActionBarFragmentUICallback.MenuOverlayAsyncTask.MenuAsyncTaskResponse mMenuAsyncTaskCallback = new ActionBarFragmentUICallback.MenuOverlayAsyncTask.MenuAsyncTaskResponse()
	{
		@Override
		public void onAsyncTaskResponse(DeliveryServicesResult result, int idOfItemClicked, boolean isNewBrowserRequired, boolean isSecureWebRequired, String url, Intent intent) {
			// Applies the same rules as onActivityCreated, but an unknown server type is silently
			// ignored.
			int status = SharedDevice.getStatus(m_hostActivity.getApplicationContext());
			if (mServerType == ServerType.MAM_TYPE) {
				m_deleteButton.setVisibility(View.VISIBLE);
			} else if (mServerType == ServerType.MDM_TYPE || mServerType == ServerType.MAM_MDM_TYPE) {
				setDeleteAccountButtonVisibility(status);
			}
		}
	};

	/**
	 * Common method for handling the delete account button visibility.
	 * The delete account button is visible when
	 * 1) the device is unmanaged and re-enrollment may be shown, or
	 * 2) the enroller has checked in on an MAM+MDM server.
	 */
	private void setDeleteAccountButtonVisibility(int status) {
		Context context = m_hostActivity.getApplicationContext();
		// The device-owner check below runs afterwards and overrides this: for example, MAM_MDM
		// with a checked-in enroller on a device-owner device is first set VISIBLE, then GONE.
		if ( (status == SharedDevice.STATUS_NOT_SHARED && DiscoveryManager.getShowReEnroll(context)) || (SharedDevice.isEnrollerCheckedIn() && mServerType == ServerType.MAM_MDM_TYPE)) {
			m_deleteButton.setVisibility(View.VISIBLE);
		} else {
			m_deleteButton.setVisibility(View.GONE);
		}
		// Hide the delete account button for Device Owner, or for COPE on the profile owner side
        if (EMMUtil.isDeviceOwner(getActivity()) ||
        		(EMMUtil.isManagedProfileSupported(m_hostActivity) &&
        		EMMUtil.getBindDeviceAdminTargetUsers(m_hostActivity).size() == 1)) {
        	m_logger.i("Hiding delete account button for Device Owner or COPE in PO side");
        	m_deleteButton.setVisibility(View.GONE);
        }
	}

	private class AccountLoadAsyncTask extends BaseAsyncTask<Integer, Void, String> {
		public AccountLoadAsyncTask(
				IUIActivityCallback activity,
				Context context) {
			super(activity, context);
		}

		@Override
		protected String doInBackground(Integer... arg) {
			// A null result means success; otherwise it holds the error text for the failure.
			String toastMessage = null;
			int accountTableRowId = -1;
			try
			{
				accountTableRowId = arg[0];
				if(accountTableRowId == -1) {
					throw new DeliveryServicesException(AsyncTaskStatus.StatusProfileNotFound);
				}
				ProfileData dataForThisProfileId = ProfileManager.getProfile(m_dbHelper, accountTableRowId);
				if(dataForThisProfileId == null) {
					throw new DeliveryServicesException(AsyncTaskStatus.StatusProfileNotFound);
				}
				m_storeName = dataForThisProfileId.getProfileStoreName();
				m_url = dataForThisProfileId.getProfileServerAddress();
			}
			catch(DeliveryServicesException ex)
			{
				DeliveryServicesResult ac = new DeliveryServicesResult();
				ac.storeException(ex);
				// On failure onPostExecute sees a non-null result and leaves both fields
				// untouched.
				toastMessage = ac.getErrorString(getExecutionContext().getApplicationContext());
			}
			return toastMessage;
		}
		@Override
		protected void onPostExecute(String result) {
			if(result == null)
			{
				if(!TextUtils.isEmpty(m_storeName))
				{
					m_storeNameField.setText(m_storeName);
				}
				if(!TextUtils.isEmpty(m_url))
				{
					m_UrlField.setText(m_url);
				}
			}
		}
	}





	private class DeleteAccountAsyncTask extends BaseAsyncTask<Integer, Void, AsyncTaskStatus>{

		private AsyncTaskEventHandler m_asyncTaskEventHandler;
		/**
		 * Set in doInBackground and read in onPostExecute to decide whether to navigate away.
		 */
		private int m_action = -1;

		public DeleteAccountAsyncTask(IUIActivityCallback callback, Context context, AsyncTaskEventHandler eventHandler) {
			super(callback, context);
			this.m_asyncTaskEventHandler = eventHandler;
		}

		@Override
		protected void onPreExecute() {
			m_logger.d("EditAccountAsyncTask : onPreExecute");
			if(m_asyncTaskEventHandler != null) {
				// Cancelling through the handler calls notifyOnCancel, which the throwIfCancelled
				// checks in doInBackground observe.
				m_asyncTaskEventHandler.onAysncTaskPreExecute(this,  new AsyncTaskEventSinks.AsyncTaskCancelCallback () {
					@Override
					public void onCancelled() {
						notifyOnCancel (true);
					}
				}, true);
			}
		}

		@Override
		protected AsyncTaskStatus doInBackground(Integer... arg) {
			AsyncTaskStatus status = AsyncTaskStatus.StatusSuccess;
			try
			{

				m_action = arg[0];
				DSClientExecutionContext executionContext = getExecutionContext();
				if(m_action == ACTION_DELETE_ACCOUNT) {
					m_logger.i("User pressed delete account.");
					// Uses the host activity's profile id, not mProfileId from the arguments.
					int profileId = m_hostActivity.getProfileId();
					if(profileId != -1)
					{
						ProfileData profile = ProfileManager.getProfile(m_dbHelper, profileId);
						if(profile!=null)
						{
							// Checking cancellation around the controller operation stops the work
							// before the database delete if the user cancels.
							executionContext.throwIfCancelled();
							ProfileController controller = ProfileController.getInstance(AccountPreferenceFragment.this.getActivity().getApplicationContext(), profileId);
							controller.doOperation(executionContext, ProfileControllerConstants.DELETE_ACCOUNT_AND_DEREGISTER);
							executionContext.throwIfCancelled();
						}

						// Runs even when no profile row was found, as long as the id is not -1.
						ProfileManager.getInstance().deleteAccount(executionContext, m_dbHelper, profileId);
						GenericSecretVault.deleteItem(AccountPreferenceFragment.this.getActivity().getApplicationContext(), "username");
					}
				}
			}
			catch(DeliveryServicesException ex)
			{
				// Any DeliveryServicesException becomes the result, so onPostExecute only
				// dismisses the progress and stays on this screen.
				status = ex.getErrorCode();
			}
			return status;
		}

		@Override
		protected void onPostExecute(AsyncTaskStatus result) {
			// Dismissed on every outcome, before checking the result.
			m_asyncTaskEventHandler.dismiss();
			if(result == AsyncTaskStatus.StatusSuccess) {
				if(m_action == ACTION_DELETE_ACCOUNT) {
					Intent intent = new Intent(m_hostActivity.getApplicationContext(),LauncherActivity.class);
					// NEW_TASK with CLEAR_TASK empties the back stack, so Back cannot return to
					// screens of the deleted account.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
					m_hostActivity.startActivity(intent);
					m_hostActivity.finish();
				}
			}
		}
	}
}
