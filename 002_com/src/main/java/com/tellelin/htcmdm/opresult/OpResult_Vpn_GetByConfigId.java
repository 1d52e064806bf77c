package com.tellelin.htcmdm.opresult;

/**
 * The VPN fields below describe the found entry, so check getResult_VpnInfoFound() before using
 * them. The error condition is empty on success.
 */
public interface OpResult_Vpn_GetByConfigId extends OpResult
{
	
	/**
	 * Was an entry with the configId found?
	 * 
	 * @return
	 */
	public boolean getResult_VpnInfoFound();

	
	// --------------------------- Misc -----------------------------
	
	public int getResult_VpnType();
	public String getResult_VpnName();	
	public String getResult_ServerAddress();
	public String getResult_UserName();
	public String getResult_Password();	
	public boolean getResult_UsePppEncryption();
	
	
	/**
	 * getResult_ErrorCondition()
	 * 
	 * Get an error messsage explaining what kind of error was returned when
	 * the VPN-get operation was called by this Op.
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
