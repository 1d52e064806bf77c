/*
 * Fetches a one-time access gateway URL as one step of the store authentication thread. execute
 * asks the handler to start the request, then blocks with no time limit until a callback opens the
 * gate. On success the result bundle is copied into authInfo and the flow moves to the next
 * optional step. On failure or cancel the flow stops. The GetAGOneTimeUrl operation is removed in
 * every case.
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

import java.net.URL;

public class AuthStateAGTicketing extends AuthState implements IMDXAgentCallback {
	private static final Logger m_logger = Logger.getLogger(AuthStateAGTicketing.class);
	private MDXAgentResult mResult;

	// Get the One Time Url for the AccessGateway
	public void execute(AuthenticateToStoreThread thread, IAuthHandler handler) {

		// Cleared first so a result left over from an earlier run cannot be taken as this run's
		// answer.
		mResult = null;

		m_logger.d("AuthState fetching Client Certificate");

		synchronized (mObject) {
			handler.doGetAGTicketingUrl(thread);
			waitHere();
		}

		if (mResult != null) {
			if (mResult.isSuccess()) {
				thread.getParams().authInfo.wResponseBundle = mResult.bundle;
				URL url = (URL) mResult.bundle.getSerializable("URL");
				if (url != null)
					thread.getParams().authInfo.wResponseBundle = mResult.bundle;
				thread.getParams().removeOperation(MDXAgentParams.AuthenticateToStoreOperations.GetAGOneTimeUrl);
				thread.setNextOptionalAuthState();
			} else {
				thread.setNextState(null);
				thread.getParams().removeOperation(MDXAgentParams.AuthenticateToStoreOperations.GetAGOneTimeUrl);
			}
		} else {
			// onCancel stores nothing, so a null result here is reported as CANCELLED.
			thread.getParams().authInfo.setAuthResult(MAMAppInfo.AuthResult.CANCELLED);
			thread.getParams().removeOperation(MDXAgentParams.AuthenticateToStoreOperations.GetAGOneTimeUrl);
            thread.setNextState(null);
		}
	}

	public void executeUI(AuthenticateToStoreThread thread) {
		MDXAgent.agent.asyncTaskAPIs().getAGTicketing(thread.getParams(), this);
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
