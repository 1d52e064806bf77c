package com.tellelin.htcmdm.opresult;

/**
 * opWasSuccessful() does not mean an entry was deleted; check getResult_VpnInfoDeleted() for that.
 */
public interface OpResult_Vpn_DeleteByConfigId extends OpResult
{
	/**
	 * Was the requested Vpn Info deleted?
	 * 
	 * @return
	 */
	public boolean getResult_VpnInfoDeleted();

	
	// --------------------------- Misc -----------------------------
	
	/**
	 * getResult_ErrorCondition()
	 * 
	 * Get an error messsage explaining what kind of error was returned when
	 * the VPN-delete operation was called by this Op.
	 * 
	 * If the operation succeeded, you'll get an empty string.
	 * 
	 * This result can only be extracted if opWasInitiated() returns true.
	 * 
	 * @return
	 */
	public String getResult_ErrorCondition();
	
	public String getResult_ConfigIdFeedback();
}
