package com.melveren.npcommon.services;

/**
 * A command of the simple-request service: a request, answer or notification (CMD_ codes of
 * SimpleRequestServiceHandler) for one function (FUNC_ codes), with its request id, a data buffer
 * and, in an answer, the result.
 */
public class SimpleRequestCommand extends CommandMessageBase<SimpleRequestServiceHandler> {

	private final int commandCode;
	private int functionCode;
	private long id;
	private byte[] buffer;
	private long result;

	public SimpleRequestCommand(int commandCode) {
		this.commandCode = commandCode;
	}

	public int getCommandCode() {
		return commandCode;
	}

	public int getFunctionCode() {
		return functionCode;
	}

	public void setFunctionCode(int functionCode) {
		this.functionCode = functionCode;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public byte[] getBuffer() {
		return buffer;
	}

	public void setBuffer(byte[] buffer) {
		this.buffer = buffer;
	}

	public long getResult() {
		return result;
	}

	public void setResult(long result) {
		this.result = result;
	}

	@Override
	public SimpleRequestServiceHandler newServiceHandler() {
		return new SimpleRequestServiceHandler(this);
	}
}
