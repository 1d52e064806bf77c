/*
 * Supplies a client certificate bundle for a managed app, from the profile's certificate cache
 * when possible and otherwise from the server. A cache hit reports success at once. A miss starts
 * DSClientCertGetTask with this object as its callback, and the task's outcome reaches one of the
 * three callback methods.
 */
package com.pelvaro.work.MAM.asyncTaskHandler;

import com.pelvaro.mdx.agent.interfaces.IMDXAgentCallback;
import com.pelvaro.mdx.agent.interfaces.MDXAgentParams;
import com.pelvaro.mdx.agent.interfaces.MDXAgentResult;
import com.pelvaro.mdx.agent.subsystem.enums.AsyncTaskStatus;
import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.MAM.MDXAuthHelper;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.authmanager.storefront.AuthCustomArgs;
import com.pelvaro.work.deliveryservices.clientcert.ClientCertResult;
import com.pelvaro.work.deliveryservices.clientcert.asynctask.DSClientCertGetTask;
import com.pelvaro.work.deliveryservices.clientcert.asynctask.result.DSClientCertGetTaskResult;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileData;

public class ClientCert implements DSClientCertGetTask.DSClientCertGetTaskCallback {
    private static final Logger m_logger = Logger.getLogger(ClientCert.class);
    MDXAgentParams params;
    MDXAgentResult mdxResult = new MDXAgentResult();
    IMDXAgentCallback callbacks;

    public ClientCert(MDXAgentParams params, IMDXAgentCallback callbacks) {
        this.params = params;
        this.callbacks = callbacks;
    }

    public boolean execute(IUIActivityCallback uiActivityCB, AsyncTaskEventSinks.UIEventSink uiEventSink) {
        m_logger.i("Execute for "+params.pkgName);

        // Check if cached certificate is available
        String certLabel = params.certLabel;
        // The cache is looked up by the label the app asked for, and the same label is sent to the
        // server on a miss.
        ClientCertResult cachedCert = ((ProfileData)params.authInfo.wProfileData).getClientCacheMgr().getCert(certLabel);

        // The assignment inside the condition stores the cached bundle in the result. If
        // createCertBundle returns null, the entry is treated as a miss and the server is asked.
        if (cachedCert!=null && (mdxResult.bundle = cachedCert.createCertBundle())!=null) {
            m_logger.d("from cache");
            mdxResult.asyncTaskStatus = AsyncTaskStatus.StatusSuccess;
            // On a cache hit, onSuccess runs synchronously before execute returns.
            callbacks.onSuccess(mdxResult);
        } else {
            m_logger.d("from server");
            DSClientCertGetTask task = new DSClientCertGetTask(uiActivityCB, params.context.getApplicationContext(),
                    (AuthCustomArgs)params.authInfo.authCustomArgs,  (ProfileData)params.authInfo.wProfileData,
                    uiEventSink, this);
            task.execute(certLabel);
        }
        // Returns true on both paths: either a result was already delivered or the task was
        // started.
        return true;
    }

    @Override
    public void onClientCertGetTaskCancelled(ProfileData profileData)
    {
        m_logger.w("Cancelled for "+params.pkgName);
        callbacks.onCancel();
    }

    @Override
    public void onClientCertGetTaskSuccess(DSClientCertGetTaskResult certGetResult, ProfileData profileData)
    {
        m_logger.d("Success for "+params.pkgName);
        mdxResult.asyncTaskStatus = AsyncTaskStatus.fromString(certGetResult.asyncTaskResult.name());
        // The bundle is rebuilt from the server's certificate result, and the status comes from
        // the task enum by constant name.
        mdxResult.bundle = certGetResult.mResult.createCertBundle();
        callbacks.onSuccess(mdxResult);
    }

    @Override
    public void onClientCertGetTaskFailed(DSClientCertGetTaskResult certGetResult, ProfileData profileData)
    {
        m_logger.e("Failed for "+params.pkgName+" = "+certGetResult.asyncTaskResult);
        mdxResult.asyncTaskStatus = AsyncTaskStatus.fromString(certGetResult.asyncTaskResult.name());
        mdxResult.exception = certGetResult.exception;

        // Failures pass through MDXAuthHelper.isSFAuthException with the params and the exception
        // before onFailure is called.
        MDXAuthHelper.isSFAuthException(params,certGetResult.exception);
        callbacks.onFailure(mdxResult);
    }
}
