package com.tellelin.htcmdm.opresult;

/**
 * A successful call is separate from the encryption state, which getResult_EncryptionIsActive()
 * reports.
 */
public interface OpResult_EncryptSdCards extends OpResult
{
	public boolean getResult_EncryptionIsActive();
	
	/**
	 * getResult_ErrorCondition()
	 * 
	 * Get an error messsage explaining what kind of error was returned when
	 * the encryption operation was called by this Op.
	 * 
	 * If the operation succeeded, you'll get an empty string.
	 * 
	 * This result can only be extracted if opWasInitiated() returns true.
	 * 
	 * @return
	 */
	public String getResult_ErrorCondition();
}
