package com.melveren.npcommon;

import java.io.IOException;
import java.net.SocketTimeoutException;

/** @see NPIOException#rethrow(java.io.IOException) */
@SuppressWarnings("serial")
public class NPIOTimeoutException extends NPIOException {
	public NPIOTimeoutException() {
		super() ;
		// default behavior: may can read some bytes.
		mayHaveReadBytes = true ;
	}
	public NPIOTimeoutException(IOException ioe) {
		super(ioe);
	}
	public NPIOTimeoutException(String message) {
		super(message);
	}
	public NPIOTimeoutException(String message, IOException ioe) {
		super(message,ioe);
	}
	
	/**
	 * Defaults to true: unless setNoBytesRead was called, part of a packet may already have been
	 * consumed from the stream.
	 */
	private boolean mayHaveReadBytes = true ;
	
	/** indicate that the current beginning of a packet was not yet read */
	public void setNoBytesRead() {
		mayHaveReadBytes = false ;
	}
	public boolean hasReadBytes() {
		return mayHaveReadBytes ;
	}
	/**
	 * The cast selects the IOException constructor, which keeps the message and cause.
	 */
	public static void rethrow(SocketTimeoutException ce) throws NPIOTimeoutException {
		throw new NPIOTimeoutException((IOException) ce) ;
	}
}
