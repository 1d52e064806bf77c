/*
 * Runs a ShareFile SAML token fetch as a background task and reports the outcome to a completion
 * callback. onPreExecute optionally hooks a UI progress sink whose cancel path notifies the
 * callback. doInBackground asks the profile's token service client for the token XML unless
 * workspace integration is on, and onPostExecute chooses success or failure from the result. The
 * workspace flag is read once in the constructor, so the background and post-execute steps see the
 * same value, and m_deviceId is passed from the background step to the callback.
 */
package com.pelvaro.work.deliveryservices.sharefiletokenservice.asynctasks;

import android.content.Context;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.asynctask.BaseAsyncTask;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.authmanager.storefront.AuthCustomArgs;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.sharefiletokenservice.ShareFileTokenServiceClient;
import com.pelvaro.work.deliveryservices.sharefiletokenservice.asynctasks.callbacks.GetSAMLTokenTaskCallback;
import com.pelvaro.work.deliveryservices.sharefiletokenservice.asynctasks.parameters.GetSAMLTokenTaskParams;
import com.pelvaro.work.deliveryservices.sharefiletokenservice.results.SAMLTokenResult;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileData;

public class GetSAMLTokenTask extends BaseAsyncTask<GetSAMLTokenTaskParams, Void, SAMLTokenResult>
{
    GetSAMLTokenTaskCallback m_completionCallback;
    ProfileData              m_profileData;
    private static final Logger           m_logger = Logger.getLogger(GetSAMLTokenTask.class);
    private AsyncTaskEventSinks.UIEventSink m_uiCallback;
    private boolean                         m_showUIProgress;
    /**
     * Starts empty and is set only in doInBackground after the workspace check, so with workspace
     * integration on the success callback receives the empty string.
     */
    private String m_deviceId = "";
    private boolean m_workspaceIntegrationEnabled;

    public GetSAMLTokenTask(IUIActivityCallback uiActivityCallback, Context applicationContext, AuthCustomArgs authCustomArgs, AsyncTaskEventSinks.UIEventSink uiCallback, boolean showUIProgress, GetSAMLTokenTaskCallback completionCallback, ProfileData profileData)
    {
        super(uiActivityCallback, applicationContext, authCustomArgs);
        this.m_uiCallback = uiCallback;
        this.m_completionCallback = completionCallback;
        m_showUIProgress = showUIProgress;
        m_profileData = profileData;
        m_workspaceIntegrationEnabled = WorkUtils.isWorkspaceEnabled(getExecutionContext().getApplicationContext());
    }

    @Override
    protected void onPreExecute()
    {
        m_logger.d("onPreExecute");
        if (m_uiCallback != null)
        {
            // Wired only when a UI sink is given; on cancel the task is marked cancelled first,
            // then the completion callback is told, with the profile.
            m_uiCallback.onAysncTaskPreExecute(this, new AsyncTaskEventSinks.AsyncTaskCancelCallback()
            {

                @Override
                public void onCancelled()
                {

                    m_logger.d("onCancelled");
                    notifyOnCancel(true);
                    m_completionCallback.onDataSAMLtokenGetTaskCancelled(m_profileData);

                }
            }, m_showUIProgress);
        }
    }

    @Override
    protected SAMLTokenResult doInBackground(GetSAMLTokenTaskParams... data)
    {
        m_logger.d("doInBackground Entry");

        // If a workspace integration we won't use the SAML Service.
        if (m_workspaceIntegrationEnabled) {
            m_logger.i("GetSAMLTokenTask.doInBackground(): Skipping retrieval of SAML token from SF Token Service, as Workspace Integration is enabled.");
            return null;
        }

        // Only the first parameter is used, so at least one must be passed.
        GetSAMLTokenTaskParams downloadParams = data[0];
        SAMLTokenResult executionResult = new SAMLTokenResult();
        m_deviceId = downloadParams.m_ShareFileDeviceId;

        try
        {
            // If already cancelled, no request is made and the result goes back with no token XML
            // and no status set.
            if (!isCancelled())
            {
                //fetch the XML through the sharefile token service client
                DSClientExecutionContext executionContext = getExecutionContext();
                ShareFileTokenServiceClient shareFileTokenServiceClient =
                        downloadParams.m_profileData.getSFTokenServiceClient(executionContext);
                // A profile without a token service client yields StatusDataSSOInvalidSAMLResponse
                // instead of a request.
                if (shareFileTokenServiceClient != null)
                {
                    executionResult.m_tokenXML = shareFileTokenServiceClient.getDataSAMLToken(executionContext, m_deviceId);
                }
                else
                {
                    m_logger.e("SF Token Service has not been configured for this profile");
                    executionResult.setStatus(AsyncTaskStatus.StatusDataSSOInvalidSAMLResponse);
                }
            }
        }
        catch (DeliveryServicesException ex)
        {
            // Client errors are not rethrown; the result is handed the exception and still
            // returned.
            executionResult.processException(ex);
        }

        return executionResult;
    }

    @Override
    protected void onPostExecute(SAMLTokenResult result)
    {
        // Checked first because doInBackground returned null in this case, so result must not be
        // read; success is reported with a null result.
        if (m_workspaceIntegrationEnabled) {
            m_completionCallback.onDataSAMLtokenGetTaskSucceeded(m_deviceId, null, m_profileData);
        } else if ((result.Challenge == null) && (result.exception == null) && (result.m_tokenXML != null)) {
            m_logger.d("onPostExecute resources download succeeded");
            m_completionCallback.onDataSAMLtokenGetTaskSucceeded(m_deviceId, result, m_profileData);
        } else {
            m_completionCallback.onDataSAMLtokenGetTaskFailed(result, m_profileData);
        }
    }

}
