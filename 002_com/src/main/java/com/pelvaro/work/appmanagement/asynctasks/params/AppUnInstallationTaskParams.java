/*
 * Carries the inputs for an app uninstall task, keeping the profile and app row ids as strings and
 * converting them to ints on request.
 */
package com.pelvaro.work.appmanagement.asynctasks.params;

import com.pelvaro.work.Utils;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.deliveryservices.DeliveryServicesResult;

public class AppUnInstallationTaskParams extends DeliveryServicesResult {
	public AndroidDatabaseHelper m_helper;
	public String m_AppRowId;
	public String m_profileRowId;

	/**
	 * The profile row id comes before the app row id in the argument order.
	 */
	public AppUnInstallationTaskParams(final AndroidDatabaseHelper helper, final String profileRowId, final String appRowId) {
		m_helper = helper;
		m_profileRowId = profileRowId;
		m_AppRowId = appRowId;
	}

	/**
	 * Both getters hand -1 to Utils.getInt as the fallback value.
	 */
	public int getProfileRowId() {
		return Utils.getInt(m_profileRowId, -1);
	}

	public int getAppRowId() {
		return Utils.getInt(m_AppRowId, -1);
	}
}
