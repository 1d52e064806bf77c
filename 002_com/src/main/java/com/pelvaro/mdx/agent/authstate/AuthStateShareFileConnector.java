package com.pelvaro.mdx.agent.authstate;

import com.pelvaro.mdx.agent.Logger;
import com.pelvaro.mdx.agent.interfaces.IMDXAgentCallback;
import com.pelvaro.mdx.agent.interfaces.MDXAgentParams;
import com.pelvaro.mdx.agent.interfaces.MDXAgentResult;
import com.pelvaro.mdx.agent.subsystem.MDXAgent;
import com.pelvaro.work.MAM.AuthenticateToStoreThread;
import com.pelvaro.work.MAM.IAuthHandler;

/**
 * State that fetches ShareFile connector info and stores the whole result bundle in authInfo.
 */
public class AuthStateShareFileConnector extends AuthState implements IMDXAgentCallback {
	private static final Logger m_logger = Logger.getLogger(AuthStateShareFileConnector.class);
	private static final int TIMEOUT_MS = 10000; // * 10sec timeout *//
	private MDXAgentResult mResult = null;

	public AuthStateShareFileConnector() {
	}

	@Override
	public void execute(AuthenticateToStoreThread connector, IAuthHandler handler) {
		mResult = null;
		synchronized (mObject) {
			// * Section to let the handler know we are about to add a message into its message queue *//
			handler.doShareFileConnector(connector);
			// * Wait up to 10 seconds while connector thread waits for message queue *//
			waitHere(TIMEOUT_MS);
		}

		// Null after a timeout or onCancel; both cases remove GetShareFileConnector and continue.
		if (null != mResult) {
			if (mResult.isSuccess()) {
				connector.getParams().removeOperation(
						MDXAgentParams.AuthenticateToStoreOperations.GetShareFileConnector);
				connector.getParams().authInfo.wShareFileConnector = mResult.bundle;
				connector.setNextOptionalAuthState();
			} else {
				// True means retry: the operation stays queued and no next state is set here.
				if (!connector.setAsyncTaskResult(mResult)) {
					// * User doesn't want to retry, so do next state *//
					connector.getParams().removeOperation(
							MDXAgentParams.AuthenticateToStoreOperations.GetShareFileConnector);
				}
			}
		} else {
			// * Move on to the optional next state *//
			connector.getParams().removeOperation(
					MDXAgentParams.AuthenticateToStoreOperations.GetShareFileConnector);
			connector.setNextOptionalAuthState();
		}
	}

	public void executeUI(AuthenticateToStoreThread connector) {
		// The return value is ignored; without a callback, execute resumes after TIMEOUT_MS.
		MDXAgent.agent.asyncTaskAPIs().getShareFileConnector(connector.getParams(), this);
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
		// Leaves mResult null, which is handled like a timeout.
		m_logger.w("Cancelled ");
		stopWaiting();
	}
}
