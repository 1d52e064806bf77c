package com.pelvaro.work.appmanagement;

import com.pelvaro.work.database.Dao.Application;
import com.pelvaro.work.deliveryservices.DeliveryServicesResult;

/**
 * The outcome of AppInstallationTask: the status, the profile the app was installed for and the
 * stored row of the app.
 */
public class AppInstallationResult extends DeliveryServicesResult {

	public int m_profileId = -1;

	public Application m_application;
}
