package com.pelvaro.work.appmanagement;

import com.pelvaro.work.database.Dao.Application;
import com.pelvaro.work.deliveryservices.DeliveryServicesResult;

/**
 * The outcome of AppInstallationTask: the profile the app was installed for (-1 before the
 * profile is known) and the application row that the install produced.
 */
public class AppInstallationResult extends DeliveryServicesResult {
    private static final long serialVersionUID = 1L;

    public int m_profileId = -1;
    public Application m_application;
}
