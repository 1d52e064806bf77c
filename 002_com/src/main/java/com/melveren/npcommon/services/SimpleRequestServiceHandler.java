package com.melveren.npcommon.services;

import com.melveren.npcommon.Header;
import com.melveren.npcommon.InvalidPacketDataException;
import com.melveren.npcommon.NPException;
import com.melveren.npcommon.Serializer;
import com.melveren.npcommon.ServicesEnumeration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Simple request service command handler.
 */
public class SimpleRequestServiceHandler extends ServiceDataHandler {
	public static final int CMD_REQ = 0;
	public static final int CMD_ANSW = 1;
	@Deprecated()
	public static final int CMD_NOTIFICATION = 2;

	public static final int MAX_CMD_CODE = 2;

	public static final int FUNC_GET_MASTER_KEY = 1;
	public static final int FUNC_GET_PROV_IMAGE = 2;
	public static final int FUNC_INSTALL_APK = 3;
	public static final int FUNC_REFRESH_APPLICATION_LIST = 4;
	public static final int FUNC_NOTIFICATION = 5;
	public static final int FUNC_WRAPPED_SOFT_INVENTORY = 7;
	public static final int FUNC_GET_SERVERINFO = 8;
	public static final int FUNC_DEPLOY = 9;
	public static final int FUNC_REQUEST_GCM_REGID = 10;

	private int commandCode;
	private int functionCode;
	private long id;
	private byte[] pkg;
	private long result;
	private List<SimpleRequestCommand> cmdList;

	/**
	 * Max number of icons that are allowed in a packet.
	 */
	public static final int MAX_REQUESTED_ICONS = 10;
	
	/**
	 * Create an empty service handler.
	 */
	public SimpleRequestServiceHandler() {
		super(ServicesEnumeration.SIMPLE_REQUEST);
		cmdList = new ArrayList<SimpleRequestCommand>();
	}

	/**
	 * Create a {@link ServiceDataHandler} entity from the command request.
	 * 
	 * @param command the command request.
	 */
	public SimpleRequestServiceHandler(SimpleRequestCommand command) {
		this();
		this.commandCode = command.getCommandCode();
		this.functionCode = command.getFunctionCode();
		this.id = command.getId();
		this.pkg = command.getBuffer();
		this.result = command.getResult();
		serviceResponseCallback = command.getCallback();
	}
	
	/**
	 * Getter for command list.
	 * 
	 * @return List of {@link SimpleRequestCommand}
	 */
	public List<SimpleRequestCommand> getCmdList() {
		return cmdList;
	}
	/**
	 * Create data array from the command.
	 * 
	 * @return data array with the command parameters.
	 * @throws NPException
	 */
	@Override
	public byte[] toByteArray() throws NPException {
		// Codes 0 to 2 are accepted, each sent as one byte.
		if (commandCode < CMD_REQ || commandCode > MAX_CMD_CODE) {
			throw new NPException("Command code (" + commandCode + ") is incorrect");
		}
		ByteArrayOutputStream s = new ByteArrayOutputStream(256);
		s.write((byte)commandCode);
		s.write((byte)functionCode);
		Serializer.writeUInt4(s, id);
		// A null buffer is written as length 0. It reads back as an empty array, not null.
		if (pkg == null) {
			Serializer.writeUInt4(s, 0);
		} else {
			Serializer.writeUInt4(s, pkg.length);
			s.write(pkg, 0, pkg.length);
		}
		// Only answers carry the trailing result.
		if (commandCode == CMD_ANSW) {
			Serializer.writeUInt4(s, result);
		}
		return s.toByteArray();
	}

	@Override
	public int getMaxDataSize() throws InvalidPacketDataException {
		try {
			return toByteArray().length;
		} catch (NPException e) {
			throw new InvalidPacketDataException(e);
		}
	}
	
	/**
	 * Set the command object content via a data array.
	 * 
	 * @param header packet header.
	 * @param bytes data array with the command parameters.
	 * @throws NPException
	 */
	@Override
	public void fromByteArray(Header header, byte[] bytes) throws NPException {
		ByteArrayInputStream s = new ByteArrayInputStream(bytes);
		// A packet may hold several commands back to back. Each is appended to cmdList until the
		// input is used up.
		while (true) {
			int code = s.read();
			if (code == -1) {
				break;
			}
			// Overwritten on each entry, so after parsing this holds the code of the last entry.
			this.commandCode = code;
			if (code < CMD_REQ || code > MAX_CMD_CODE) {
				throw new NPException("Command code (" + commandCode + ") is incorrect");
			}
			SimpleRequestCommand c = new SimpleRequestCommand(code);
			// Every command, notifications included, carries a function code and id.
			if (commandCode <= CMD_NOTIFICATION) {
				c.setFunctionCode(s.read());
				c.setId(Serializer.readUInt4(s));
			}
			long lenValue = Serializer.readUInt4(s);
			// The length is checked against the remaining bytes before allocating. For example, 6
			// declared with 5 left throws instead of building a short buffer.
			if (lenValue < 0 || lenValue > s.available()) {
				throw new NPException("Data length (" + lenValue + ") is incorrect");
			}
			int lenThis = (int)lenValue;
			byte[] data = new byte[lenThis];
			s.read(data, 0, lenThis);
			c.setBuffer(data);
			if (commandCode == CMD_ANSW) {
				long result = Serializer.readUInt4(s);
				c.setResult(result);
			}
			cmdList.add(c);
		}
	}
}
