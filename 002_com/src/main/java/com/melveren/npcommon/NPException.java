package com.melveren.npcommon;

/**
 * The library's checked exception: a packet or command that cannot be encoded or decoded, or an
 * I/O failure on the channel (NPIOException and its subclasses).
 */
@SuppressWarnings("serial")
public class NPException extends Exception {
	public NPException() {
		super();
	}
	public NPException(String message) {
		super(message);
	}
	public NPException(String message, Throwable cause) {
		super(message, cause);
	}
	public NPException(Throwable cause) {
		super(cause);
	}
}
