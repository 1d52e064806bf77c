/*
 * Declares the PPTP VPN-add op. Six setParm_ setters take the name, config id, server, credentials
 * and PPP encryption flag. A separate timeout pair governs the VpnPPTP_Low_Add sub-op, whose
 * result OpResult_VpnPPTP_Add exposes.
 */
package com.tellelin.htcmdm.op;

import com.tellelin.htcmdm.opresult.OpResult_VpnPPTP_Add;

public interface Op_VpnPPTP_Add extends Op
{
	// **************************************************************************************************
	// ---------      ---------      ---------      ---------      ---------
	// Parameters 
	
	void setParm_VpnName		(String pVpnName);
	void setParm_ConfigId		(String pConfigId);
	void setParm_ServerAddress	(String pServerAddr);
	void setParm_UserName		(String pUserName);
	void setParm_Password		(String pPassword);
	void setParm_UsePppEncryption	(boolean pUsePppEncryption);
	
	/// @brief Specify the timeout for subop VpnPPTP_Low_Add, which is called by this op
	void setTimeoutSeconds_SubOp_VpnPPTP_Low_Add (int pSeconds);
	/**
	 * Returns the sub-op timeout, which is held apart from the op's own getTimeoutSeconds().
	 */
	int  getTimeoutSeconds_SubOp_VpnPPTP_Low_Add ();
	
	
	// ---------      ---------      ---------      ---------      ---------     
	
	public OpResult_VpnPPTP_Add perform();
}
