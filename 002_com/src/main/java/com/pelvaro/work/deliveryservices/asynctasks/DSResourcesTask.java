/*
 * Runs resource enumeration for one profile as an async task and reports the outcome, with that
 * profile's data, to a DSResourcesDownloadCallback. onPreExecute registers a cancel callback with
 * the optional UI event sink. doInBackground asks the profile's AppManagementController to
 * enumerate resources and folds any DeliveryServicesException into a DeliveryServicesResult.
 * onPostExecute then chooses success or failure from that result. The completion callback must be
 * non-null, since both the cancel path and onPostExecute call it without a check.
 */
package com.pelvaro.work.deliveryservices.asynctasks;

import android.content.Context;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.appmanagement.AppManagementController;
import com.pelvaro.work.asynctask.BaseAsyncTask;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.authmanager.storefront.AuthCustomArgs;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.DeliveryServicesResult;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileData;

public class DSResourcesTask extends BaseAsyncTask<Void, Void, DeliveryServicesResult>
{
    public interface  DSResourcesDownloadCallback
    {
        /**
         * Resources download operation was successful.
         * @param result - The result from the sync
         * @param profileData
         */
        public void onResourcesDownloadSucceeded(final DeliveryServicesResult result, ProfileData profileData);

        /**
         * Resources download operation was cancelled.
         */
        public void onResourcesDownloadCancelled(ProfileData profileData);

        /**
         * Resources download operation failed.
         * @param  result - The sync result
         * @param profileData
         */
        public void onResourcesDownloadFailed(final DeliveryServicesResult result, ProfileData profileData);
    }
    
    private static final Logger m_logger = Logger.getLogger(DSResourcesTask.class);
    
    /**
     * onPostExecute calls either its succeeded or its failed method; only the UI cancel callback
     * calls its cancelled method.
     */
    private DSResourcesDownloadCallback m_completionCallback;
    private AsyncTaskEventSinks.UIEventSink m_uiCallback;
    private Context m_context;
    private ProfileData m_profileData;

    public DSResourcesTask(IUIActivityCallback activityCallback,
            Context context,
            AuthCustomArgs authCustomArgs,
            AsyncTaskEventSinks.UIEventSink uiCallback,
            DSResourcesDownloadCallback completionCallback,
            ProfileData profileData) 
    {
        super(activityCallback, context, authCustomArgs);
        
        m_completionCallback = completionCallback;
        m_uiCallback = uiCallback;
        m_profileData = profileData;
        m_context = context;
    }

    @Override
    protected void onPreExecute()
    {
        m_logger.d("onPreExecute");

        AsyncTaskEventSinks.UIEventSink uiEventSink = m_uiCallback;
        // With no UI sink, no cancel callback is registered, so this class never reports a cancel
        // to the completion callback.
        if (uiEventSink != null)
        {
            AsyncTaskEventSinks.AsyncTaskCancelCallback cancelCallback = new AsyncTaskEventSinks.AsyncTaskCancelCallback()
            {
                @Override
                public void onCancelled()
                {
                    m_logger.d("onCancelled");
                    notifyOnCancel(true);
                    // notifyOnCancel(true) is called before the completion callback hears of the
                    // cancel, so the task's own cancel handling runs first.
                    m_completionCallback.onResourcesDownloadCancelled(m_profileData);
                }
                
            };
            
            uiEventSink.onAysncTaskPreExecute(this, cancelCallback, true);
        }
    }

    @Override
    protected DeliveryServicesResult doInBackground(Void... params)
    {
        DSClientExecutionContext context = getExecutionContext();

        DeliveryServicesResult dsResult = new DeliveryServicesResult();

        try
        {
        	// The profile row id picks which controller instance enumerates the resources.
        	AppManagementController controller = AppManagementController.getInstance(m_context, m_profileData.getProfileRowId());
            controller.enumerateResource(context, m_context);
        }
        catch (DeliveryServicesException dsException)
        {
            // Only a DeliveryServicesException becomes result state; any other exception thrown by
            // getInstance or enumerateResource is not caught here.
            dsResult.processException(dsException);
        }

        return dsResult;
    }

    @Override
    protected void onPostExecute(final DeliveryServicesResult syncResult)
    {        
        // Failure is any result with a non-null Challenge or exception. When both are set, the log
        // message names the challenge, but the same failure callback receives the result either
        // way.
        if (syncResult.Challenge != null || syncResult.exception != null)
        {
            if (syncResult.Challenge != null)
            {
                m_logger.e("onPostExecute resources download failed due to challenge being received");
            }
            else
            {
                m_logger.e("onPostExecute resources download failed due to exception being caught");
            }
            
            m_completionCallback.onResourcesDownloadFailed(syncResult, m_profileData);
        }
        else
        {
            m_logger.d("onPostExecute resources download succeeded");
            m_completionCallback.onResourcesDownloadSucceeded(syncResult, m_profileData);
        }
    }
}
