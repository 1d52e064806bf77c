/*
 * An op with no parameters of its own that returns OpResult_GetActiveSyncDeviceId.
 */
package com.tellelin.htcmdm.op;

import com.tellelin.htcmdm.opresult.OpResult_GetActiveSyncDeviceId;

public interface Op_GetActiveSyncDeviceId extends Op
{
	public OpResult_GetActiveSyncDeviceId perform();
}
