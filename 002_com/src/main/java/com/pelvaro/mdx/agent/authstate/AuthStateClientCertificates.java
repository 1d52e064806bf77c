/*
 * Fetches client certificates for the store authentication thread, waiting at most ten seconds for
 * a callback. Success copies the result bundle into authInfo.wResponseBundle, removes
 * GetClientCerts and moves to the next optional step. Failure hands the result to
 * thread.setAsyncTaskResult and removes the operation only if that call returns false. A timeout
 * or cancel leaves mResult null, so the operation is removed and the flow stops with a null next
 * state.
 */
package com.pelvaro.mdx.agent.authstate;

import com.pelvaro.mdx.agent.Logger;
import com.pelvaro.mdx.agent.interfaces.IMDXAgentCallback;
import com.pelvaro.mdx.agent.interfaces.MDXAgentParams;
import com.pelvaro.mdx.agent.interfaces.MDXAgentResult;
import com.pelvaro.mdx.agent.subsystem.MDXAgent;
import com.pelvaro.work.MAM.AuthenticateToStoreThread;
import com.pelvaro.work.MAM.IAuthHandler;

public class AuthStateClientCertificates extends AuthState implements IMDXAgentCallback {
    private static final Logger m_logger = Logger.getLogger(AuthStateClientCertificates.class);
    private static final int TIMEOUT_MS = 10000;		// Wait 10 seconds for a client certificate to be found
    private MDXAgentResult mResult;


    @Override
    public void execute(AuthenticateToStoreThread thread, IAuthHandler handler) {

        // Reset so only a callback from this run can fill it; if none arrives within the timeout,
        // it stays null.
        mResult = null;

        m_logger.d("AuthState fetching Client Certificate");

        synchronized (mObject) {
            handler.doGetClientCertificates(thread);
            waitHere(TIMEOUT_MS);
        }

        if (mResult != null) {
            if (mResult.isSuccess()) {
                thread.getParams().authInfo.wResponseBundle = mResult.bundle;

                thread.getParams().removeOperation(MDXAgentParams.AuthenticateToStoreOperations.GetClientCerts);
                // done with getting client certificates, continue with the next specified operation
                thread.setNextOptionalAuthState();
            }
            else {
                if(!thread.setAsyncTaskResult(mResult)) {
                    thread.getParams().removeOperation(MDXAgentParams.AuthenticateToStoreOperations.GetClientCerts);
                }
            }
        }
        else {
            // Reached on a timeout or on onCancel, both of which leave mResult null.
            thread.getParams().removeOperation(MDXAgentParams.AuthenticateToStoreOperations.GetClientCerts);
            thread.setNextState(null);
        }
    }

    public void executeUI(AuthenticateToStoreThread thread) {
        MDXAgent.agent.asyncTaskAPIs().getClientCert(thread.getParams(), this);
    }

    @Override
    public void onSuccess(MDXAgentResult r) {
        m_logger.d(MSG_SUCCESS);
        mResult = r;
        stopWaiting();
    }

    @Override
    public void onFailure(MDXAgentResult r) {
        m_logger.e(MSG_FAILURE + r.asyncTaskStatus);
        mResult = r;
        stopWaiting();
    }

    @Override
    public void onCancel() {
        m_logger.w(MSG_CANCELLED);
        stopWaiting();
    }
}
