/*
 * Result of the MAM post-install task, holding the params it ran with so that whoever reads the
 * result can reach them again.
 */
package com.pelvaro.work.appmanagement.asynctasks.results;

import com.pelvaro.work.appmanagement.asynctasks.params.MAMAppPostInstallationTaskParams;
import com.pelvaro.work.deliveryservices.DeliveryServicesResult;

public class MAMPostInstallationTaskResult extends DeliveryServicesResult {

	public MAMAppPostInstallationTaskParams m_params;

	public MAMPostInstallationTaskResult(MAMAppPostInstallationTaskParams params) {
		m_params = params;
	}
}
