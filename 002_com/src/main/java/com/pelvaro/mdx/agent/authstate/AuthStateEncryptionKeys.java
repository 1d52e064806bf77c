package com.pelvaro.mdx.agent.authstate;

import com.pelvaro.mdx.agent.Logger;
import com.pelvaro.mdx.agent.interfaces.IMDXAgentCallback;
import com.pelvaro.mdx.agent.interfaces.MDXAgentParams;
import com.pelvaro.mdx.agent.interfaces.MDXAgentResult;
import com.pelvaro.mdx.agent.subsystem.MDXAgent;
import com.pelvaro.work.MAM.AuthenticateToStoreThread;
import com.pelvaro.work.MAM.IAuthHandler;

/**
 * State that fetches encryption keys; on success the result bundle becomes authInfo.wKeyBundle.
 */
public class AuthStateEncryptionKeys extends AuthState implements IMDXAgentCallback
{
    private static final Logger m_logger    = Logger.getLogger(AuthStateEncryptionKeys.class);
    private static final int    TIMEOUT_MS  = 10000;  //* 10sec timeout *//
    private MDXAgentResult mResult = null;

    public AuthStateEncryptionKeys()
    {
    }

    @Override
    public void execute(AuthenticateToStoreThread connector, IAuthHandler handler)
    {
        // Cleared so that a result from an earlier run is not read after a timeout or cancel.
        mResult = null;    
        m_logger.d("Execute");

        synchronized(mObject)
        {
            //* Section to let the handler know we are about to add a message into its message queue *//
            handler.doEncryptionKeys(connector);
            //* Wait up to 10 seconds while connector thread waits for message queue *//
            waitHere(TIMEOUT_MS);
        }

        // Null means timeout or onCancel. Both drop GetEncryptionKeys and continue, the same as
        // giving up.
        if(null != mResult)
        {
            if(mResult.isSuccess())
            {
                connector.getParams().removeOperation(MDXAgentParams.AuthenticateToStoreOperations.GetEncryptionKeys);
                connector.getParams().authInfo.wKeyBundle = mResult.bundle;
                connector.setNextOptionalAuthState();
            }
            else
            {
                // True keeps GetEncryptionKeys queued and sets no next state here, so the
                // operation can run again.
                if(!connector.setAsyncTaskResult(mResult))
                {
                    //* User doesn't want to retry, so do next state *//
                    connector.getParams().removeOperation(MDXAgentParams.AuthenticateToStoreOperations.GetEncryptionKeys);
                }
                //* else User wants to try again *// 
            }
        }
        else
        {
            //* Move on to the optional next state *//
            connector.getParams().removeOperation(MDXAgentParams.AuthenticateToStoreOperations.GetEncryptionKeys);
            connector.setNextOptionalAuthState();
        }
    }

    public void executeUI(AuthenticateToStoreThread connector)
    {
        // The return value is ignored; if no callback arrives, execute resumes after TIMEOUT_MS
        // (10000 ms).
        MDXAgent.agent.asyncTaskAPIs().getEncryptionKeys(connector.getParams(), this);
    }

	@Override
	public void onSuccess(MDXAgentResult result)
	{
        m_logger.d("Success ");
        mResult = result;
        stopWaiting();
	}

	@Override
	public void onFailure(MDXAgentResult result)
    {
        m_logger.e("Failure " + result.asyncTaskStatus);
        mResult = result;
        stopWaiting();
	}

	@Override
	public void onCancel()
    {
        m_logger.w("Cancelled ");
        // mResult stays null here, so execute takes the no-result path.
        stopWaiting();
	}
}
