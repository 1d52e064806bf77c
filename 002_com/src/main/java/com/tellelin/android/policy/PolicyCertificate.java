package com.tellelin.android.policy;

/**
 * A client certificate given by a policy: the PKCS#12 bytes, the password that opens them and the
 * server's id of the certificate.
 */
public class PolicyCertificate {
	private byte[] data;
	private String secret;
	private String certId;

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	public String getCertId() {
		return certId;
	}

	public void setCertId(String certId) {
		this.certId = certId;
	}
}
