package com.pelvaro.MAM.Android.AuthSSO.MITM;

import java.io.IOException;

/**
 * A direct request met a Kerberos (Negotiate) challenge that cannot be answered directly; the handler
 * then sends the request again through secure browse.
 */
public class KerberosAuthException extends IOException {

	private static final long serialVersionUID = 1L;

	public KerberosAuthException() {
		super("Kerberos authentication is needed; falling back to secure browse");
	}
}
