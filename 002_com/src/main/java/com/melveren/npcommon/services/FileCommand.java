package com.melveren.npcommon.services;

/**
 * A command of the file service (NPC_FILE): its code (FileServiceHandler's SET_ROOT to
 * PUT_FILE_FROM_URL), the path, the file size, the option word, the continuation flag of a chunked
 * transfer, the time stamp, the raw content and, for a preamble or a file from a URL, the display and
 * package names.
 */
public class FileCommand extends CommandMessageBase<FileServiceHandler> {

	private final int commandCode;
	private String path;
	private long fileSize;
	private long option;
	private int continuation;
	private long timeStamp;
	private byte[] content;
	private boolean sendWithoutCompression;
	private String displayName;
	private String packageName;

	public FileCommand(int commandCode) {
		this.commandCode = commandCode;
	}

	public int getCommandCode() {
		return commandCode;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public long getOption() {
		return option;
	}

	public void setOption(long option) {
		this.option = option;
	}

	public int getContinuation() {
		return continuation;
	}

	public void setContinuation(int continuation) {
		this.continuation = continuation;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	public boolean isSendWithoutCompression() {
		return sendWithoutCompression;
	}

	public void setSendWithoutCompression(boolean sendWithoutCompression) {
		this.sendWithoutCompression = sendWithoutCompression;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	@Override
	public FileServiceHandler newServiceHandler() {
		return new FileServiceHandler(this);
	}
}
