/*
 * Declares the account-add op. Seven setParm_ setters take the account's address, server, SSL
 * choice, credentials, domain and display name. perform() narrows the return type declared by Op
 * to OpResult_EasAccountAdd.
 */
package com.tellelin.htcmdm.op;

import com.tellelin.htcmdm.opresult.OpResult_EasAccountAdd;

public interface Op_EasAccountAdd extends Op
{
	// **************************************************************************************************
	// ---------      ---------      ---------      ---------      ---------
	// Parameters 
	
	void setParm_EmailAddress (String pEmailAddress);
	
	void setParm_ServerAddress (String pServerAddr);
	
	/**
	 * This is the only non-string parameter, so it has no null case.
	 */
	void setParm_UseSsl (boolean pUseSsl);
	
	void setParm_UserName (String pUserName);
	
	void setParm_Password (String pPassword);
	
	void setParm_DomainName (String pDomainName);
	
	void setParm_DisplayName (String pDisplayName);

	
	
	// ---------      ---------      ---------      ---------      ---------     
	
	public OpResult_EasAccountAdd perform();
}
