/*
 * Bridges an MDX agent request for a resource refresh to the delivery-services resources download
 * task and reports the outcome back to the agent. The constructor stores the request parameters
 * and the agent callback. execute then launches the download with this object as its completion
 * callback, and each download callback forwards to the matching agent callback. Success and
 * failure fill the shared result object with the task status and a numeric code, 0 or 1;
 * cancellation reports no result.
 */
package com.pelvaro.work.MAM.asyncTaskHandler;

import com.pelvaro.mdx.agent.interfaces.IMDXAgentCallback;
import com.pelvaro.mdx.agent.interfaces.MDXAgentParams;
import com.pelvaro.mdx.agent.interfaces.MDXAgentResult;
import com.pelvaro.mdx.agent.subsystem.enums.AsyncTaskStatus;
import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.MAM.MDXAuthHelper;
import com.pelvaro.work.asynctask.AsyncTaskLauncher;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.authmanager.storefront.AuthCustomArgs;
import com.pelvaro.work.deliveryservices.DeliveryServicesResult;
import com.pelvaro.work.deliveryservices.asynctasks.DSResourcesTask;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileData;

/**
 * A class to handle the AsyncTask for Resource Refresh in MDX.
 */
public class ResourceRefresh implements
        DSResourcesTask.DSResourcesDownloadCallback {
    /** logger */
    private final static Logger m_logger = Logger
            .getLogger(ResourceRefresh.class);

    /** MDX agent callbacks */
    private MDXAgentParams params;
    private IMDXAgentCallback callbacks;
    /**
     * A single result instance per handler, filled in by whichever download callback fires and
     * then handed to the agent callback.
     */
    private MDXAgentResult mdxResult = new MDXAgentResult();

    public ResourceRefresh(MDXAgentParams params,
            IMDXAgentCallback iMDXAgentCallback) {
        this.params = params;
        this.callbacks = iMDXAgentCallback;
    }

    /**
     * Launch the Resource Refresh Async Task
     * 
     * @param uiCallback
     * @param m_uiEventSink
     * @return true if the task is started
     */
    public boolean execute(IUIActivityCallback uiCallback,
            AsyncTaskEventSinks.UIEventSink m_uiEventSink) {
        m_logger.i("Execute for " + params.pkgName);

        // Profile data and custom auth args arrive untyped in params.authInfo and are cast here,
        // so a different runtime type throws ClassCastException before anything is launched.
        AsyncTaskLauncher.launchGetResourcesDeliveryServicesTask(
                (ProfileData) params.authInfo.wProfileData, uiCallback,
                params.context.getApplicationContext(),
                (AuthCustomArgs) params.authInfo.authCustomArgs,
                m_uiEventSink, this);
        // Returns true as soon as the launch call returns, without waiting for the task; the
        // outcome reaches the agent only through the callbacks below.
        return true;
    }

    @Override
    public void onResourcesDownloadSucceeded(
            DeliveryServicesResult resourcesTaskResult, ProfileData profileData) {
        m_logger.d("Success for " + params.pkgName);

        // Maps the task result enum to the agent's status enum by constant name, so both enums
        // need matching names.
        mdxResult.asyncTaskStatus = AsyncTaskStatus.fromString(resourcesTaskResult.asyncTaskResult.name());
        mdxResult.iResult = 0;
        callbacks.onSuccess(mdxResult);
    }

    @Override
    public void onResourcesDownloadFailed(
            DeliveryServicesResult resourcesTaskResult, ProfileData profileData) {
        m_logger.e("Failure for " + params.pkgName + " = " +
        		resourcesTaskResult.asyncTaskResult);

        mdxResult.asyncTaskStatus = AsyncTaskStatus.fromString(resourcesTaskResult.asyncTaskResult.name());
		mdxResult.exception = resourcesTaskResult.exception;
		// Checks the failure's exception against the storefront-auth case, using the request
		// parameters, before the failure is reported.
		MDXAuthHelper.isSFAuthException(params, resourcesTaskResult.exception);
		
        mdxResult.iResult = 1;
        callbacks.onFailure(mdxResult);
    }

    @Override
    public void onResourcesDownloadCancelled(ProfileData profileData) {
        m_logger.w("Cancelled for " + params.pkgName);
        callbacks.onCancel();
    }

}
