/*
 * Merges operation creation, result delivery and EAS account tracking into the one executor type
 * the loader hands out, plus lifecycle-state queries.
 */
package com.tellelin.htcmdm;

import com.tellelin.htcmdm.op.OpFactory;
import com.tellelin.htcmdm.opresult.EasAccountTracker;
import com.tellelin.htcmdm.opresult.RealResultSinkForOp;

public interface IZpHtcMdmExecutor extends OpFactory, RealResultSinkForOp, EasAccountTracker
{
    public enum ExecutorState { SETUP, RUNNING, SHUTDOWN, ERROR_LAUNCH_FAILED, ERROR_UNKNOWN }
    public ExecutorState getExecutorState();
    public boolean       isInErrorState();
}
