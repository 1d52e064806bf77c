/*
 * Holds the identity name that the claims parser reads from a token validation response.
 */
package com.pelvaro.work.deliveryservices.tokenvalidationservice;

public class ClaimsPrincipal {

	private String m_identityName;

	public String getIdentityName() {
		return m_identityName;
	}

	public void setIdentityName(String identityName) {
		this.m_identityName = identityName;
	}

}
