package com.garravel.android.aidl;

import android.os.IBinder;

import com.pelvaro.work.log.Logger;

/**
 * The registration command: hands the mail app's MDM agent this app's RegisterRequest (or the answer to
 * the agent's own request), so that the agent knows which client service to call.
 */
public class CommandRegister extends CommandBase
{
    static Logger logger = Logger.getLogger("CommandRegister");

    final RegisterRequest mRequest;

    public CommandRegister(final RegisterRequest request)
    {
        super(null);
        mRequest = request;
    }

    /**
     * Returns true only when the agent answers with response code 0.
     */
    @Override
    public boolean runCommand(final IBinder service)
    {
        synchronized (service)
        {
            try
            {
                final ServiceResponse resp = IMDMAgentService.Stub.asInterface(service).doRegister(mRequest);
                if (resp == null)
                {
                    logger.d("MDM Agent register response : null");
                    return false;
                }
                logger.d("MDM Agent register response : " + resp.getResponseCode() + ":" + resp.getResponseMessage());
                return resp.getResponseCode() == 0;
            }
            catch (final Exception e)
            {
                logger.e("MDM Agent register exception:" + e.getMessage());
                return false;
            }
        }
    }
}
