/*
 * Base for the authentication steps: a step's worker thread blocks in waitHere until another
 * thread calls stopWaiting or cancel, or the timeout passes.
 */
package com.pelvaro.mdx.agent.authstate;

import android.os.ConditionVariable;

import com.pelvaro.work.MAM.AuthenticateToStoreThread;
import com.pelvaro.work.MAM.IAuthHandler;

public class AuthState {
    public final Object mObject = new Object();
    private ConditionVariable mConditionVariable = new ConditionVariable();

    public void cancel() {
        mConditionVariable.open();
    }

    /**
     * Closing after the wait re-arms the gate, so the next waitHere blocks instead of returning at
     * once because of an earlier open.
     */
    public void waitHere() {
        mConditionVariable.block();
        mConditionVariable.close();
    }

    /**
     * Returns after iMilliseconds even if nothing opened the gate, so callers must check whether a
     * result arrived.
     */
    public void waitHere(long iMilliseconds) {
        mConditionVariable.block(iMilliseconds);
        mConditionVariable.close();
    }

    public void stopWaiting() {
        mConditionVariable.open();
    }


    protected static final String MSG_SUCCESS = "Success ";
    protected static final String MSG_FAILURE = "Failure ";
    protected static final String MSG_CANCELLED = "Cancelled ";

    public void execute(AuthenticateToStoreThread thread, IAuthHandler handler) {

    }

    public String toString() {
        return getClass().getSimpleName();
    }


}
