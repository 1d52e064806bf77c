package com.tellelin.htcmdm.opresult;

public interface OpResult_WipeAllSdCards extends OpResult
{
	/**
	 * One flag covers all cards, and getResult_CardConditions() holds the detail as a single
	 * String.
	 */
	public boolean getResult_WipesWereSuccessful();
	
	public String getResult_CardConditions();
	
	/**
	 * getResult_ErrorCondition()
	 * 
	 * Get an error messsage explaining what kind of error was returned when
	 * the wipe operation was called by this Op.
	 * 
	 * If the operation succeeded, you'll get an empty string.
	 * 
	 * This result can only be extracted if opWasInitiated() returns true.
	 * 
	 * @return
	 */
	public String getResult_ErrorCondition();
}
