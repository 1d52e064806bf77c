package com.melveren.npcommon.services;

/**
 * A command of the RPC service: a call of a function of a library on the device with a buffer
 * (REQUEST, REQUEST_CONTINUATION), or its answer with the status and the function's return value
 * (ANSWER, ANSWER_CONTINUATION).
 */
public class RpcCommand extends CommandMessageBase<RpcServiceHandler> {

	private final int commandCode;
	private String libraryPath;
	private String functionName;
	private long bufferLength;
	private byte[] buffer;
	private int continuation;
	private long status;
	private long functionReturn;

	public RpcCommand(int commandCode) {
		this.commandCode = commandCode;
	}

	public int getCommandCode() {
		return commandCode;
	}

	public String getLibraryPath() {
		return libraryPath;
	}

	public void setLibraryPath(String libraryPath) {
		this.libraryPath = libraryPath;
	}

	public String getFunctionName() {
		return functionName;
	}

	public void setFunctionName(String functionName) {
		this.functionName = functionName;
	}

	public long getBufferLength() {
		return bufferLength;
	}

	public void setBufferLength(long bufferLength) {
		this.bufferLength = bufferLength;
	}

	public byte[] getBuffer() {
		return buffer;
	}

	public void setBuffer(byte[] buffer) {
		this.buffer = buffer;
	}

	public int getContinuation() {
		return continuation;
	}

	public void setContinuation(int continuation) {
		this.continuation = continuation;
	}

	public long getStatus() {
		return status;
	}

	public void setStatus(long status) {
		this.status = status;
	}

	public long getFunctionReturn() {
		return functionReturn;
	}

	public void setFunctionReturn(long functionReturn) {
		this.functionReturn = functionReturn;
	}

	@Override
	public RpcServiceHandler newServiceHandler() {
		return new RpcServiceHandler(this);
	}
}
