package com.pelvaro.work.deliveryservices.sharefiletokenservice.results;

import com.pelvaro.work.deliveryservices.DeliveryServicesResult;

/**
 * The outcome of GetSAMLTokenTask: the SAML token that the ShareFile token service answered.
 */
public class SAMLTokenResult extends DeliveryServicesResult {
	private static final long serialVersionUID = 1L;

	public String m_tokenXML;
}
