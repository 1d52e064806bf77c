package com.tellelin.htcmdm.op;

import com.tellelin.htcmdm.opresult.OpResult_VpnPPTP_Low_Add;

/**
 * Low op run by Op_VpnPPTP_Add. Per Op.setTimeoutSeconds, developers should not call it directly.
 */
public interface Op_VpnPPTP_Low_Add extends Op
{
	// **************************************************************************************************
	// ---------      ---------      ---------      ---------      ---------
	// Parameters 
	
	void setParm_VpnName		(String pVpnName);
	/**
	 * This is the caller's own key for the VPN, and the ByConfigId ops later find or delete the
	 * VPN by it.
	 */
	void setParm_ConfigId		(String pConfigId);
	void setParm_ServerAddress	(String pServerAddr);
	void setParm_UserName		(String pUserName);
	void setParm_Password		(String pPassword);
	void setParm_UsePppEncryption	(boolean pUsePppEncryption);
	
	// ---------      ---------      ---------      ---------      ---------
	
	/**
	 * perform
	 * 
	 * Perform the configureVpn operation
	 * 
	 * Inputs 
	 * 
	 * -vpnName: a user-visible name for this VPN connection.
	 * -vpnConfigId: a string that the caller can use to describe different VPN connections.
	 * 
	 * Outputs
	 * 
	 * -whether the VPN has been added
	 * -an error condition message
	 */	
	public OpResult_VpnPPTP_Low_Add perform();
}
