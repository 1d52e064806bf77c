/*
 * Carries a failure status from profile creation together with the PreAccountCreationData gathered
 * before the failure, so a handler can read both from one exception.
 */
package com.pelvaro.work.deliveryservices.utilities;

import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.profile.management.PreAccountCreationData;

public class ProfileCreationException extends DeliveryServicesException {


	private static final long serialVersionUID = 12L;
	private PreAccountCreationData m_preAccountCreationData;
	
	
	/**
	 * The error code goes to the parent exception; the data is stored as given, null included, and
	 * can be replaced later.
	 */
	public ProfileCreationException(AsyncTaskStatus errorCode, PreAccountCreationData preAccountCreationData) {
		super(errorCode);
		m_preAccountCreationData = preAccountCreationData;
	}


	/**
	 * @return the m_preAccountCreationData
	 */
	public PreAccountCreationData getPreAccountCreationData() {
		return m_preAccountCreationData;
	}


	/**
	 * @param accountCreationData the m_preAccountCreationData to set
	 */
	public void setPreAccountCreationData(
			PreAccountCreationData accountCreationData) {
		m_preAccountCreationData = accountCreationData;
	}

}
