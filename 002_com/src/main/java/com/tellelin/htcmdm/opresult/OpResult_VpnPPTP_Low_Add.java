package com.tellelin.htcmdm.opresult;

/**
 * The same added flag and error condition as the high op's result, reported for the inner
 * low-level call alone.
 */
public interface OpResult_VpnPPTP_Low_Add extends OpResult
{
	
	
	/**
	 * @return whether this VPN has now been added.
	 */
	public boolean getResult_VpnAdded();
	
	
	/**
	 * getResult_ErrorCondition()
	 * 
	 * Get an error messsage explaining what kind of error was returned when
	 * the VPN-add operation was called by this Op.
	 * 
	 * If the operation succeeded, you'll get an empty string.
	 * 
	 * This result can only be extracted if opWasInitiated() returns true.
	 * 
	 * @return
	 */
	public String getResult_ErrorCondition();
}
