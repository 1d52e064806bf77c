package com.tellelin.htcmdm.opresult;

/**
 * This result also comes back nested inside OpResult_SetXYZ for the sub-op.
 */
public interface OpResult_GetXYZ extends OpResult
{
	/**
	 * If the op was initiated, this will hold the XYZ value.
	 * 
	 * @return
	 */
	public String getResult_XYZ();

}
