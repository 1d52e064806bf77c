package com.melveren.npcommon.services;

/**
 * A command of the FTP relay service: connect, disconnect, or data (FtpServiceHandler's codes) on
 * a local port.
 */
public class FtpCommand extends CommandMessageBase<FtpServiceHandler> {

	private final int commandCode;
	private final int port;
	private final byte[] data;

	public FtpCommand(int commandCode, int port) {
		this(commandCode, port, null);
	}

	public FtpCommand(int commandCode, int port, byte[] data) {
		this.commandCode = commandCode;
		this.port = port;
		this.data = data;
	}

	public int getCommandCode() {
		return commandCode;
	}

	public int getPort() {
		return port;
	}

	public byte[] getData() {
		return data;
	}

	@Override
	public FtpServiceHandler newServiceHandler() {
		return new FtpServiceHandler(this);
	}
}
