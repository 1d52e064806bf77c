package com.pelvaro.mdx.agent.authstate;

import android.app.Activity;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;
import com.pelvaro.mdx.agent.Logger;
import com.pelvaro.mdx.agent.interfaces.IMDXAgentCallback;
import com.pelvaro.mdx.agent.interfaces.MDXAgentParams;
import com.pelvaro.mdx.agent.interfaces.MDXAgentResult;
import com.pelvaro.mdx.agent.subsystem.MDXAgent;
import com.pelvaro.mdx.agent.subsystem.enums.AsyncTaskStatus;
import com.pelvaro.work.MAM.AuthenticateToStoreThread;
import com.pelvaro.work.MAM.IAuthHandler;

// This class handles the collection of authentication credentials.
public class AuthStateSignIn extends AuthState implements IMDXAgentCallback {
	private static final Logger m_logger = Logger.getLogger(AuthStateSignIn.class);
	private MDXAgentResult mResult;

	public AuthStateSignIn() {
	}

	@Override
	public void execute(AuthenticateToStoreThread connector, IAuthHandler handler) {
		m_logger.d("AuthStateSignIn execute called");
		mResult = null;
		Exception challengeResponse = null;

		// check credential retry count
		if (connector.getParams().attempts + 1 > connector.getParams().attemptsAllowed) {
			// Attempts are not incremented here. For example, with attemptsAllowed 3 and attempts
			// 3, 3 + 1 > 3, so no form is shown and the challenge is dropped.
			connector.getParams().authInfo.wSFChallenge = null;
			connector.setNextState(null);
			return;
		}

		synchronized (mObject) {
			// send the message into the queue to get credential
			handler.doCollectUserCredentialAndAuthenticate(connector);
			// no timeout: wait until the sign-in finishes
			waitHere();
		}

		// take the challenge out of authinfo; it is put back only when sign-in is retried
		challengeResponse = connector.getParams().authInfo.wSFChallenge;
		connector.getParams().authInfo.wSFChallenge = null;
		if (null != mResult) {
			// A false return from setAuthResult leaves no next state.
			if (connector.getParams().authInfo.setAuthResult(mResult.asyncTaskStatus)) {
				if (mResult.asyncTaskStatus == AsyncTaskStatus.StatusSSLCertificateRejected ) {
					// This is the same limit as the entry check, since attempts >= attemptsAllowed
					// equals attempts + 1 > attemptsAllowed for ints. The status is then
					// overwritten with CREDENTIAL_ERROR.
					if (connector.getParams().attempts >= connector.getParams().attemptsAllowed) {
						connector.getParams().authInfo.setAuthResult(MAMAppInfo.AuthResult.CREDENTIAL_ERROR);
						connector.setNextState(null);
					} else {
						// restore the challenge for the next sign-in attempt
						connector.getParams().authInfo.wSFChallenge = challengeResponse;
						// Re-enters this state, so the entry attempt check runs again before the
						// form is shown.
						connector.setNextState(connector.getASSignIn());
					}
				} else {
					// Any other status accepted by setAuthResult removes ForceLogOn and continues.
					connector.getParams().removeOperation(
							MDXAgentParams.AuthenticateToStoreOperations.ForceLogOn);
					connector.setNextOptionalAuthState();
				}
			} else {
				connector.setNextState(null);
			}
		} else {
			// A null result comes from onCancel or from executeUI failing to start the logon.
			connector.getParams().authInfo.setAuthResult(MAMAppInfo.AuthResult.CANCELLED);
			connector.setNextState(null);
		}
	}

	public boolean executeUI(Activity activity, final AuthenticateToStoreThread connector) {
		// Show the form that collects credentials.
		boolean bRet = MDXAgent.agent.authAPIs().logonOnline(activity, connector.getParams());
		if (!bRet) {
			// logon could not be started, release the waiting thread
			stopWaiting();
		}
		return bRet;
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
