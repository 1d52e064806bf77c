package com.tellelin.htcmdm.opresult;

/**
 * Besides the status flags, only the nested GetXYZ sub-result is exposed.
 */
public interface OpResult_SetXYZ extends OpResult
{
	/**
	 * If the op was initiated, this will hold the result of the GetXYZ sub-op.
	 * 
	 * @return
	 */
	public OpResult_GetXYZ getSubResult_GetXYZ();

}
