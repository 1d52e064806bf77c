/*
 * Switches the sign-in gateway as a step of the store sign-in flow. execute asks the handler to
 * schedule the switch and waits on mObject with no timeout, so it resumes only when a callback
 * calls stopWaiting. executeUI starts the async gateway request. Success continues to the next
 * optional state, while any failure or cancel ends the flow.
 */
package com.pelvaro.mdx.agent.authstate;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;
import com.pelvaro.mdx.agent.Logger;
import com.pelvaro.mdx.agent.interfaces.IMDXAgentCallback;
import com.pelvaro.mdx.agent.interfaces.MDXAgentResult;
import com.pelvaro.mdx.agent.subsystem.MDXAgent;
import com.pelvaro.mdx.agent.subsystem.enums.AsyncTaskStatus;
import com.pelvaro.work.MAM.AuthenticateToStoreThread;
import com.pelvaro.work.MAM.IAuthHandler;

public class AuthStateSwitchGateways extends AuthState implements IMDXAgentCallback {
	private static final Logger m_logger = Logger.getLogger(AuthStateSwitchGateways.class);
	private MDXAgentResult mResult = null;

	public AuthStateSwitchGateways() {
	}

	@Override
	public void execute(AuthenticateToStoreThread connector, IAuthHandler handler) {
		mResult = null;

		m_logger.i("execute");

		// Because this wait has no timeout, the flow stays here until one of the three callbacks
		// runs.
		synchronized (mObject) {
			// * Section to let the handler know we are about to add a message into its message queue *//
			handler.doSwitchAG(connector);
			// * Wait while connector thread waits for message queue *//
			waitHere();
		}

		if (null != mResult) {
			if (mResult.isSuccess()) {
				connector.setNextOptionalAuthState();
			} else {
				// Only a user cancel records CANCELLED; other failures are logged and end the flow
				// without changing the auth result here.
				if (mResult.asyncTaskStatus == AsyncTaskStatus.StatusUserCancelled) {
					m_logger.w("User cancelled gateway switch");
					connector.getParams().authInfo.setAuthResult(MAMAppInfo.AuthResult.CANCELLED);
				} else {
					m_logger.e("Unrecoverable AG error in switching gateways = " + mResult);
				}
				connector.setNextState(null);
			}
		} else {
			// * no result is treated as cancelled and ends the flow *//
			connector.getParams().authInfo.setAuthResult(MAMAppInfo.AuthResult.CANCELLED);
			connector.setNextState(null);
		}
	}

	public void executeUI(AuthenticateToStoreThread connector) {
		MDXAgent.agent.asyncTaskAPIs().getSignInGateway(connector.getParams(), this);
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

	/**
	 * onCancel leaves mResult null, which execute treats as a cancel and uses to end the flow.
	 */
	@Override
	public void onCancel() {
        m_logger.w("Cancelled ");
        stopWaiting();
	}
}
