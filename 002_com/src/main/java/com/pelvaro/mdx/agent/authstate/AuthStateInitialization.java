/*
 * Checks network connectivity as a required step of the store sign-in flow. execute asks the
 * handler to schedule the work, then waits on mObject for up to 90 seconds. During that wait,
 * executeUI or a callback records connectivity in bIsConnected and releases the wait. If
 * connected, the flow moves to the next optional state; otherwise it stops with
 * NETWORK_UNAVAILABLE.
 */
package com.pelvaro.mdx.agent.authstate;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;
import com.pelvaro.mdx.agent.Logger;
import com.pelvaro.mdx.agent.interfaces.IMDXAgentCallback;
import com.pelvaro.mdx.agent.interfaces.MDXAgentResult;
import com.pelvaro.mdx.agent.subsystem.MDXAgent;
import com.pelvaro.work.MAM.AuthenticateToStoreThread;
import com.pelvaro.work.MAM.IAuthHandler;

public class AuthStateInitialization extends AuthState implements IMDXAgentCallback
{
    private static final Logger m_logger    = Logger.getLogger(AuthStateInitialization.class);
    private static final int    TIMEOUT_MS  = 90000;  //* 90sec timeout *//
    /**
     * Set from the return value of the connectivity call in executeUI and by onSuccess; onFailure
     * and onCancel leave it as it was.
     */
    private boolean bIsConnected = false;

    public AuthStateInitialization()
    {
    }

    @Override
    public void execute(AuthenticateToStoreThread connector, IAuthHandler handler)
    {
        synchronized(mObject)
        {
            //* Section to let the handler know we are about to add a message into its message queue *//
            handler.doInitialization(connector);
            //* Wait up to 90 seconds while connector thread waits for message queue *//
            waitHere(TIMEOUT_MS);
        }

        if(bIsConnected)
        {
            connector.setNextOptionalAuthState();
        }
        else
        {
            m_logger.e("Failed to perform initialization");
            connector.getParams().authInfo.setAuthResult(MAMAppInfo.AuthResult.NETWORK_UNAVAILABLE);
            // A null next state ends the flow, so there is no retry after a failed connectivity
            // check.
            connector.setNextState(null);
        }
    }

    public void executeUI(AuthenticateToStoreThread connector)
    {
    	// The boolean return is used as the connectivity answer and the wait is released at once,
    	// so execute does not depend on a callback arriving.
    	bIsConnected = MDXAgent.agent.asyncTaskAPIs().getNetworkConnectivity(connector.getParams(), this);
    	stopWaiting();
    }
    
	@Override
	public void onSuccess(MDXAgentResult result)
	{
        m_logger.d("Success ");
        bIsConnected = true;
        stopWaiting();
	}

	@Override
	public void onFailure(MDXAgentResult result)
    {
        m_logger.e("Failure " + result.asyncTaskStatus);
        stopWaiting();
	}

	@Override
	public void onCancel()
    {
        m_logger.w("Cancelled ");
        stopWaiting();
	}
}
