/*
 * Requests an STA ticket for one app id off the UI thread and reports the outcome to a completion
 * callback, along with the profile it was asked for. onPreExecute registers with the optional UI
 * sink and hands it a cancel callback. doInBackground gets a ticket service client from the
 * profile, using the task's execution context, and calls it; a DeliveryServicesException is folded
 * into the result instead of thrown. onPostExecute then picks the success or failure callback from
 * the result's status.
 */
package com.pelvaro.work.deliveryservices.staticketservice.asynctasks;

import android.content.Context;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.asynctask.BaseAsyncTask;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks.AsyncTaskCancelCallback;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks.UIEventSink;
import com.pelvaro.work.authmanager.storefront.AuthCustomArgs;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.staticketservice.STATicketServiceClient;
import com.pelvaro.work.deliveryservices.staticketservice.asynctasks.callbacks.GetSTATokenCallbacks;
import com.pelvaro.work.deliveryservices.staticketservice.asynctasks.parameters.DSGetSTATicketParams;
import com.pelvaro.work.deliveryservices.staticketservice.asynctasks.results.DSSTATicketResult;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileData;

public class DSGetSTATokenTask extends BaseAsyncTask<DSGetSTATicketParams, Void, DSSTATicketResult>
{
	private static final Logger m_logger = Logger.getLogger(DSGetSTATokenTask.class);
	private UIEventSink m_uiCallback;	
    private boolean m_showUIProgress;	
	private GetSTATokenCallbacks m_completionCallback;
	private ProfileData m_profileData; 
	
	/**
	 * Auth args go to the base task. The completion callback is used unchecked on the cancel,
	 * failure and success paths, so it must be non-null.
	 */
	public DSGetSTATokenTask(IUIActivityCallback activity, Context ctx, UIEventSink uiCallback, 
			GetSTATokenCallbacks completionCallback,
			ProfileData profiledata, AuthCustomArgs authArgs)
	{
		super(activity, ctx, authArgs);
		m_uiCallback = uiCallback;
		m_completionCallback = completionCallback;
		m_profileData = profiledata;
	}

	@Override
	protected void onPreExecute() 
	{
		m_logger.d("onPreExecute");
				
		if (m_uiCallback != null) {			
			// The sink gets a cancel callback that marks the task cancelled and then tells the
			// completion callback, passing the same profile as the other outcomes.
			m_uiCallback.onAysncTaskPreExecute(this, new AsyncTaskCancelCallback() {
				@Override
				public void onCancelled() {
					m_logger.d("onCancelled");
					notifyOnCancel(true);
					m_completionCallback.onGetSTATokenTaskCancelled(m_profileData);
				}
			}, m_showUIProgress);
		}
	}
	
	@Override
	protected DSSTATicketResult doInBackground(DSGetSTATicketParams... params) 
	{
		long startTime = System.currentTimeMillis();
		m_logger.d("doInBackground Entry");			
		
		// Only the first parameter is read. Executing with no parameters would fail here with
		// ArrayIndexOutOfBoundsException.
		DSGetSTATicketParams p = params[0];
		DSClientExecutionContext executionContext = getExecutionContext();
		
		// A new client is asked of the profile on each run, built against this task's execution
		// context.
		STATicketServiceClient STATicketServiceClient = m_profileData.getSTATicketServiceClient(executionContext);
		
		DSSTATicketResult result = new DSSTATicketResult();
		// Service failures become a status on the result, so onPostExecute always gets a result.
		// Exceptions other than DeliveryServicesException still propagate.
		try {
			result.m_token = STATicketServiceClient.GetSTATicket(executionContext, p.m_appId);
		} catch (DeliveryServicesException e) {
			result.processException(e);
		}
		long endTime = System.currentTimeMillis();
		long completeTime = endTime - startTime;
		
		m_logger.d("doInBackground complete time = " + completeTime + " ms");
		return result;
	}

	@Override
	protected void onPostExecute(DSSTATicketResult result)
	{	
		// Any status other than StatusSuccess is reported as a failure.
		if (result.asyncTaskResult != AsyncTaskStatus.StatusSuccess)
			m_completionCallback.onGetSTATokenTaskFailure(result, m_profileData);
		else
			m_completionCallback.onGetSTATokenTaskSuccess(result, m_profileData);
	}
}
