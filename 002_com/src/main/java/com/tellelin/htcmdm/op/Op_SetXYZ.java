package com.tellelin.htcmdm.op;

import com.tellelin.htcmdm.opresult.OpResult_SetXYZ;

/**
 * Sets XYZ and then runs GetXYZ as a sub-op. That sub-op has its own timeout, set separately
 * below.
 */
public interface Op_SetXYZ extends Op
{	
	// ---------      ---------      ---------      ---------      ---------
	// Parameters 
	
	void setParm_XYZ (String pXYZ);
	
	
	/**
	 * setTimeoutSeconds_SubOp_GetXYZ()
	 * 
	 * Specify the timeout in seconds for the sub-op getXYZ, after this op is called.
	 * 
	 * @param pTimeoutSeconds_SubOp_GetXYZ
	 */
	void setTimeoutSeconds_SubOp_GetXYZ(int pTimeoutSeconds_SubOp_GetXYZ);	
	int getTimeoutSeconds_SubOp_GetXYZ();	
	
	
	// ---------      ---------      ---------      ---------      ---------     
	
	public OpResult_SetXYZ perform();
}
