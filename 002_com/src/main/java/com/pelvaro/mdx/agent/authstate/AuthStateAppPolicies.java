/*
 * Fetches app policies for the authentication thread and waits up to one minute for them. A
 * successful result with a bundle supplies the policies XML, the device and app state, and the
 * update time, then moves to the next optional step. A failed result is passed to
 * thread.setAsyncTaskResult, and GetPolicies is removed only when that call returns false. A
 * timeout or cancel leaves mResult null, which sets CANCELLED and ends the flow.
 */
package com.pelvaro.mdx.agent.authstate;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;
import com.pelvaro.mdx.agent.Logger;
import com.pelvaro.mdx.agent.interfaces.IMDXAgentCallback;
import com.pelvaro.mdx.agent.interfaces.MDXAgentParams;
import com.pelvaro.mdx.agent.interfaces.MDXAgentResult;
import com.pelvaro.mdx.agent.subsystem.MDXAgent;
import com.pelvaro.work.MAM.AuthenticateToStoreThread;
import com.pelvaro.work.MAM.IAuthHandler;

import java.nio.ByteBuffer;
import java.util.Calendar;

public class AuthStateAppPolicies extends AuthState implements IMDXAgentCallback {
	private static final Logger m_logger = Logger.getLogger(AuthStateAppPolicies.class);

    private static final int TIMEOUT_MS = 60000;		// Wait 1 minute for App Policies to be retrieved

    private MDXAgentResult mResult;

    @Override
    public void execute(AuthenticateToStoreThread thread, IAuthHandler handler) {
        // Cleared so an old XML never survives a failed or timed-out fetch.
        thread.getParams().policiesXML = null;

        mResult = null;

        synchronized (mObject) {
            handler.doAppPolicyUpdates(thread);
            waitHere(TIMEOUT_MS);
        }

        if (mResult != null) {
            thread.getParams().authInfo.setAuthResult(mResult.asyncTaskStatus);
            if (mResult.isSuccess() && mResult.bundle != null) {
                if (mResult.bundle.containsKey("policiesXML")) {
                    thread.getParams().policiesXML = mResult.bundle.getString("policiesXML");

                    // Record the time at which policies were last updated
                    byte[] data = ByteBuffer.allocate(64).putLong(Calendar.getInstance().getTimeInMillis()).array();
                    MDXAgent.agent.secretVaultAPIs().setGenericVaultValue(thread.getParams().context, "updatedTime", data);
                }

                thread.getParams().authInfo.deviceState = mResult.getDeviceState();
                thread.getParams().authInfo.appState = mResult.getAppState();

                thread.getParams().removeOperation(MDXAgentParams.AuthenticateToStoreOperations.GetPolicies);
                // done with policies, continue with the next specified operation
                thread.setNextOptionalAuthState();
            } else {
                // A true return keeps GetPolicies in the operation list.
                if(!thread.setAsyncTaskResult(mResult)) {
                    thread.getParams().removeOperation(MDXAgentParams.AuthenticateToStoreOperations.GetPolicies);
                }
            }
        }
        else {
            thread.getParams().authInfo.setAuthResult(MAMAppInfo.AuthResult.CANCELLED);
            thread.setNextState(null);
        }
    }

	public void executeUI(AuthenticateToStoreThread thread) {
		// If the request cannot be started, no callback will arrive, so the gate is opened here
		// rather than waiting out the full minute.
		if (!MDXAgent.agent.asyncTaskAPIs().getPolicies(thread.getParams(), this)) {
			m_logger.w("Failed to start policy refresh");
			stopWaiting();
		}
	}
	
	@Override
	public void onSuccess(MDXAgentResult r) {
		m_logger.d(MSG_SUCCESS);
		mResult = r;
		// iResult is set to 0 on success and to 1 on failure before execute is released.
		mResult.iResult = 0;
		stopWaiting();
	}

	@Override
	public void onFailure(MDXAgentResult r) {
		m_logger.e(MSG_FAILURE + r.asyncTaskStatus);
        mResult = r;
        mResult.iResult = 1;
		stopWaiting();
	}

	@Override
	public void onCancel() {
		m_logger.w(MSG_CANCELLED);
		stopWaiting();
	}

}
