/*
 * Wraps java.io failures in the NPException hierarchy; rethrow maps an IOException to the matching
 * subtype.
 */
package com.melveren.npcommon;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * @see java.io.IOException
 */
@SuppressWarnings("serial")
public class NPIOException extends NPException {
	public NPIOException() {
		super() ;
	}
	public NPIOException(String message) {
		super(message);
	}
	public NPIOException(String message, IOException ioe) {
		super(message,ioe);
	}
	/**
	 * ioe must be non-null: its message is read to build the super call.
	 */
	public NPIOException(IOException ioe) {
		// get back the message from the ioe
		super(ioe.getMessage(),ioe);
	}
	public static void rethrow(IOException ioe) throws NPIOException {
		// ConnectException extends SocketException, so this check must come first or connect
		// failures would surface as socket aborts.
		if (ioe instanceof ConnectException) {
			NPConnectException.rethrow((ConnectException) ioe);
		}
		if (ioe instanceof SocketException) {
			NPSocketAbortException.rethrow(ioe);
		}
		if (ioe instanceof SocketTimeoutException) {
			NPIOTimeoutException.rethrow((SocketTimeoutException) ioe);
		}
		throw new NPIOException(ioe) ;
	}
}
