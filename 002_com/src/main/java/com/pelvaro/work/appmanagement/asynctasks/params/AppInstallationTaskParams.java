/*
 * Carries the inputs for an app installation task: the database helper and store, user and app URL
 * strings, plus the fields inherited from DeliveryServicesResult.
 */
package com.pelvaro.work.appmanagement.asynctasks.params;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.deliveryservices.DeliveryServicesResult;

public class AppInstallationTaskParams extends DeliveryServicesResult {
	public AndroidDatabaseHelper m_helper;
	public String m_storeId;
	public String m_userId;
	public String m_appUrl;
	/**
	 * Not set by the constructor, so it stays null until assigned directly.
	 */
	public String m_appId;

	public AppInstallationTaskParams(final AndroidDatabaseHelper helper, final String storeId, final String userId, final String appUrl) {
		m_helper = helper;
		m_storeId = storeId;
		m_userId = userId;
		m_appUrl = appUrl;
	}
}
