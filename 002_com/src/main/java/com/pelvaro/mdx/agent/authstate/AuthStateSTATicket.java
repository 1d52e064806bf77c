package com.pelvaro.mdx.agent.authstate;

import com.pelvaro.mdx.agent.Logger;
import com.pelvaro.mdx.agent.interfaces.IMDXAgentCallback;
import com.pelvaro.mdx.agent.interfaces.MDXAgentParams;
import com.pelvaro.mdx.agent.interfaces.MDXAgentResult;
import com.pelvaro.mdx.agent.subsystem.MDXAgent;
import com.pelvaro.mdx.agent.subsystem.Utils;
import com.pelvaro.work.MAM.AuthenticateToStoreThread;
import com.pelvaro.work.MAM.IAuthHandler;

/**
 * State that fetches an STA ticket and stores it in authInfo and through Utils.
 */
public class AuthStateSTATicket extends AuthState implements IMDXAgentCallback {
	private static final Logger m_logger = Logger.getLogger(AuthStateSTATicket.class);
	private static final int TIMEOUT_MS = 10000; // * 10sec timeout *//
	private MDXAgentResult mResult = null;
	public AuthStateSTATicket() {
	}

	@Override
	public void execute(AuthenticateToStoreThread connector, IAuthHandler handler) {
		mResult = null;
		synchronized (mObject) {
			// * Section to let the handler know we are about to add a message into its message queue *//
			handler.doSTATicket(connector);
			// * Wait up to 10 seconds while connector thread waits for message queue *//
			waitHere(TIMEOUT_MS);
		}

		if (null != mResult) {
			if (mResult.isSuccess()) {
				connector.getParams().removeOperation(
						MDXAgentParams.AuthenticateToStoreOperations.GetSTATicket);
				// Bundle.getString returns null when the key is absent, and that null is then
				// stored in both places.
				String ticket = mResult.bundle.getString("staTicket");
				connector.getParams().authInfo.wSTATicket = ticket;
				Utils.setStaTicket(connector.getParams().context, ticket);
				connector.setNextOptionalAuthState();
			} else {
				// A retry keeps GetSTATicket queued and sets no next state here.
				if (!connector.setAsyncTaskResult(mResult)) {
					// * User doesn't want to retry, so do next state *//
					connector.getParams().removeOperation(
							MDXAgentParams.AuthenticateToStoreOperations.GetSTATicket);
				}
				// * else User wants to try again *//
			}
		} else {
			// * Move on to optional next state *//
			connector.getParams().removeOperation(
					MDXAgentParams.AuthenticateToStoreOperations.GetSTATicket);
			// A timeout or cancel skips the ticket and continues; authInfo.wSTATicket is not
			// touched.
			connector.setNextOptionalAuthState();
		}
	}

	public void executeUI(AuthenticateToStoreThread connector) {
		// The return value is ignored; without a callback, execute resumes after TIMEOUT_MS (10000
		// ms).
		MDXAgent.agent.asyncTaskAPIs().getSTA(connector.getParams(), this);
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
