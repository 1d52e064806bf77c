/*
 * Declares one factory method for each op interface in this package, so callers get ops through
 * this abstraction and never name an implementation class. Each returned op takes its inputs
 * through its setParm_ setters and the timeout setters inherited from Op, and is then run by
 * perform(), whose return type each op narrows to its own OpResult subtype. The factory exposes
 * composite ops and the sub-ops they run side by side: VpnPPTP_Add next to VpnPPTP_Low_Add, and
 * SetXYZ next to GetXYZ.
 */
package com.tellelin.htcmdm.op;

/**
 * An implementation must supply all twelve creators, including the creators for sub-ops, because
 * every method here is abstract.
 */
public interface OpFactory
{
	
	// **************************************************************************************************
	// ---------      ---------      ---------      ---------      ---------

	// getHtcMdmIfaceVersion
	public Op_GetHtcMdmIfaceVersion createOp_GetHtcMdmIfaceVersion();
	
	

	// **************************************************************************************************
	// ---------      ---------      ---------      ---------      ---------

	// encryptSdCards
	public Op_EncryptSdCards createOp_EncryptSdCards();
	
	
	

	// **************************************************************************************************
	// ---------      ---------      ---------      ---------      ---------

	// wipeAllSdCards
	public Op_WipeAllSdCards createOp_WipeAllSdCards();
	
	
	
	

	// **************************************************************************************************
	// ---------      ---------      ---------      ---------      ---------

	// getActiveSyncDeviceId
	public Op_GetActiveSyncDeviceId createOp_GetActiveSyncDeviceId();
	
	

	// **************************************************************************************************
	// ---------      ---------      ---------      ---------      ---------

	// easAccountDelete
	public Op_EasAccountDelete createOp_EasAccountDelete();
	
	
	

	// **************************************************************************************************
	// ---------      ---------      ---------      ---------      ---------

	// easAccountAdd
	public Op_EasAccountAdd createOp_EasAccountAdd();
	
	
	
	

	// **************************************************************************************************
	// ---------      ---------      ---------      ---------      ---------

	// Vpn_DeleteByConfigId
	public Op_Vpn_DeleteByConfigId createOp_Vpn_DeleteByConfigId();
	
	
	

	// **************************************************************************************************
	// ---------      ---------      ---------      ---------      ---------

	// Vpn_GetByConfigId
	public Op_Vpn_GetByConfigId createOp_Vpn_GetByConfigId();
	
	
	
	

	// **************************************************************************************************
	// ---------      ---------      ---------      ---------      ---------

	// VpnPPTP_Add
	public Op_VpnPPTP_Add createOp_VpnPPTP_Add();
	
	
	
	
	
	// **************************************************************************************************
	// ---------      ---------      ---------      ---------      ---------

	// VpnPPTP_Low_Add
	public Op_VpnPPTP_Low_Add createOp_VpnPPTP_Low_Add();
	
	
	
	
	
	
	
	// **************************************************************************************************

	
	
	public Op_SetXYZ createOp_SetXYZ();
	
	
	/**
	 * GetXYZ is also the sub-op whose result OpResult_SetXYZ returns through
	 * getSubResult_GetXYZ().
	 */
	public Op_GetXYZ createOp_GetXYZ();
}
