/*
 * Groups what the post-install step for a MAM application needs: the install result code, the
 * application record, the database helper and an application context, each set once in the
 * constructor.
 */
package com.pelvaro.work.appmanagement.asynctasks.params;

import android.content.Context;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Application;

/*
 * Parameters for the task performed after user has completed a MAM Application install
 */
public class MAMAppPostInstallationTaskParams {

	public int m_resultCode;
	public Application m_application;
	public AndroidDatabaseHelper m_helper;
	public Context m_applicationContext;

	public MAMAppPostInstallationTaskParams(int resultCode, Application application, AndroidDatabaseHelper helper, Context applicationContext){
		m_resultCode = resultCode;
		m_application = application;
		m_helper = helper;
		m_applicationContext = applicationContext;
	}
}
