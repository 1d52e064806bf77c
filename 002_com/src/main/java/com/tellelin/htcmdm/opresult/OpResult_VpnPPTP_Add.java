package com.tellelin.htcmdm.opresult;

/**
 * Reports the added flag and error condition for the whole op, and nests the low op's full result
 * so a failure can be traced to the inner call.
 */
public interface OpResult_VpnPPTP_Add extends OpResult
{
	/**
	 * @return the subResult_VpnPPTP_Low_Add for this op, which contains various low-level
	 * results from the op VpnPPTP_Low_Add that was called internally
	 * by this op
	 */
	public OpResult_VpnPPTP_Low_Add getSubResult_VpnPPTP_Low_Add();
	
	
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
