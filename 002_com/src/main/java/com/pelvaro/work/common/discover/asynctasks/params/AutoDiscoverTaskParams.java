/*
 * Holds the inputs for one auto-discovery run: the address the user entered, and the database
 * helper whose temporary branding entries are cleared. It also holds a migration flag that skips
 * the secret vault upgrade, and the user input data passed to the discovery client. The migration
 * constructor leaves the user input data null.
 */
package com.pelvaro.work.common.discover.asynctasks.params;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.profile.UserInputData;

public class AutoDiscoverTaskParams
{
	private String m_emailOrServerAddress;
	private AndroidDatabaseHelper m_helper;
	private boolean bIsMigrationFlow = false;
	private UserInputData userInputData;

	public AutoDiscoverTaskParams(String emailOrServerAddress,
						 		  AndroidDatabaseHelper dbHelper, UserInputData userInputData)
	{
		this.m_emailOrServerAddress = emailOrServerAddress;
		this.m_helper = dbHelper;
		this.bIsMigrationFlow = false;
		this.userInputData = userInputData;
	}

	/**
	 * Used for migration flows; userInputData is not set here and stays null.
	 */
	public AutoDiscoverTaskParams(String emailOrServerAddress,
			AndroidDatabaseHelper helper, boolean bIsMigrationFlow)
	{
		this.m_emailOrServerAddress = emailOrServerAddress;
		this.m_helper = helper;
		this.bIsMigrationFlow = bIsMigrationFlow;
	}


	public String getEmailOrServerAddress()
	{
		return m_emailOrServerAddress;
	}

	public AndroidDatabaseHelper getHelper()
	{
		return m_helper;
	}

	public boolean isMigrationFlow()
	{
		return bIsMigrationFlow;
	}

	public UserInputData getUserInputData() {
		return userInputData;
	}
}
