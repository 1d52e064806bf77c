package com.pelvaro.sdk.ssl.androidnative;

import com.pelvaro.sdk.ssl.CitrixSSLException;
import com.pelvaro.sdk.ssl.ClientCertificateSelector;

/**
 * Wraps one native SSL policy. The protocol mask, revocation policy, peer common name and client
 * certificate handle are also kept on the Java side.
 */
public class ConnectionModel implements Cloneable
{
	private String peerCommonName;
	private int policy;
	private int protocolVersion;
	private String clientCertificateHandle;
	private int revocationPolicy;

	//TODO match with native errors
	static final int SSL_STATUS_INTERNAL_ERROR = 5;

	/**
	 * SSL/TLS protocol versions. Options may be OR-ed (e.g.
	 * <code>SSL_PROTOCOL_VERSION_SSL30 | SSL_PROTOCOL_VERSION_TLS10</code>).
	 */
	public static final int SSL_PROTOCOL_VERSION_SSL30 = 0x1;
	public static final int SSL_PROTOCOL_VERSION_TLS10 = 0x2;
	public static final int SSL_PROTOCOL_VERSION_TLS11 = 0x4;
	public static final int SSL_PROTOCOL_VERSION_TLS12 = 0x8;
	/**
	 * Option to support SSL 3 for compatibility reasons.
	 */
	public static final int SSL_FORCE_SSLV3_SUPPORT = 0x80;
	
	// revocation policies
	public static final int REVOCATION_POLICY_NO_CHECK = 0;
	public static final int REVOCATION_POLICY_NO_NETWORK_ACCESS = 1;
	public static final int REVOCATION_POLICY_FULL_CHECK = 2;
	public static final int REVOCATION_POLICY_MUST_CHECK = 3;

	/**
	 * Creates the native SSL policy.
	 *
	 * @param protocols OR-ed protocol version options; SSL_FORCE_SSLV3_SUPPORT enables SSL 3
	 */
	ConnectionModel (int protocols) throws CitrixSSLException
	{
		// Only the SSL_FORCE_SSLV3_SUPPORT bit reaches the native create call, as 1 or 0. For
		// example, 0x8|0x80 passes 1 and 0x2|0x4 passes 0. The whole mask is stored and applied
		// per context later.
		int policyCreateResult = policyCreate(((protocols & SSL_FORCE_SSLV3_SUPPORT) != 0) ? 1 : 0);
		// A failing status throws here, so the fields below are set only once the native policy
		// was created.
		CitrixSSLException.checkStatus(policyCreateResult);

		protocolVersion = protocols;
		clientCertificateHandle = null;
		revocationPolicy = REVOCATION_POLICY_NO_CHECK;
	}

	/**
	 * Applies the policy and the remote peer address to the given native context.
	 */
	private native int nativePolicySet2ForContext(
			int policy,
			int protocol,
			byte[] host,
			int port);

	void setPolicyAndRemotePeerForContext(int ctx, byte[] host, int port) throws CitrixSSLException
	{
		if (Debug.isON) {
			Debug.logd( "address is " + Debug.prettyDecBytes(host) + " port " + port);
		}
		// The full stored protocol mask is sent, including the SSL_FORCE_SSLV3_SUPPORT bit if it
		// was given.
		int rc = nativePolicySet2ForContext(ctx, protocolVersion, host, port);
		CitrixSSLException.checkStatus(rc);
	}

	String getPeerCommonName()
	{
		return peerCommonName;
	}

	private void setClientCertificateHandle(String handle)
	{
		clientCertificateHandle = handle;
	}

	String getClientCertificateHandle()
	{
		return clientCertificateHandle;
	}

	@Override
	public boolean equals(Object obj) {
		// Instances cannot be compared or hashed, since equals and hashCode always throw. They
		// must not be used as map keys or set members.
		throw new UnsupportedOperationException();
	}

	@Override
	public int hashCode() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Sets the cipher suites that are enabled in this policy. See {@link CipherSuites} for the list of available options.
	 */
	public  void setCipherSuites(CipherSuites suites)
	{
		nativeSetCipherSuites(CipherSuites.toInt(suites));
	}

	/**
	 * Cipher suite options for {@link ConnectionModel#setCipherSuites(com.pelvaro.sdk.ssl.androidnative.ConnectionModel.CipherSuites)}
	 */
	public  enum CipherSuites
	{
		CIPHER_COM, CIPHER_GOV, CIPHER_ALL;
		/**
		 * Maps each suite to native id 0, 1 or 2 in declaration order. A null argument throws
		 * NullPointerException from the switch.
		 */
		static public int toInt(CipherSuites cipher)
		{
			int ret;
			switch (cipher)
			{
				case CIPHER_COM:
					ret = 0;
					break;
				case CIPHER_GOV:
					ret = 1;
					break;
				case CIPHER_ALL:
					ret = 2;
					break;
				default:
					ret = -1;
					break;
			}
			return ret;
		}
	}

	public void setCommonName(String commonName) throws CitrixSSLException
	{
		// The name is stored before the native call, so getPeerCommonName returns it even when the
		// status check below throws.
		peerCommonName = commonName;
		int result = policySetCommonName(commonName);
		CitrixSSLException.checkStatus(result);
	}

	/**
	 * Sets whether legacy hello messages are allowed.
	 */
	public  void setAllowLegacyHelloMessages(boolean allow)
	{
		nativeAllowLegacyHelloMessages(allow);
	}

	/**
	 * Sets whether unsafe renegotiation is allowed.
	 */
	public  void setAllowUnsafeRenegotiation(boolean allow)
	{
		nativeAllowUnsafeRenegotiation(allow);
	}

	public void setRevocationPolicy(int policy)
	{
		// Stored and passed on without a range check. One of the REVOCATION_POLICY_* values 0 to 3
		// is expected.
		revocationPolicy = policy;
		nativeSetRevocation(policy);
	}

	public void setRevocationCache(Object crlCache)
	{
		throw new UnsupportedOperationException();
	}

	public void setClientCertificateSelector(
			ClientCertificateSelector _ccs) throws CitrixSSLException {
		CitrixSSLException
				.checkStatus(policySetClientCertificateSelector(_ccs));
	}

	native void policyAddCA(byte[] ca);

	/**
	 * Creates a copy of this connection policy.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException 
	{
		// Shallow copy: fields are copied as they are and no new native policy is created.
		return super.clone();
	}
	
	// mapping to native calls
	private native void nativeAllowUnsafeRenegotiation(boolean allow);
	private native void nativeAllowLegacyHelloMessages(boolean allow);
	private native void nativeSetCipherSuites(int suiteId);
	private native void nativeSetRevocation(int policy);
	private native int policyCreate(int useSSLv3);

	private native int policySetCommonName(String commonName);
	private native int policySetClientCertificateSelector(ClientCertificateSelector ccs);
}
