/*
 * Fetches resources as one step of the store sign-in flow. execute asks the handler to schedule
 * retrieval, then waits on mObject for up to 90 seconds. Meanwhile executeUI starts the async
 * request, and onSuccess or onFailure store the outcome in mResult before releasing the wait. That
 * outcome decides whether the GetResources operation is dropped and which state runs next.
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

public class AuthStateResources extends AuthState implements IMDXAgentCallback {
	private static final Logger m_logger = Logger.getLogger(AuthStateResources.class);
	private static final int TIMEOUT_MS = 90000; // * 90sec timeout *//
	private MDXAgentResult mResult;

	public AuthStateResources() {
	}

	@Override
	public void execute(AuthenticateToStoreThread connector, IAuthHandler handler) {
		m_logger.d("Executing");
		// Cleared on each run so a result from an earlier attempt is not mistaken for this one.
		mResult = null;

		synchronized (mObject) {

			// * Go to command queue and get resources *//
			handler.doResourcesRetrieval(connector);

			// * Wait on queue operation now *//
			waitHere(TIMEOUT_MS);
		}

		// mResult stays null after a timeout, after onCancel, or when executeUI cannot start the
		// request; all three set CANCELLED, drop the operation and move on.
		if (null != mResult) {
			connector.getParams().authInfo.setAuthResult(mResult.asyncTaskStatus);
			if (mResult.isSuccess()) {
				connector.getParams().removeOperation(
						MDXAgentParams.AuthenticateToStoreOperations.GetResources);
				connector.getParams().isGotResources = true;
				connector.setNextOptionalAuthState();
			} else {
				// When setAsyncTaskResult returns true, the operation is kept and no next state is
				// set, so this step can run again.
				if (!connector.setAsyncTaskResult(mResult)) {
					// * User doesn't want to retry, so do next state *//
					connector.getParams().removeOperation(
							MDXAgentParams.AuthenticateToStoreOperations.GetResources);
					connector.getParams().authInfo.wRefreshResult = MAMAppInfo.RefreshResult.UNAVAILABLE;
				}
				// * else User wants to try again *//
			}
		} else {
			// * timeout will go to the next state*//
			connector.getParams().authInfo.setAuthResult(MAMAppInfo.AuthResult.CANCELLED);
			connector.getParams().removeOperation(
					MDXAgentParams.AuthenticateToStoreOperations.GetResources);
			connector.setNextOptionalAuthState();
		}
	}

	public void executeUI(AuthenticateToStoreThread connector) {
		// Releasing the wait when the request cannot start keeps execute from blocking for the
		// full 90 seconds.
		if (!MDXAgent.agent.asyncTaskAPIs().getResources(connector.getParams(), this)) {
			m_logger.w("Failed to start refresh of resources");
			stopWaiting();
		}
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
