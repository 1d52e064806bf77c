/*
 * Obtains a ticket for an MDX-managed app's resource from the profile's STA ticket service and
 * passes it to the MDX agent. execute first checks that device-management data exists in the local
 * database and that the profile has an STA ticket service address. Only then does it start a
 * DSGetSTATokenTask with this object as its callback. The task later calls one of the three
 * GetSTATokenCallbacks methods, which fill the shared MDXAgentResult and forward it to the agent
 * callback. When either check fails, execute returns false and no agent callback follows for that
 * request.
 */
package com.pelvaro.work.MAM.asyncTaskHandler;

import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.mdx.agent.interfaces.IMDXAgentCallback;
import com.pelvaro.mdx.agent.interfaces.MDXAgentParams;
import com.pelvaro.mdx.agent.interfaces.MDXAgentResult;
import com.pelvaro.mdx.agent.subsystem.enums.AsyncTaskStatus;
import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.MAM.MDXAuthHelper;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.authmanager.storefront.AuthCustomArgs;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.helpers.DeviceManagementTableHelper;
import com.pelvaro.work.deliveryservices.staticketservice.asynctasks.DSGetSTATokenTask;
import com.pelvaro.work.deliveryservices.staticketservice.asynctasks.callbacks.GetSTATokenCallbacks;
import com.pelvaro.work.deliveryservices.staticketservice.asynctasks.parameters.DSGetSTATicketParams;
import com.pelvaro.work.deliveryservices.staticketservice.asynctasks.results.DSSTATicketResult;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileData;

/**
 * A class to handle the AsyncTask for STA Ticket generation in MDX.
 */
public class STATicket implements GetSTATokenCallbacks {
	
	/** logger */
    private static final Logger m_logger = Logger.getLogger(STATicket.class);

	/** MDX agent callbacks */
    private MDXAgentParams params;
    private IMDXAgentCallback callbacks;
	/**
	 * Filled in place by the success and failure methods; the success path adds the ticket to its
	 * bundle.
	 */
	private MDXAgentResult mdxResult = new MDXAgentResult();
	
	public STATicket(MDXAgentParams params, IMDXAgentCallback iMDXAgentCallback) {
		this.params = params;
		this.callbacks = iMDXAgentCallback;
	}

	/**
	 * Launch the STA Ticket Generation Async Task
	 * 
	 * @param uiCallback
	 * @param uiEventSink
	 * @return true if the task is started
	 */
	public boolean execute(IUIActivityCallback uiCallback, AsyncTaskEventSinks.UIEventSink uiEventSink) {
        m_logger.i("Execute for " + params.pkgName);

		boolean returnCode = false;
		// Taken once from params and shared by the database lookup and the task.
		Context context = params.context.getApplicationContext();
		
		// Get the DB helper
		AndroidDatabaseHelper dbHelper = AndroidDatabaseHelper.getHelper(context);
		
		// Get the resource
		String resID = params.resourceId;
		
		// -1 marks that no device-management entry exists; the profile's service information is
		// then treated as unavailable and no task is started.
		int deviceManagementId = DeviceManagementTableHelper.getDeviceManagementId(dbHelper);
		if(deviceManagementId != -1) {
			// Get profile
			ProfileData profileData = (ProfileData)params.authInfo.wProfileData;

			// A null or empty address means the profile lists no STA ticket service; returnCode
			// then keeps its initial false.
			if(TextUtils.isEmpty(profileData.getAccountServices().m_STATicketServiceAddress)) {
				m_logger.e("STA Ticket Service has not been configured for this profile");
			} else {
				// input params
				DSGetSTATicketParams inputParams = new DSGetSTATicketParams(resID);
				
				// Generate STA Ticket for the app
				DSGetSTATokenTask task = new DSGetSTATokenTask(uiCallback, context, uiEventSink, this, profileData, (AuthCustomArgs) params.authInfo.authCustomArgs);
				// The result arrives later through onGetSTATokenTaskSuccess,
				// onGetSTATokenTaskFailure or onGetSTATokenTaskCancelled.
				task.execute(inputParams);
				
				returnCode = true;
			}
		} else {
			m_logger.e("Services information not available for this profile");
			returnCode = false;
		}

		// Release the DB helper
		dbHelper.close();
		// The helper is closed on every path before returning; the task was given only the
		// context, not this helper.
		return returnCode;
	}

	@Override
	public void onGetSTATokenTaskSuccess(DSSTATicketResult result, ProfileData profileData) {
		m_logger.d("Success for " + params.pkgName);
			
		mdxResult.asyncTaskStatus = AsyncTaskStatus.fromString(result.asyncTaskResult.name());
		// The ticket is stored under the bundle key staTicket; this success path sets no iResult.
		mdxResult.bundle.putString("staTicket", result.m_token);
        callbacks.onSuccess(mdxResult);
	}

	@Override
	public void onGetSTATokenTaskFailure(DSSTATicketResult result, ProfileData profileData) {
		m_logger.e("Failed for " + params.pkgName + " = " +
				result.asyncTaskResult);

		// Maps the status by enum constant name, as on success; the exception is attached and
		// given to MDXAuthHelper with params before onFailure is called.
		mdxResult.asyncTaskStatus = AsyncTaskStatus.fromString(result.asyncTaskResult.name());
		mdxResult.exception = result.exception;
		MDXAuthHelper.isSFAuthException(params, result.exception);
		
        callbacks.onFailure(mdxResult);
	}

	@Override
	public void onGetSTATokenTaskCancelled(ProfileData profileData) {
		m_logger.w("Cancelled for " + params.pkgName);
        // No result object is passed on cancellation.
        callbacks.onCancel();
	}
}
