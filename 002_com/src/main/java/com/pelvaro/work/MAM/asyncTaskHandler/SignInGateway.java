/*
 * Switches the current profile to the authentication gateway named in the request's custom auth
 * args, in a background task, and reports the outcome to the MDX agent. execute builds a
 * SwitchAccessGatewayTask from the request and starts it. The task's doInBackground does the
 * switch, and onPostExecute routes the resulting status to the outer object's success or failure
 * handler. A cancellation from the UI event sink travels through the cancel callback registered in
 * onPreExecute to the cancel handler. The success and failure handlers set iResult and the agent
 * status on the shared MDXAgentResult, then call the agent callback.
 */
package com.pelvaro.work.MAM.asyncTaskHandler;

import android.content.Context;

import com.pelvaro.mdx.agent.interfaces.IMDXAgentCallback;
import com.pelvaro.mdx.agent.interfaces.MDXAgentParams;
import com.pelvaro.mdx.agent.interfaces.MDXAgentResult;
import com.pelvaro.mdx.agent.subsystem.enums.AsyncTaskStatus;
import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.asynctask.BaseAsyncTask;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.authmanager.storefront.AuthCustomArgs;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.profile.ProfileHelper;

/**
 * A class to handle the AsyncTask for Sign-in Gateway in MDX.
 */
public class SignInGateway {

	/** logger */
    private static final Logger m_logger = Logger.getLogger(SignInGateway.class);

	/** MDX agent callbacks */
    private MDXAgentParams params;
    private IMDXAgentCallback callbacks;
	private MDXAgentResult mdxResult = new MDXAgentResult();
	
	/**
	 * SwitchAccessGatewayTask is an async task which switches the profile to
	 * the authentication gateway given in the custom auth args.
	 */
	public class SwitchAccessGatewayTask extends BaseAsyncTask<Void, String, com.pelvaro.work.enums.AsyncTaskStatus> {

		/**
		 * May be null; onPreExecute then registers no cancel callback.
		 */
		private AsyncTaskEventSinks.UIEventSink m_uiCallback = null;
		private ProfileData m_ProfileData = null;

		public SwitchAccessGatewayTask(	IUIActivityCallback uiActivityCallback,
										Context applicationContext,
										AuthCustomArgs customArgs,
										AsyncTaskEventSinks.UIEventSink uiEventSink,
										ProfileData profileData) {
			super(uiActivityCallback, applicationContext, customArgs);
			m_uiCallback = uiEventSink;
			m_ProfileData = profileData;
		}

		@Override
		protected void onPreExecute() {
			m_logger.v("onPreExecute");
			if (m_uiCallback != null) {
				// The cancel callback first notifies the base task, then reports the cancellation
				// to the agent through the outer handler; the trailing true is passed through to
				// the event sink.
				m_uiCallback.onAysncTaskPreExecute(this, new AsyncTaskEventSinks.AsyncTaskCancelCallback() {
					@Override
					public void onCancelled() {
						notifyOnCancel(true);
						onSwitchAccessGatewayTaskCancelled(m_ProfileData);
					}
				},
				true);
			    
			}
		}

		@Override
		protected com.pelvaro.work.enums.AsyncTaskStatus doInBackground(Void... arg0) {
			// Default result; it is overwritten with success at the end of the try block, or with
			// the exception's error code in the catch.
			com.pelvaro.work.enums.AsyncTaskStatus status = com.pelvaro.work.enums.AsyncTaskStatus.StatusErrorOther;
			long startTime = System.currentTimeMillis();

			try {
				DSClientExecutionContext dsEngineContext = getExecutionContext();
				{
					// Check if the gateway usage
					AuthCustomArgs customAuthArgs = dsEngineContext.getCustomAuthArgs();
					// With no custom args, or args that name no authentication gateway, no switch
					// happens and the task still reports success.
					if (customAuthArgs != null && customAuthArgs.isAuthenticationAGSpecified()) {
						String authenticationAG = customAuthArgs.getAuthenticationAGFQDN();
						// Switches the profile to the gateway given by its FQDN; a
						// DeliveryServicesException thrown here is caught below.
						ProfileHelper.switchToGateway(dsEngineContext, m_ProfileData, authenticationAG);
					}
				}
				status = com.pelvaro.work.enums.AsyncTaskStatus.StatusSuccess;
			}
			catch (DeliveryServicesException exception) {
				exception.printStackTrace();
				// The exception's own error code becomes the task result, which the failure
				// handler then maps to the agent's status enum.
				status = exception.getErrorCode();
			}

			// Elapsed wall-clock time; for example, a start at 1000 ms and an end at 1350 ms logs
			// 350 ms.
			long totalAppTaskTime = System.currentTimeMillis() - startTime;
			m_logger.d("doInBackground time = " + totalAppTaskTime + " ms");
			return status;
		}

