/*
 * Signals a failed connection attempt as an NPIOException subtype, so callers can catch it apart
 * from other I/O failures.
 */
package com.melveren.npcommon;

import java.io.IOException;
import java.net.ConnectException;

/** @see NPIOException#rethrow(java.io.IOException) */
@SuppressWarnings("serial")
public class NPConnectException extends NPIOException {
	public NPConnectException() {
		super() ;
	}
	public NPConnectException(String message) {
		super(message);
	}
	public NPConnectException(String message, IOException ioe) {
		super(message,ioe);
	}
	public NPConnectException(IOException ioe) {
		super(ioe);
	}
	/**
	 * Always throws; the cast selects the IOException constructor, keeping the cause's message.
	 */
	public static void rethrow(ConnectException ce) throws NPConnectException {
		throw new NPConnectException((IOException) ce) ;
	}

}
