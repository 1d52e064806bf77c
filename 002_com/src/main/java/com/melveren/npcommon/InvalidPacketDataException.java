package com.melveren.npcommon;

/**
 * The data of a packet does not fit its handler: a bad size, an unknown command or tunnel id, or a
 * command that cannot be serialized.
 */
@SuppressWarnings("serial")
public class InvalidPacketDataException extends NPException {
	public InvalidPacketDataException() {
		super();
	}
	public InvalidPacketDataException(String message) {
		super(message);
	}
	public InvalidPacketDataException(String message, Throwable cause) {
		super(message, cause);
	}
	public InvalidPacketDataException(Throwable cause) {
		super(cause);
	}
}
