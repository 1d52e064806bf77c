package com.tellelin.htcmdm.opresult;

import android.content.Context;

/**
 * Records the EAS accounts set up here so they can be logged or all cleared later. Every call
 * needs a Context.
 */
public interface EasAccountTracker
{
	/**
	 * @brief Remember a fact that this account has been set up if tracking is
	 * enabled; else, do nothing.
	 * 
	 * @param pEmailAddress
	 */
	public void rememberEasAccount(Context pContext, String pEmailAddress);

	
	
	// ---------      ---------      ---------      ---------      ---------
	
	/**
	 * Delete all lists of EAS accounts that have been stored.
	 */
	public void deleteAllRememberedEasAccounts(Context pContext);
	
	
	
	/**
	 * @brief If debugging capabilities are enabled, log all the accounts
	 * that are remembered.
	 */
	public void logRememberedEasAccounts(Context pContext);


}