		@Override
		protected void onPostExecute(com.pelvaro.work.enums.AsyncTaskStatus result)
		{
			m_logger.v("onPostExecute: Status = " + result);
			// Only StatusSuccess counts as success; every other status, including the
			// StatusErrorOther default, goes to the failure handler.
			if (result == com.pelvaro.work.enums.AsyncTaskStatus.StatusSuccess) {
				onSwitchAccessGatewayTaskSuccess(m_ProfileData);
			} else {
				onSwitchAccessGatewayTaskFailure(result, m_ProfileData);
			}
		}

		/**
		 * Forwards a progress message to the UI event sink given to the constructor.
		 */
		protected void onProgressUpdate(String progressMessage) {
			m_uiCallback.onUpdateProgressMessage(progressMessage);
		}
	}

	public SignInGateway(MDXAgentParams params, IMDXAgentCallback iMDXAgentCallback) {
		this.params = params;
		this.callbacks = iMDXAgentCallback;
	}

	/**
	 * Launch the Sign-in Gateway Async Task
	 * 
	 * @param uiCallback
	 * @param uiEventSink
	 * @return true if the task is started
	 */
	public boolean execute(IUIActivityCallback uiCallback, AsyncTaskEventSinks.UIEventSink uiEventSink) {
        m_logger.i("Execute for " + params.pkgName);

		// The profile data
		ProfileData profileData = (ProfileData)params.authInfo.wProfileData;

		// Launch task
		new SwitchAccessGatewayTask(uiCallback,
				params.context.getApplicationContext(),
				(AuthCustomArgs) params.authInfo.authCustomArgs,
				uiEventSink,
				profileData).execute();
		
        // Returns true once the task is started; the outcome arrives through the three handlers
        // below.
        return true;
	}

	/**
	 * Handle the success
	 * 
	 * @param profileData
	 */
    void onSwitchAccessGatewayTaskSuccess(ProfileData profileData) {
        m_logger.i("Success for " + params.pkgName);
            
    	// iResult 0 marks success.
    	mdxResult.iResult = 0;
    	mdxResult.asyncTaskStatus = AsyncTaskStatus.StatusSuccess;
        callbacks.onSuccess(mdxResult);
    }
    
    /**
     * Handle the failure
     * 
     * @param status
     * @param profileData
     */
    void onSwitchAccessGatewayTaskFailure(com.pelvaro.work.enums.AsyncTaskStatus status, ProfileData profileData) {
    	mdxResult.iResult = 1;
    	// Maps the work-side status to the agent's enum by constant name, so StatusErrorOther
    	// becomes the agent constant of that name.
    	mdxResult.asyncTaskStatus = AsyncTaskStatus.fromString(status.name());

    	m_logger.w("Failure for " + params.pkgName + " = " + mdxResult.asyncTaskStatus);
        callbacks.onFailure(mdxResult);
    }

    /**
     * Handle the cancellation
     * 
     * @param profileData
     */
    void onSwitchAccessGatewayTaskCancelled(ProfileData profileData) {
        // Reached from the cancel callback registered in onPreExecute; no result object is passed.
        callbacks.onCancel();
    }
}
