package com.melveren.npcommon.services;

import com.melveren.npcommon.Header;
import com.melveren.npcommon.InvalidPacketDataException;
import com.melveren.npcommon.NPException;
import com.melveren.npcommon.Serializer;
import com.melveren.npcommon.ServicesEnumeration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Shell service command handler.  Serializes a shell command request (path,
 * parameters, wait and options) or its answer (status and command status).
 */
public class ShellServiceHandler extends ServiceDataHandler {
	/**
	 * General command request code.
	 */
	public static final int GEN_REQUEST = 0;
	/**
	 * Reply to the command request code.
	 */
	public static final int ANSWER = 1;
	/**
	 * Application installation request code.
	 */
	public static final int APP_INSTALL_REQUEST = 2;
	/**
	 * General inline command request code.
	 */
	public static final int GEN_REQUEST_INLINE = 3;
	
	/**
	 * Maximum allowed command code.
	 */
	public static final int MAX_CMD_CODE = 3;
			
	private int commandCode;
	private String path;
	private String parameters;
	private int wait;
	private int options;
	private Long reference;
	private String data;
	private long status;
	private long commandStatus;
	
	/**
	 * Create an empty service handler.
	 */
	public ShellServiceHandler() {
		super(ServicesEnumeration.NPC_SHELL);
	}
	
	/**
	 * Create a {@link ServiceDataHandler} entity from the command request.
	 * 
	 * @param command the command request.
	 */
	public ShellServiceHandler(ShellCommand command) {
		this();
		this.commandCode = command.getCommandCode();
		String version = getClientVersion();
		// Only a general request is promoted. The client must report a major version of 3 or
		// later, and the command must be uninstallable.
		if (version != null && this.commandCode == GEN_REQUEST) {
			if (isVersionAtLeast3(version)) {
				if (command.isUninstallable()) {
					this.commandCode = APP_INSTALL_REQUEST;
				}
			}
		}
		this.path = command.getPath();
		this.parameters = command.getParameters();
		this.wait = command.getWaitValue();
		this.options = command.getOptions();
		this.reference = command.getReference();
		this.data = command.getData();
		this.status = command.getStatus();
		this.commandStatus = command.getCommandStatus();
		serviceResponseCallback = command.getCallback();
	}
	
	/**
	 * Create new {@link ShellCommand} via the content of this object.
	 * 
	 * @return the new request or answer.
	 */
	public ShellCommand getCommand() {
		ShellCommand command = new ShellCommand(commandCode);
		command.setPath(this.path);
		command.setParameters(this.parameters);
		command.setWaitValue(this.wait);
		command.setOptions(this.options);
		command.setReference(this.reference);
		command.setData(this.data);
		command.setStatus(this.status);
		command.setCommandStatus(this.commandStatus);
		return command;
	}
	
	/**
	 * Create data array from the command.
	 * 
	 * @return data array with the command parameters.
	 * @throws NPException
	 */
	@Override
	public byte[] toByteArray() throws NPException {
		// The code is written as a single byte, and the switch below has a branch for each value 0
		// to 3, so anything outside that range is rejected first.
		if (commandCode < 0 || commandCode > MAX_CMD_CODE) {
			throw new NPException("Command code (" + commandCode + ") is incorrect");
		}
		ByteArrayOutputStream s = new ByteArrayOutputStream(512);
		// The first byte is always the command code. The rest of the layout depends on it and must
		// mirror fromByteArray field for field.
		s.write((byte)commandCode);
		switch (commandCode) {
		case GEN_REQUEST:
		case APP_INSTALL_REQUEST:
		case GEN_REQUEST_INLINE:
			if (path == null) {
				throw new NPException("Path is empty");
			}
			Serializer.writeString(s, path);
			Serializer.writeString(s, parameters);
			// Only the low 8 bits of wait and options are written.
			s.write((byte)wait);
			s.write((byte)options);
			// A missing reference goes out as 0.
			if (reference == null) {
				Serializer.writeUInt4(s, 0);
			} else {
				Serializer.writeUInt4(s, reference.longValue());
			}
			// Install and inline requests carry a trailing data string. The general request does
			// not.
			if (commandCode != GEN_REQUEST) {
				Serializer.writeString(s, data);
			}
			break;
		case ANSWER:
			// Answer layout: status, command status and reference, each as a 4-byte unsigned
			// value.
			Serializer.writeUInt4(s, status);
			Serializer.writeUInt4(s, commandStatus);
			if (reference == null) {
				Serializer.writeUInt4(s, 0);
			} else {
				Serializer.writeUInt4(s, reference.longValue());
			}
			break;
		}		
		return s.toByteArray();
	}

