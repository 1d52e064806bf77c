package com.tellelin.htcmdm.opresult;

/**
 * opWasSuccessful() only means the call returned properly. Whether the account was added is in
 * getResult_AccountAdded(), and the reason in getResult_ErrorCondition().
 */
public interface OpResult_EasAccountAdd extends OpResult
{
	/**
	 * getResult_AccountAdded()
	 * 
	 * If true, the account has been added.
	 * 
	 * This result can only be extracted if opWasInitiated() returns true.
	 * 
	 * @return
	 */
	public boolean getResult_AccountAdded();
	
	
	/**
	 * getResult_ErrorCondition()
	 * 
	 * Get an error messsage explaining what kind of error was returned when
	 * the account-add operation was called by this Op.
	 * 
	 * If the operation succeeded, you'll get an empty string.
	 * 
	 * This result can only be extracted if opWasInitiated() returns true.
	 * 
	 * @return
	 */
	public String getResult_ErrorCondition();

}
