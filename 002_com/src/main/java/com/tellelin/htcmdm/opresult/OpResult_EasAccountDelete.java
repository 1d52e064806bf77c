package com.tellelin.htcmdm.opresult;

/**
 * opWasSuccessful() only means the call returned properly. Whether the account was removed is in
 * getResult_AccountRemoved(), and the reason in getResult_ErrorCondition().
 */
public interface OpResult_EasAccountDelete extends OpResult
{
	/**
	 * getResult_AccountRemoved()
	 * 
	 * If true, the account has been removed.
	 * 
	 * This result can only be extracted if opWasInitiated() returns true.
	 * 
	 * @return
	 */
	public boolean getResult_AccountRemoved();
	

	
	/**
	 * getResult_ErrorCondition()
	 * 
	 * Get an error messsage explaining what kind of error was returned when
	 * the account-delete operation was called by this Op.
	 * 
	 * If the operation succeeded, you'll get an empty string.
	 * 
	 * This result can only be extracted if opWasInitiated() returns true.
	 * 
	 * @return
	 */
	public String getResult_ErrorCondition();
}
