/*
 * Recalibrates the network location of the profile in params and reports the location it then has
 * to the IMDXAgentCallback. execute fails at once with StatusNetworkNotAvailable when the device
 * is offline; otherwise it starts NetworkDiscoveryTask. That task runs the
 * RecalibrateNetworkLocation profile operation in the background, then puts the profile's current
 * location name into mdxResult.bundle under "NetworkLocation" and forwards success, failure or
 * cancel. A cancel raised through the UI event sink also reaches callbacks.onCancel.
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
import com.pelvaro.work.authmanager.networklocation.NetworkLocationDiscoveryUtil;
import com.pelvaro.work.authmanager.storefront.AuthCustomArgs;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.DeliveryServicesResult;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileController;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.util.ConnectivityUtils;

public class NetworkDiscovery
{
    private static final Logger m_logger = Logger.getLogger(NetworkDiscovery.class);
    private static final int TIMEOUT_MS = 32000;

    private MDXAgentParams                  params;
    private IMDXAgentCallback               callbacks;
    private MDXAgentResult                  mdxResult = new MDXAgentResult();


    public NetworkDiscovery(MDXAgentParams params, IMDXAgentCallback callback)
    {
        this.params = params;
        this.callbacks = callback;
    }

    /**
     * Returns true on both branches; when offline the failure callback has already run before it
     * returns.
     */
    public boolean execute(IUIActivityCallback callback, AsyncTaskEventSinks.UIEventSink uiEventSink) 
    {
    	m_logger.i("Execute for " + params.pkgName);
        if (!ConnectivityUtils.isNetworkConnected(params.context))
        {
            m_logger.d("failed... not connected to network");
            mdxResult.asyncTaskStatus = AsyncTaskStatus.StatusNetworkNotAvailable;
            callbacks.onFailure(mdxResult);
        }
        else
        {
            // Unlike the shared-device path elsewhere, authInfo is dereferenced directly, so it
            // must be set when the network is connected.
            AuthCustomArgs authCustomArgs = (AuthCustomArgs) params.authInfo.authCustomArgs;
            NetworkDiscoveryTask task = new NetworkDiscoveryTask(callback, params.context.getApplicationContext(), authCustomArgs, uiEventSink, (ProfileData) params.authInfo.wProfileData);
            // Runs asynchronously; the result is reported from onPostExecute.
            task.execute();
        }

        return true;
    }

    /**
     * A non-static inner class, so it reads and fills the outer instance's params, callbacks and
     * mdxResult.
     */
    private class NetworkDiscoveryTask extends BaseAsyncTask<Void, Void, DeliveryServicesResult>
    {
        private AsyncTaskEventSinks.UIEventSink m_uiCallback;
        private ProfileData m_profileData;

        public NetworkDiscoveryTask(IUIActivityCallback asyncTaskUINotificationCallback, Context context, AuthCustomArgs authCustomArgs, AsyncTaskEventSinks.UIEventSink eventSink, ProfileData profileData)
        {
            super(asyncTaskUINotificationCallback, context, authCustomArgs);
            m_uiCallback = eventSink;
            m_profileData = profileData;
        }

        @Override protected void onPreExecute() 
        {
            // Without an event sink no cancel hook is registered, so only a null result can lead
            // to onCancel.
            if (m_uiCallback != null)
            {
                m_uiCallback.onAysncTaskPreExecute(this, new AsyncTaskEventSinks.AsyncTaskCancelCallback() 
                {
                    @Override public void onCancelled() 
                    {
                    	m_logger.d("Cancelled for " + params.pkgName);
                        // Marks the task as cancelled before telling the agent callback.
                        notifyOnCancel(true);
                        callbacks.onCancel();
                    }

                }, true);
            }
        }

        @Override
        protected DeliveryServicesResult doInBackground(Void... args) 
        {
            DSClientExecutionContext executionContextToUse = getExecutionContext();
            DeliveryServicesResult deliveryServicesResult = new DeliveryServicesResult();

            ProfileController profileController;
            try
            {
                // The controller is looked up by the profile's row id, so the recalibration
                // applies to that profile only.
                profileController = ProfileController.getInstance(executionContextToUse.getApplicationContext(),
                        m_profileData.getProfileRowId());

                long operation = ProfileController.ProfileOperation.RecalibrateNetworkLocation;

                profileController.doOperation(executionContextToUse, operation);
            }
            catch (DeliveryServicesException e)
            {
                // The exception is recorded in the result instead of being thrown, so
                // onPostExecute decides success or failure from the result alone.
                deliveryServicesResult.processException(e);
            }

            return deliveryServicesResult;
        }

        @Override
        protected void onPostExecute(DeliveryServicesResult result)
        {
            // Read after the background operation, so the location reflects the recalibration
            // whether or not it succeeded.
            NetworkLocationDiscoveryUtil.NetworkLocation loc = ((ProfileData) params.authInfo.wProfileData).getNetworkLocation(params.context);
            m_logger.d("NetworkDiscovery result = " + result.asyncTaskResult + ", " + loc);
            // Stored before branching, so the location name is in the bundle for success and
            // failure alike.
            mdxResult.bundle.putString("NetworkLocation", loc.name());
            // A null result is treated as cancellation.
            if (result == null)
            {
            	m_logger.w("Cancelled for " + params.pkgName);
                callbacks.onCancel();
            }
            else if(result.isSuccess()) 
            {
            	m_logger.d("Success for " + params.pkgName);
            	mdxResult.asyncTaskStatus = AsyncTaskStatus.fromString(result.asyncTaskResult.name());
                mdxResult.iResult = 0;
                callbacks.onSuccess(mdxResult);
            }
            else 
            {
            	m_logger.e("Failed for " + params.pkgName + " = " + result.asyncTaskResult);
                mdxResult.asyncTaskStatus = AsyncTaskStatus.fromString(result.asyncTaskResult.name());
                // iResult is 1 on failure and 0 on success, matching the other handlers.
                mdxResult.iResult = 1;
                callbacks.onFailure(mdxResult);
            }
        }

    }
}
