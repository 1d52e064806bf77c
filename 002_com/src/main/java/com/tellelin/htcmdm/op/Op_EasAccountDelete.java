/*
 * Declares the account-delete op. Its only parameter is the email address, and perform() yields an
 * OpResult_EasAccountDelete.
 */
package com.tellelin.htcmdm.op;

import com.tellelin.htcmdm.opresult.OpResult_EasAccountDelete;

public interface Op_EasAccountDelete extends Op
{
	// **************************************************************************************************
	// ---------      ---------      ---------      ---------      ---------
	// Parameters 
	
	void setParm_EmailAddress (String pEmailAddress);
	
	
	
	public OpResult_EasAccountDelete perform();
}
