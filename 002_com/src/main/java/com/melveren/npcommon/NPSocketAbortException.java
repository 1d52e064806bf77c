/*
 * Marks a socket-level failure, raised by NPIOException.rethrow for any SocketException other than
 * a ConnectException.
 */
package com.melveren.npcommon;

import java.io.IOException;

/** @see NPIOException#rethrow(java.io.IOException) */
@SuppressWarnings("serial")
public class NPSocketAbortException extends NPIOException {
	public NPSocketAbortException() {
		super() ;
	}
	public NPSocketAbortException(String message) {
		super(message);
	}
	public NPSocketAbortException(String message, IOException ioe) {
		super(message,ioe);
	}
	public NPSocketAbortException(IOException ioe) {
		super(ioe);
	}
	/**
	 * Always throws an NPSocketAbortException whatever the IOException subtype; it never returns
	 * normally.
	 */
	public static void rethrow(IOException ioe) throws NPIOException {
		throw new NPSocketAbortException(ioe) ;
	}
}
