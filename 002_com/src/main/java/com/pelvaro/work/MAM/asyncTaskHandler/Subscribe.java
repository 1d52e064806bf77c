/*
 * Subscribes an MDX-managed app for a profile by finding its row in the local Application table
 * and starting a subscription task for that row. execute looks the row up by package name,
 * subscribe profile id and resource id. Only when a row exists does it start a DSSubscriptionTask
 * with this object as the callback. The task later calls one of the three DSSubscriptionCallback
 * methods, which fill the shared MDXAgentResult and forward success, failure or cancellation to
 * the agent callback. A false return means no task was started and no agent callback will follow.
 */
package com.pelvaro.work.MAM.asyncTaskHandler;

import android.content.Context;
import android.database.Cursor;

import com.pelvaro.mdx.agent.interfaces.IMDXAgentCallback;
import com.pelvaro.mdx.agent.interfaces.MDXAgentParams;
import com.pelvaro.mdx.agent.interfaces.MDXAgentResult;
import com.pelvaro.mdx.agent.subsystem.enums.AsyncTaskStatus;
import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.authmanager.storefront.AuthCustomArgs;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.helpers.ApplicationHelper;
import com.pelvaro.work.deliveryservices.asynctasks.result.DSSubscriptionParams;
import com.pelvaro.work.deliveryservices.storeservice.asynctask.DSSubscriptionTask;
import com.pelvaro.work.deliveryservices.storeservice.asynctask.result.DSSubscribeTaskResult;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileData;

/**
 * A class to handle the AsyncTask for Application subscription
 */
public class Subscribe implements DSSubscriptionTask.DSSubscriptionCallback {
	/** Logger */
	private static final Logger m_logger = Logger.getLogger(Subscribe.class);

	/** MDX agent callbacks */
    private MDXAgentParams params;
    private IMDXAgentCallback callbacks;
	private MDXAgentResult mdxResult = new MDXAgentResult();

	/**
	 * Constructor
	 * 
	 * @param params
	 * @param iMDXAgentCallback
	 */
	public Subscribe(MDXAgentParams params, IMDXAgentCallback iMDXAgentCallback) {
		this.params = params;
		this.callbacks = iMDXAgentCallback;
	}
	
	/**
	 * Subscribe the application
	 * 
	 * @param uiCallback
	 * @param uiEventSink
	 * @return true if the subscription task is started
	 */
	public boolean execute(IUIActivityCallback uiCallback, AsyncTaskEventSinks.UIEventSink uiEventSink) {
        m_logger.i("Execute for " + params.pkgName);

		boolean retValue = false;
		Context context = params.context.getApplicationContext();
				
		AndroidDatabaseHelper helper = AndroidDatabaseHelper.getHelper(context);
	
		// Get the application to be subscribed from the Application table
        Cursor cursor = ApplicationHelper.getApplicationByMAMPackageName(helper, params.pkgName, params.subscribeProfileId, params.resourceId);
        // -1 stands for no matching row; when several rows match, only the first row's _id is
        // used.
        Integer applicationId = -1;
        if(cursor.moveToFirst()){
        	applicationId = cursor.getInt(cursor.getColumnIndex("_id"));
        }
        // The cursor is closed before the task starts, since only the id is needed from it.
        cursor.close();
        
		// Without a matching application, no task is started and the method returns false.
		if(applicationId != -1) {
			DSSubscriptionTask subscriptionTask = new DSSubscriptionTask(uiCallback, context, (AuthCustomArgs)params.authInfo.authCustomArgs, uiEventSink, this, (ProfileData)params.authInfo.wProfileData);
			// The task receives the row id together with the fixed arguments subscribe and merge
			// and the application context.
			DSSubscriptionParams inputParams = new DSSubscriptionParams(applicationId, "subscribe", "merge", context);
			subscriptionTask.execute(inputParams);
			retValue = true;
		} else {
			retValue = false;
		}
		// The helper is closed on both paths; the task was given the context, not this helper.
		helper.close();
		return retValue;
	}

	@Override
	public void onSubscriptionSucceeded(DSSubscribeTaskResult resourcesTaskResult, ProfileData profileData) {
        m_logger.i("Success for " + params.pkgName);
		mdxResult.iResult = 0;
    	// iResult 0 marks success; the task status is mapped to the agent's enum by constant name.
    	mdxResult.asyncTaskStatus = AsyncTaskStatus.fromString(resourcesTaskResult.asyncTaskResult.name());
        callbacks.onSuccess(mdxResult);
	}

	@Override
	public void onSubscriptionFailed(DSSubscribeTaskResult resourcesTaskResult, ProfileData profileData) {
    	mdxResult.iResult = 1;
    	// Failure sets iResult to 1 and maps the status the same way; no exception is copied into
    	// the result here.
    	mdxResult.asyncTaskStatus = AsyncTaskStatus.fromString(resourcesTaskResult.asyncTaskResult.name());
    	m_logger.w("Failure for " + params.pkgName + " = " + mdxResult.asyncTaskStatus);
        callbacks.onFailure(mdxResult);
	}

	@Override
	public void onSubscriptionCancelled(ProfileData profileData) {
        m_logger.d("Cancelled for " + params.pkgName);
        // No result object is passed on cancellation.
        callbacks.onCancel();
    }

}