	@Override
	public int getMaxDataSize() throws InvalidPacketDataException {
		try {
			// The size comes from serializing the whole payload, so it fails for the same bad code
			// or null path as toByteArray.
			return toByteArray().length;
		} catch (NPException e) {
			throw new InvalidPacketDataException(e);
		}
	}
	
	/**
	 * Set the command object content via a data array.
	 * 
	 * @param header packet header.
	 * @param data data array with the command parameters.
	 * @throws NPException
	 */
	@Override
	public void fromByteArray(Header header, byte[] data) throws NPException {
		ByteArrayInputStream s = new ByteArrayInputStream(data);
		// Empty input reads as -1, which fails the range check.
		commandCode = s.read();
		if (commandCode < 0 || commandCode > MAX_CMD_CODE) {
			throw new NPException("Command code (" + commandCode + ") is incorrect");
		}
		switch (commandCode) {
		case GEN_REQUEST:
		case APP_INSTALL_REQUEST:
		case GEN_REQUEST_INLINE:
			path = Serializer.readString(s);
			parameters = Serializer.readString(s);
			wait = Serializer.readByte(s);
			options = Serializer.readByte(s);
			// A reference sent as null arrives as 0, not null.
			reference = Serializer.readUInt4(s);
			// This must match the condition in toByteArray, or the data string is lost or misread.
			if (commandCode != GEN_REQUEST) {
				this.data = Serializer.readString(s);
			}
			break;
		case ANSWER:
			status = Serializer.readUInt4(s);
			commandStatus = Serializer.readUInt4(s);
			reference = Serializer.readUInt4(s);
			break;
		}
	}

	/**
	 * Log the content of the command handler.
	 */
	@Override
	public StringBuffer dump(StringBuffer sb) {
		sb.append(" commandCode: ");
		sb.append(commandCode);
		switch (commandCode) {
		case GEN_REQUEST:
		case APP_INSTALL_REQUEST:
		case GEN_REQUEST_INLINE:
			sb.append("; Path: ");
			sb.append(path);
			sb.append("; Parameters: ");
			sb.append(parameters);
			sb.append("; Wait: ");
			sb.append(wait);
			sb.append("; Options: ");
			sb.append(options);
			sb.append("; Reference: ");
			sb.append(reference);
			if (commandCode != GEN_REQUEST) {
				sb.append("; Data: ");
				sb.append(data);
			}
			break;
		case ANSWER:
			sb.append("; Status: ");
			sb.append(status);
			sb.append("; Command status: ");
			sb.append(commandStatus);
			sb.append("; Reference: ");
			sb.append(reference);
			break;
		}
		return sb;
	}

	@Override
	public void setClientVersion(String version) {
		super.setClientVersion(version);
		// Option bit 4 turns a general request into an install request for clients from version 3 on
		if (version != null && commandCode == GEN_REQUEST) {
			if (isVersionAtLeast3(version) && (options & 4) != 0) {
				commandCode = APP_INSTALL_REQUEST;
			}
		}
	}

	private static boolean isVersionAtLeast3(String version) {
		// The leading number without its leading zeros; a version without one compares as text.
		String major = version.replaceFirst("^0*(\\d*).*", "$1");
		return major.isEmpty() ? version.compareTo("3") >= 0 : major.length() > 1 || major.compareTo("3") >= 0;
	}

	@Override
	public Long getReference()
	{
		return reference;
	}
}
