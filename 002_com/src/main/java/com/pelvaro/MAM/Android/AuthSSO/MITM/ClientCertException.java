package com.pelvaro.MAM.Android.AuthSSO.MITM;

import java.io.IOException;

/**
 * The gateway refused the request because of the client certificate (its SSL error header), on a
 * connection that may switch mode; the handler then retries the other way.
 */
public class ClientCertException extends IOException {

	private static final long serialVersionUID = 1L;

	public ClientCertException() {
		super("The gateway reported a client certificate error");
	}
}
