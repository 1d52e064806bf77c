package com.pelvaro.mdx.agent.authstate;

import com.pelvaro.mdx.agent.Logger;
import com.pelvaro.mdx.agent.interfaces.IMDXAgentCallback;
import com.pelvaro.mdx.agent.interfaces.MDXAgentParams;
import com.pelvaro.mdx.agent.interfaces.MDXAgentResult;
import com.pelvaro.mdx.agent.subsystem.MDXAgent;
import com.pelvaro.work.MAM.AuthenticateToStoreThread;
import com.pelvaro.work.MAM.IAuthHandler;

/**
 * State that reads the session state; it always continues and has no retry path.
 */
public class AuthStateSessionCheck extends AuthState implements IMDXAgentCallback {
	private static final Logger m_logger = Logger.getLogger(AuthStateSessionCheck.class);
	private static final int TIMEOUT_MS = 10000; // * 10sec timeout *//
	private MDXAgentResult mResult = null;

	public AuthStateSessionCheck() {
	}

	@Override
	public void execute(AuthenticateToStoreThread connector, IAuthHandler handler) {
		mResult = null;
		synchronized (mObject) {
			// * Section to let the handler know we are about to add a message into its message queue *//
			handler.doSessionCheck(connector);
			// * Wait up to 10 seconds while connector thread waits for message queue *//
			waitHere(TIMEOUT_MS);
		}

		if (null != mResult) {
			// Read from failures as well as successes; Bundle.getInt returns 0 when the key is
			// absent.
			connector.getParams().sessionError = mResult.bundle.getInt("sessionState");
		} else {
			// No result (timeout or cancel) is recorded as 1.
			connector.getParams().sessionError = 1;
		}
		// * Move on to the next state *//
		connector.getParams().removeOperation(
				MDXAgentParams.AuthenticateToStoreOperations.GetSessionCheck);
		connector.setNextOptionalAuthState();
	}

	public void executeUI(AuthenticateToStoreThread connector) {
		// The return value is ignored; without a callback, execute resumes after at most
		// TIMEOUT_MS.
		MDXAgent.agent.asyncTaskAPIs().getSessionCheck(connector.getParams(), this);
	}

	@Override
	public void onSuccess(MDXAgentResult result) {
		m_logger.d("Success ");
		mResult = result;
		stopWaiting();
	}

	@Override
	public void onFailure(MDXAgentResult result) {
		m_logger.e("Failure " + result.asyncTaskStatus);
		mResult = result;
		stopWaiting();
	}

	@Override
	public void onCancel() {
		m_logger.w("Cancelled ");
		stopWaiting();
	}
}
