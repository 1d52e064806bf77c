package com.tellelin.htcmdm.opresult;

/**
 * The device id is meaningful only when opWasInitiated() is true.
 */
public interface OpResult_GetActiveSyncDeviceId extends OpResult
{
	/**
	 * If the op was initiated, this will hold the ActiveSync device id.
	 * 
	 * @return
	 */
	public String getResult_ActiveSyncDeviceId();

}
