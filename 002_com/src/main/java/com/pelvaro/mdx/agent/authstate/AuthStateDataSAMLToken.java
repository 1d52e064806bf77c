package com.pelvaro.mdx.agent.authstate;

import com.pelvaro.mdx.agent.Logger;
import com.pelvaro.mdx.agent.interfaces.IMDXAgentCallback;
import com.pelvaro.mdx.agent.interfaces.MDXAgentParams;
import com.pelvaro.mdx.agent.interfaces.MDXAgentResult;
import com.pelvaro.mdx.agent.subsystem.MDXAgent;
import com.pelvaro.mdx.agent.subsystem.Utils;
import com.pelvaro.work.MAM.AuthenticateToStoreThread;
import com.pelvaro.work.MAM.IAuthHandler;

public class AuthStateDataSAMLToken extends AuthState implements IMDXAgentCallback {
	private static final Logger m_logger = Logger.getLogger(AuthStateDataSAMLToken.class);
	private static final int TIMEOUT_MS = 10000;		// Wait 10 seconds for the SAML token to be obtained
	private MDXAgentResult mResult;

	@Override
	public void execute(AuthenticateToStoreThread thread, IAuthHandler handler) {

		// Reset so that a timeout or cancel falls into the null branch below.
		mResult = null;

		m_logger.d("AuthState fetching Data SAML Token");

		synchronized (mObject) {
			handler.doDataSAMLToken(thread);
			// Bounded by 10 s. Timeout and cancel both leave mResult null.
			waitHere(TIMEOUT_MS);
		}

		if (mResult != null) {
			if (mResult.isSuccess()) {
				
				// The bundle must be non-null on success. A missing samlToken key gives null,
				// which is then stored and passed on as is.
				String samlTokenXML = mResult.bundle.getString("samlToken");

				// Save SAMLToken XML.
				thread.getParams().authInfo.wSAMLTokenXML = samlTokenXML;

				thread.getParams().removeOperation(MDXAgentParams.AuthenticateToStoreOperations.GetSAMLToken);
				// done with getting saml token, continue with the next specified operation
				thread.setNextOptionalAuthState();
				
				// Provide the SAML token to the SDK container.
				Utils.setSAMLToken(thread.getParams().context, samlTokenXML);
				
				// Set authInfo AuthResult from the task status.
				thread.getParams().authInfo.setAuthResult(mResult.asyncTaskStatus);
			} else {
				if (!thread.setAsyncTaskResult(mResult)) {
					// Failed to get a SAML assertion; continue without it.
					thread.getParams().removeOperation(MDXAgentParams.AuthenticateToStoreOperations.GetSAMLToken);
				}
			}
		} else {
			// Timeout or cancel drops GetSAMLToken and stops the chain, leaving the auth result
			// untouched.
			thread.getParams().removeOperation(MDXAgentParams.AuthenticateToStoreOperations.GetSAMLToken);
			thread.setNextState(null);
		}
	}

	public void executeUI(AuthenticateToStoreThread thread) {
		MDXAgent.agent.asyncTaskAPIs().getSAML(thread.getParams(), this);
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
