/*
 * Task that fetches the connector for one app through the profile's connector client and reports
 * the outcome to completion callbacks. onPreExecute gives the UI sink a cancel callback,
 * doInBackground runs the request and folds a DeliveryServicesException into the result, and
 * onPostExecute chooses the success or failure callback from the result's status. Every completion
 * callback also receives the profile data, so the caller can tell which profile the result belongs
 * to.
 */
package com.pelvaro.work.deliveryservices.sharefileconnectorservice.asynctasks;

import android.content.Context;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.asynctask.BaseAsyncTask;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.sharefileconnectorservice.ShareFileConnectorServiceClient;
import com.pelvaro.work.deliveryservices.sharefileconnectorservice.asynctasks.callbacks.GetShareFileConnectorCallbacks;
import com.pelvaro.work.deliveryservices.sharefileconnectorservice.asynctasks.parameters.DSGetShareFileConnectorParams;
import com.pelvaro.work.deliveryservices.sharefileconnectorservice.asynctasks.results.DSShareFileConnectorResult;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileData;

public class DSGetShareFileConnectorTask extends BaseAsyncTask<DSGetShareFileConnectorParams, Void, DSShareFileConnectorResult>
{
    private static final Logger m_logger = Logger.getLogger(DSGetShareFileConnectorTask.class);

    private ProfileData m_profileData;
    private AsyncTaskEventSinks.UIEventSink m_uiCallback;
    private GetShareFileConnectorCallbacks m_completionCallback;
    private boolean m_showUIProgress;

    public DSGetShareFileConnectorTask(IUIActivityCallback appCallback, Context applicationContext, AsyncTaskEventSinks.UIEventSink uiCallback,
            GetShareFileConnectorCallbacks completionCallback,
            ProfileData profileData)
    {
        super(appCallback, applicationContext);
        m_uiCallback = uiCallback;
        m_completionCallback = completionCallback;
        m_profileData = profileData;
    }

    @Override
    protected void onPreExecute()
    {
        // notify the ui to display status
        m_logger.d("onPreExecute");
        // Without a UI sink no cancel callback is handed out, and the UI has no way to trigger the
        // cancel path below.
        if (m_uiCallback != null)
        {
            AsyncTaskEventSinks.AsyncTaskCancelCallback cancelCallback = new AsyncTaskEventSinks.AsyncTaskCancelCallback()
            {
                @Override
                public void onCancelled()
                {
                    m_logger.d("onCancelled");
                    // The task is marked as cancelled before the completion callback hears of it.
                    notifyOnCancel(true);
                    m_completionCallback.onGetShareFileConnectorTaskCancelled(m_profileData);
                }
            };

            m_uiCallback.onAysncTaskPreExecute(this, cancelCallback, m_showUIProgress);
        }
    }

    @Override
    protected DSShareFileConnectorResult doInBackground(DSGetShareFileConnectorParams... params)
    {
        // The start time is used only for the timing log line.
        long startTime = System.currentTimeMillis();
        m_logger.d("doInBackground Entry");

        // Only the first parameter is read, so at least one must be passed or indexing throws.
        DSGetShareFileConnectorParams connectorParams = params[0];
        DSClientExecutionContext executionContext = this.getExecutionContext();
        // The client comes from the profile for this task's execution context, and that same
        // context is passed into the request.
        ShareFileConnectorServiceClient client = m_profileData.getShareFileConnectorServiceClient(executionContext);

        DSShareFileConnectorResult result = new DSShareFileConnectorResult();

        try
        {
            // On success the connector text is stored; on an exception it is left unset and
            // processException records what went wrong.
            result.m_connector = client.GetShareFileConnector(executionContext, connectorParams.m_appId);
        }
        catch (DeliveryServicesException e)
        {
            // Only DeliveryServicesException is caught; the client already wraps URL and I/O
            // errors in that type.
            result.processException(e);
        }

        m_logger.d("doInBackground complete time = " + (System.currentTimeMillis() - startTime) + " ms");
        return result;
    }

    @Override
    protected void onPostExecute(DSShareFileConnectorResult result)
    {
        // Any status other than StatusSuccess goes to the failure callback.
        if (result.asyncTaskResult != AsyncTaskStatus.StatusSuccess)
        {
            m_completionCallback.onGetShareFileConnectorTaskFailure(result, m_profileData);
        }
        else
        {
            m_completionCallback.onGetShareFileConnectorTaskSuccess(result, m_profileData);
        }
    }
}
