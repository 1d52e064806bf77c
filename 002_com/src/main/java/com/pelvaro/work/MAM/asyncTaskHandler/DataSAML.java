/*
 * Fetches a SAML token for the package named in the params and passes the outcome to the
 * IMDXAgentCallback. execute first checks that a device management entry exists, then starts a
 * GetSAMLTokenTask with this object as the task's callback. The task later calls one of the three
 * callback methods, which fill the shared mdxResult and forward success, failure or cancel. When
 * execute returns false no task was started, so none of these callbacks follow.
 */
package com.pelvaro.work.MAM.asyncTaskHandler;

import android.content.Context;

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
import com.pelvaro.work.deliveryservices.sharefiletokenservice.asynctasks.GetSAMLTokenTask;
import com.pelvaro.work.deliveryservices.sharefiletokenservice.asynctasks.callbacks.GetSAMLTokenTaskCallback;
import com.pelvaro.work.deliveryservices.sharefiletokenservice.asynctasks.parameters.GetSAMLTokenTaskParams;
import com.pelvaro.work.deliveryservices.sharefiletokenservice.results.SAMLTokenResult;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileData;

//
// Retrieves the data SAML token for an app.
// Fails right away if no device management entry is available.
//

public class DataSAML implements GetSAMLTokenTaskCallback
{
    private final static Logger m_logger = Logger.getLogger(DeviceCheck.class);

    private MDXAgentParams                  params;
    private IMDXAgentCallback               callbacks;
    /**
     * One result per instance, filled by whichever callback the task invokes and then handed to
     * callbacks.
     */
    private MDXAgentResult                  mdxResult = new MDXAgentResult();

    public DataSAML(MDXAgentParams params, IMDXAgentCallback callback)
    {
        this.params = params;
        this.callbacks = callback;
    }

    /**
     * Returns true as soon as the token task is started, before any token arrives, and false only
     * when no device management id is stored.
     */
    public boolean execute(IUIActivityCallback callback, AsyncTaskEventSinks.UIEventSink uiEventSink) 
    {
        m_logger.i("Execute for " + params.pkgName);
        Context context = params.context.getApplicationContext();

        boolean bSyncTaskLaunched = true;
        AndroidDatabaseHelper helper = AndroidDatabaseHelper.getHelper(context);
        // A value of -1 means no device management row exists for this profile.
        int shareFileInfoId = DeviceManagementTableHelper.getDeviceManagementId(helper);
        
        if (shareFileInfoId == -1)
        {
            m_logger.e("Services information not available for this profile");
            bSyncTaskLaunched = false;
        }
        else
        {
            // Get the shareFileDeviceID from the params object
            String ShareFileDeviceId = params.shareFileDeviceId;

            // The profile data and custom args are cast from the untyped authInfo fields, so they
            // must really be ProfileData and AuthCustomArgs or a ClassCastException follows.
            GetSAMLTokenTaskParams taskParams =
                new GetSAMLTokenTaskParams((ProfileData) params.authInfo.wProfileData, ShareFileDeviceId);

            GetSAMLTokenTask uiTask = new GetSAMLTokenTask(callback, context,
                (AuthCustomArgs) params.authInfo.authCustomArgs, uiEventSink, true, this, (ProfileData) params.authInfo.wProfileData);
            // Runs asynchronously; the outcome comes back through the onDataSAMLtoken callbacks
            // below.
            uiTask.execute(taskParams);
        }

        // The helper is only needed for the id lookup above, so it is closed on both branches.
        helper.close();

        return bSyncTaskLaunched;
    }

    /**
     * GetSAML Token Callback
     */
    @Override public void onDataSAMLtokenGetTaskSucceeded(String tokenXML, SAMLTokenResult result, ProfileData profileData) 
    {
        m_logger.d("Success for " + params.pkgName);

        // A null token result is still reported as success, but with a null result object, so
        // receivers of onSuccess must allow for null.
        if (result == null)
        {
            callbacks.onSuccess(null);
        }
        else
        {
            mdxResult.asyncTaskStatus = AsyncTaskStatus.StatusSuccess;
            // The bundle key "samlToken" is filled from the result's token XML, not from the
            // tokenXML argument.
            mdxResult.bundle.putString("samlToken", result.m_tokenXML);
            callbacks.onSuccess(mdxResult);
        }
    }
    
    @Override public void onDataSAMLtokenGetTaskFailed(SAMLTokenResult result, ProfileData profileData) 
    {
        m_logger.e("Failed for " + params.pkgName + " = " + result.asyncTaskResult);
        
        // The task's status is mapped to AsyncTaskStatus by matching enum names.
        mdxResult.asyncTaskStatus = AsyncTaskStatus.fromString(result.asyncTaskResult.name());

 		mdxResult.exception = result.exception;
        MDXAuthHelper.isSFAuthException(params, result.exception);
        callbacks.onFailure(mdxResult);
    }
    @Override public void onDataSAMLtokenGetTaskCancelled(ProfileData profileData) 
    {
    	m_logger.w("Cancelled for " + params.pkgName);
        callbacks.onCancel();
    }
}
