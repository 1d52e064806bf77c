package com.pelvaro.mdx.agent.authstate;

import com.pelvaro.mdx.agent.Logger;
import com.pelvaro.mdx.agent.interfaces.IMDXAgentCallback;
import com.pelvaro.mdx.agent.interfaces.MDXAgentParams;
import com.pelvaro.mdx.agent.interfaces.MDXAgentResult;
import com.pelvaro.mdx.agent.subsystem.MDXAgent;
import com.pelvaro.work.MAM.AuthenticateToStoreThread;
import com.pelvaro.work.MAM.IAuthHandler;

/**
 * State that runs the app subscription; subscribeProfileId is reset to -1 whenever SubscribeApp is
 * removed.
 */
public class AuthStateSubscribe extends AuthState implements IMDXAgentCallback {
	private static final Logger m_logger = Logger.getLogger(AuthStateSubscribe.class);
	private static final int TIMEOUT_MS = 10000; // * 10sec timeout *//
	private MDXAgentResult mResult;

	public AuthStateSubscribe() {
	}

	@Override
	public void execute(AuthenticateToStoreThread connector, IAuthHandler handler) {
		mResult = null;
		synchronized (mObject) {
			// * Section to let the handler know we are about to add a message into its message queue *//
			handler.doSubscriptionTask(connector);
			// * Wait up to 10 seconds while connector thread waits for message queue *//
			waitHere(TIMEOUT_MS);
		}

		if (null != mResult) {
			if (mResult.isSuccess()) {
				connector.getParams().removeOperation(
						MDXAgentParams.AuthenticateToStoreOperations.SubscribeApp);
				// Reset together with the removal of SubscribeApp so that the two stay in step.
				connector.getParams().subscribeProfileId = -1;
				connector.setNextOptionalAuthState();
			} else {
				// On retry, both SubscribeApp and subscribeProfileId are kept for the next
				// attempt.
				if (!connector.setAsyncTaskResult(mResult)) {
					// * User doesn't want to retry, so do next state *//
					connector.getParams().removeOperation(
							MDXAgentParams.AuthenticateToStoreOperations.SubscribeApp);
					connector.getParams().subscribeProfileId = -1;
				}
				// * else User wants to try again *//
			}
		} else {
			// * timeout will go to the next state *//
			m_logger.d("Got no result");
			// A timeout or onCancel is handled the same way as giving up.
			connector.getParams().removeOperation(
					MDXAgentParams.AuthenticateToStoreOperations.SubscribeApp);
			connector.getParams().subscribeProfileId = -1;
			connector.setNextOptionalAuthState();
		}
	}

	public void executeUI(AuthenticateToStoreThread connector) {
		// The return value is ignored; without a callback, execute resumes after TIMEOUT_MS (10000
		// ms).
		MDXAgent.agent.asyncTaskAPIs().getSubscription(connector.getParams(), this);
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
