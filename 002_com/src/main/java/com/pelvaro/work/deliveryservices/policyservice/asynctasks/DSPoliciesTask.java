package com.pelvaro.work.deliveryservices.policyservice.asynctasks;

import android.content.Context;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.asynctask.BaseAsyncTask;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.authmanager.storefront.AuthCustomArgs;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.policyservice.PolicyServiceClient;
import com.pelvaro.work.deliveryservices.policyservice.asynctasks.results.PoliciesFetchResult;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileData;

/**
 * DSPoliciesTask for handling Policies 
 *
 */
public class DSPoliciesTask extends BaseAsyncTask<Void, Void, PoliciesFetchResult>{

	private static final Logger m_logger = Logger.getLogger(DSPoliciesTask.class);
    /// <summary>
    /// Profile data to setup the client with
    /// </summary>
	private ProfileData m_profileData;
    /// <summary>
    /// Callback for events from the UI layer
    /// </summary>
	private AsyncTaskEventSinks.UIEventSink m_uiCallback;
    /// <summary>
    /// Callback for handling async task completion events.
    /// </summary>
    private DSPoliciesTaskCallback m_completionCallback;
    
	// resourceId
	private String m_resourceId;

	
   /// <summary>
   /// Callback interface so the creator of this class can take actions on task completion events
   /// </summary>
	public interface DSPoliciesTaskCallback
	{
		/// <summary>
		/// Called when the policies fetch succeeds.
		/// </summary>
		/// <param name="result">Task execution result</param>
		/// <param name="profileData">The profile data associated with the task</param>
		void onPoliciesTaskSucceeded(PoliciesFetchResult result, ProfileData profileData);

		/// <summary>
        /// Called when the policies fetch fails.
        /// </summary>
        /// <param name="result">Task execution result</param>
        /// <param name="profileData">The profile data associated with the task</param>
		void onPoliciesTaskFailed(PoliciesFetchResult result, ProfileData profileData);

		/// <summary>
  		/// Called when the task has been cancelled and the work flow associated with the task is over
  		/// </summary>
  		/// <param name="profileData"> The profile data associated with the task</param>
		void onPoliciesTaskCancelled(ProfileData profileData);
	}
	/// <summary>
    /// Constructor for DSPoliciesTask
    /// </summary>
    /// <param name="parentCallback">Callback to scope container.</param>
    /// <param name="context">Android application context</param>
    /// <param name="authCustomArgs">Information kept by Auth subsystem that may be used by task</param>
    /// <param name="uiEventSink">The object used for UI event notification</param>
    /// <param name="completionCallback">Object used for task completion event notification.</param>
    /// <param name="profileData">The profile data associated with the task</param>
    /// <param name="resourceId">The identifier of the resource whose policies are fetched</param>
	public DSPoliciesTask(IUIActivityCallback parentCallback, Context context, AuthCustomArgs authCustomArgs,  
						AsyncTaskEventSinks.UIEventSink uiEventSink, DSPoliciesTaskCallback completionCallback, ProfileData profileData, 
						   String resourceId) {
		super(parentCallback, context, authCustomArgs);
        m_completionCallback = completionCallback;
        m_uiCallback = uiEventSink;
        m_profileData = profileData;
        m_resourceId = resourceId;
	}


	
	@Override
	protected void onPreExecute()
    {
        m_logger.d("onPreExecute");
        // The cancel hook is registered only when a UI sink was supplied. Without one, this task
        // never reports cancellation to the completion callback.
        if(m_uiCallback != null)
        {
        	m_uiCallback.onAysncTaskPreExecute(this, new AsyncTaskEventSinks.AsyncTaskCancelCallback() {          
                public void onCancelled(){
                    m_logger.d("onCancelled");
                    // The base task is notified before the completion callback, so the owner
                    // learns of the cancellation after the task is marked cancelled.
                    notifyOnCancel(true);
                    m_completionCallback.onPoliciesTaskCancelled(m_profileData);
                }
             }, true); 
        }
    }


	
	@Override
	protected PoliciesFetchResult doInBackground(Void... params) {
		DSClientExecutionContext dsClientExecutionContext = getExecutionContext();
		// Only DeliveryServicesException is caught. It is turned into a result so onPostExecute
		// can report the failure, while other runtime exceptions propagate out of the task.
		try {
			PolicyServiceClient policyServiceClient = m_profileData.getPolicyServiceClient(dsClientExecutionContext);
			PoliciesFetchResult result = new PoliciesFetchResult();
		
			// On success the result carries a DSPoliciesResult whose entity stream is still open.
			result.m_policyResult = policyServiceClient.GetPolicy(dsClientExecutionContext, m_resourceId);
			return result;
		}catch(DeliveryServicesException dse) {
			PoliciesFetchResult result = new PoliciesFetchResult();
			result.processException(dse);
			return result;
		}
	}

    /// <summary>
    /// A callback executed in the UI thread after a task is finished and the <see cref="DoInBackground"/>
    /// method returned a result. This method takes action based on the result.
    /// </summary>
    /// <param name="result">The result from the task execution.</param>
	@Override
	protected void onPostExecute(PoliciesFetchResult result){
		// A result counts as failed when it holds a challenge or an exception. Any other result,
		// including one with no policy configured, is reported as success.
		if(result.Challenge != null || result.exception != null)
        {
			if(result.Challenge != null) {
	            m_logger.e("onPostExecute resources download failed due to challenge being received");
	        }
	        else {
	            m_logger.e("onPostExecute resources download failed due to exception being caught");
	        }
            // m_completionCallback is dereferenced without a null check, so the constructor must
            // be given a non-null callback.
            m_completionCallback.onPoliciesTaskFailed(result, m_profileData);
            
        }
        else
        {
            m_logger.d("onPostExecute resources download succeeded");
            m_completionCallback.onPoliciesTaskSucceeded(result, m_profileData);
        }
	}

}
