/*
 * Declares an op whose single parameter is a config id. Its perform() returns an
 * OpResult_Vpn_DeleteByConfigId.
 */
package com.tellelin.htcmdm.op;

import com.tellelin.htcmdm.opresult.OpResult_Vpn_DeleteByConfigId;

public interface Op_Vpn_DeleteByConfigId extends Op
{
	// ---------      ---------      ---------      ---------      ---------
	// Parameters 
	
	void setParm_ConfigId (String pConfigId);
	
	// ---------      ---------      ---------      ---------      ---------
	
	public OpResult_Vpn_DeleteByConfigId perform();
}
