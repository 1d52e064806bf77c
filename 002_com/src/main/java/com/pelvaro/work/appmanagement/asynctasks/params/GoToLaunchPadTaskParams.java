/*
 * Bundles the database helper with store and user ids for the launch pad task, alongside the
 * fields inherited from DeliveryServicesResult.
 */
package com.pelvaro.work.appmanagement.asynctasks.params;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.deliveryservices.DeliveryServicesResult;

/**
 * Parameters (input) class for GoToLaunchPadTask<br>
 *
 */
public class GoToLaunchPadTaskParams extends DeliveryServicesResult {

	public AndroidDatabaseHelper m_helper;
	public String m_storeId;
	public String m_userId;

	/**
	 * All three values are stored as given, with no checks.
	 */
	public GoToLaunchPadTaskParams(final AndroidDatabaseHelper helper, final String storeId, final String userId) {
		m_helper = helper;
		m_storeId = storeId;
		m_userId = userId;
	}
}
