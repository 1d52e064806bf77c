/*
 * Carries inputs for the web store launch task, which is given either store and user ids or a
 * profile row id, depending on the constructor used.
 */
package com.pelvaro.work.appmanagement.asynctasks.params;

import com.pelvaro.work.Utils;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.deliveryservices.DeliveryServicesResult;

/**
 * Parameters (input) class for WebStoreLaunchTask<br>
 *
 */
public class WebStoreLaunchTaskParams extends DeliveryServicesResult {

	public AndroidDatabaseHelper m_helper;
	public String m_storeId;
	public String m_userId;
	public String m_profileRowId;

	/**
	 * Leaves m_profileRowId null, so getProfileRowId passes null to Utils.getInt.
	 */
	public WebStoreLaunchTaskParams(final AndroidDatabaseHelper helper, final String storeId, final String userId) {
		m_helper = helper;
		m_storeId = storeId;
		m_userId = userId;
	}

	/**
	 * Leaves m_storeId and m_userId null.
	 */
	public WebStoreLaunchTaskParams(final AndroidDatabaseHelper helper, final String profileRowId) {
		m_helper = helper;
		m_profileRowId = profileRowId;
	}

	public int getProfileRowId() {
		return Utils.getInt(m_profileRowId, -1);
	}
}
