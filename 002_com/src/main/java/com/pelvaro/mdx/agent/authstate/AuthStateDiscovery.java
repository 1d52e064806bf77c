/*
 * Runs network discovery, waiting up to 32 seconds for a callback. Only a successful result
 * continues to the next optional step. A failure, a timeout or a cancel all set
 * NETWORK_LOCATION_ERROR and end the flow with a null next state.
 */
package com.pelvaro.mdx.agent.authstate;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;
import com.pelvaro.mdx.agent.Logger;
import com.pelvaro.mdx.agent.interfaces.IMDXAgentCallback;
import com.pelvaro.mdx.agent.interfaces.MDXAgentResult;
import com.pelvaro.mdx.agent.subsystem.MDXAgent;
import com.pelvaro.work.MAM.AuthenticateToStoreThread;
import com.pelvaro.work.MAM.IAuthHandler;

public class AuthStateDiscovery extends AuthState implements IMDXAgentCallback {
	private static final Logger m_logger = Logger.getLogger(AuthStateDiscovery.class);
    private static final int TIMEOUT_MS =  32000; 	// Wait 32 seconds for network discovery to complete

    MDXAgentResult mResult;

	@Override
	public void execute(AuthenticateToStoreThread thread, IAuthHandler handler) {

		mResult = null;

		synchronized (mObject) {
			handler.doDiscovery(thread);
			waitHere(TIMEOUT_MS);
		}

		// A null result here means the 32-second wait ran out or onCancel fired.
		if(mResult != null) {
			if (!mResult.isSuccess()) {
				thread.getParams().authInfo.setAuthResult(MAMAppInfo.AuthResult.NETWORK_LOCATION_ERROR);
				thread.setNextState(null);
			} else{
	// done with discovery, continue with the next specified operation
				thread.setNextOptionalAuthState();
			}
		} else {
			thread.getParams().authInfo.setAuthResult(MAMAppInfo.AuthResult.NETWORK_LOCATION_ERROR);
			thread.setNextState(null);
		}
	}

	public void executeUI(AuthenticateToStoreThread thread) {
		MDXAgent.agent.asyncTaskAPIs().getNetworkDiscovery(thread.getParams(), this);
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
		// Clearing the result makes a cancel end the flow with NETWORK_LOCATION_ERROR, the same as
		// a timeout.
		mResult = null;
		stopWaiting();
	}
}
