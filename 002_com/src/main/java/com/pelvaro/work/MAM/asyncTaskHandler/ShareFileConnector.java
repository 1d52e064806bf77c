/*
 * Retrieves the ShareFile connector for an app resource from the profile's connector service and
 * hands it to the MDX agent. execute checks for a device-management entry in the local database
 * and for a configured connector service address. It then starts a DSGetShareFileConnectorTask
 * that calls back into this object. The three callback methods fill the shared MDXAgentResult and
 * relay success, failure or cancellation to the agent callback. If either check fails, execute
 * returns false and the agent callback is not called for that request.
 */
package com.pelvaro.work.MAM.asyncTaskHandler;

import android.text.TextUtils;

import com.pelvaro.mdx.agent.interfaces.IMDXAgentCallback;
import com.pelvaro.mdx.agent.interfaces.MDXAgentParams;
import com.pelvaro.mdx.agent.interfaces.MDXAgentResult;
import com.pelvaro.mdx.agent.subsystem.enums.AsyncTaskStatus;
import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.MAM.MDXAuthHelper;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.helpers.DeviceManagementTableHelper;
import com.pelvaro.work.deliveryservices.sharefileconnectorservice.asynctasks.DSGetShareFileConnectorTask;
import com.pelvaro.work.deliveryservices.sharefileconnectorservice.asynctasks.callbacks.GetShareFileConnectorCallbacks;
import com.pelvaro.work.deliveryservices.sharefileconnectorservice.asynctasks.parameters.DSGetShareFileConnectorParams;
import com.pelvaro.work.deliveryservices.sharefileconnectorservice.asynctasks.results.DSShareFileConnectorResult;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileData;

/**
 * Acts as the connector task's callback, so the three callback methods share one result object per
 * instance.
 */
public class ShareFileConnector implements
        GetShareFileConnectorCallbacks {
	/** logger */
    private static final Logger m_logger = Logger.getLogger(ShareFileConnector.class);

	/** MDX agent callbacks */
    private MDXAgentParams params;
    private IMDXAgentCallback callbacks;
	private MDXAgentResult mdxResult = new MDXAgentResult();
	
	public ShareFileConnector(MDXAgentParams params, IMDXAgentCallback iMDXAgentCallback) {
		this.params = params;
		this.callbacks = iMDXAgentCallback;
	}

	/**
	 * Launch the ShareFile Connector Async Task
	 * 
	 * @param uiCallback
	 * @param uiEventSink
	 * @return true if the task is started
	 */
	public boolean execute(IUIActivityCallback uiCallback, AsyncTaskEventSinks.UIEventSink uiEventSink) {
        m_logger.i("Execute for " + params.pkgName);

		// Stays false unless the task is started, so both failed checks end in false.
		boolean returnCode = false;
		
		// Get the DB helper
		AndroidDatabaseHelper dbHelper = AndroidDatabaseHelper.getHelper(params.context);
		
		// Get the resource
		String resID = params.resourceId;
		
		// -1 means no device-management entry exists; the profile's services are then treated as
		// unavailable.
		int deviceManagementId = DeviceManagementTableHelper.getDeviceManagementId(dbHelper);
		if(deviceManagementId != -1) {
			// Get profile
			ProfileData profileData = (ProfileData)params.authInfo.wProfileData;

			// A null or empty connector service address means the profile lists no such service,
			// and no task is started.
			if(TextUtils.isEmpty(profileData.getAccountServices().m_ShareFileConnectorServiceAddress)) {
				m_logger.e("ShareFile Connector Service has not been configured for this profile");
			} else {
				// input params
				DSGetShareFileConnectorParams inputParams = new DSGetShareFileConnectorParams(resID);
				
				// Get the ShareFile connector for the app
				DSGetShareFileConnectorTask task = new DSGetShareFileConnectorTask(uiCallback, params.context, uiEventSink, this, profileData);
				// With this object as its callback, the task reports back through the three
				// methods below.
				task.execute(inputParams);
				
				returnCode = true;
			}
		} else {
			m_logger.e("Services information not available for this profile");
			returnCode = false;
		}

		// True only when the task was handed the request.
		return returnCode;
	}

	@Override
	public void onGetShareFileConnectorTaskSuccess(
			DSShareFileConnectorResult result, ProfileData profileData) {
		m_logger.d("Success for " + params.pkgName);
			
		mdxResult.asyncTaskStatus = AsyncTaskStatus.fromString(result.asyncTaskResult.name());
		// The connector string goes into the bundle under the key ShareFileConnector, after the
		// status has been mapped by enum constant name.
		mdxResult.bundle.putString("ShareFileConnector", result.m_connector);
        callbacks.onSuccess(mdxResult);
	}

	@Override
	public void onGetShareFileConnectorTaskFailure(
			DSShareFileConnectorResult result, ProfileData profileData) {
		m_logger.e("Failed for " + params.pkgName + " = " +
				result.asyncTaskResult);

		// Maps the failure status the same way; the task's exception is attached and passed to
		// MDXAuthHelper with params before onFailure.
		mdxResult.asyncTaskStatus = AsyncTaskStatus.fromString(result.asyncTaskResult.name());
		mdxResult.exception = result.exception;
		MDXAuthHelper.isSFAuthException(params, result.exception);
		
        callbacks.onFailure(mdxResult);
	}

	@Override
	public void onGetShareFileConnectorTaskCancelled(ProfileData profileData) {
		m_logger.w("Cancelled for " + params.pkgName);
        // Cancellation forwards no result object.
        callbacks.onCancel();
	}

}
