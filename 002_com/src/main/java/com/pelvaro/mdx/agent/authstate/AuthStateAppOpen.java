/*
 * Runs the upgrade step. It removes the Upgrade operation first, asks the handler to start the
 * upgrade, and waits with no time limit for a callback. Whatever the outcome, including cancel,
 * the flow then continues to the next optional step; the stored result is not read here.
 */
package com.pelvaro.mdx.agent.authstate;

import com.pelvaro.mdx.agent.Logger;
import com.pelvaro.mdx.agent.interfaces.IMDXAgentCallback;
import com.pelvaro.mdx.agent.interfaces.MDXAgentParams;
import com.pelvaro.mdx.agent.interfaces.MDXAgentResult;
import com.pelvaro.mdx.agent.subsystem.MDXAgent;
import com.pelvaro.work.MAM.AuthenticateToStoreThread;
import com.pelvaro.work.MAM.IAuthHandler;

public class AuthStateAppOpen extends AuthState implements IMDXAgentCallback {
	private static final Logger m_logger = Logger
			.getLogger(AuthStateAppOpen.class);
	private MDXAgentResult mResult;

	@Override
	public void execute(AuthenticateToStoreThread thread, IAuthHandler handler) {
		m_logger.d("execute");

		thread.getParams().removeOperation(
				MDXAgentParams.AuthenticateToStoreOperations.Upgrade);

		mResult = null;

		synchronized (mObject) {
			handler.doUpgrade(thread);
			waitHere();
		}

		thread.setNextOptionalAuthState();
	}

	public void executeUI(AuthenticateToStoreThread thread) {
		// A false return from getUpgrade means no callback will come, so the gate is opened here
		// to keep execute from blocking forever.
		if (!MDXAgent.agent.asyncTaskAPIs().getUpgrade(thread.getParams(), this))
			stopWaiting();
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
