/*
 * Converts SpConfig commands to and from the data of the SP_CONFIG service. A handler built from
 * an SpConfigCommand copies its code, XML-result flag, query, answer and status. toByteArray then
 * picks one of two layouts by isClient: an answer (code, status, answer string) on the client
 * side, or a request (code, XML flag, query) otherwise. fromByteArray reads repeated answer-layout
 * records into cmdList, and getMaxDataSize serializes the whole handler to get its size.
 */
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
 * SpConfig service command handler.
 */
public class SpConfigServiceHandler
                extends ServiceDataHandler
{
	public static final int REQUEST = 0;
	public static final int ANSWER = 1;
	public static final int ANSWER_ADVANCE = 2;
	public static final int REQUEST_ADVANCE = 3;
	public static final int REQUEST_APP_MGMT = 4;
	public static final int ANSWER_APP_MGMT = 5;
	public static final int ANSWER_ADVANCE_APP_MGMT = 6;
	public static final int REQUEST_ADVANCE_APP_MGMT = 7;
	public static final int REQUEST_ENCRYPTED_EMAIL_ATTACHMENT = 8;
	public static final int ANSWER_ENCRYPTED_EMAIL_ATTACHMENT = 9;
	public static final int REQUEST_BRANDING = 10;
	public static final int ANSWER_BRANDING = 11;
	public static final int REQUEST_SECURE_BROWSER = 12;
	public static final int ANSWER_SECURE_BROWSER = 14;

	/**
	 * Takes the value 14 from the highest code; no constant here has the value 13.
	 */
	public static final int MAX_CMD_CODE = ANSWER_SECURE_BROWSER;

	private int commandCode;
	private String query;
	private String answer;
	private long status;
	private List<SpConfigCommand> cmdList;
	private boolean getXmlResult;

	/**
	 * Create an empty handler.
	 */
	public SpConfigServiceHandler() {
		super(ServicesEnumeration.SP_CONFIG);
		cmdList = new ArrayList<SpConfigCommand>();
	}
	
	/**
	 * Create the service data handler from the request command.
	 * 
	 * @param command request command.
	 */
	public SpConfigServiceHandler(SpConfigCommand command) {
		this();
		this.commandCode = command.getCommandCode();
		this.getXmlResult = command.isGetXmlResult();
		// The query is evaluated here through the command's DelayedCall, so its value is fixed
		// when the handler is built; it is null if none was set.
		this.query = command.getQuery();
		this.answer = command.getAnswer();
		this.status = command.getStatus();
		serviceResponseCallback = command.getCallback();
	}
	
	/**
	 * Create the request command with the information of the handler.
	 * 
	 * @return a new request command.
	 */
	public SpConfigCommand getCommand() {
		SpConfigCommand command = new SpConfigCommand(commandCode);
		command.setGetXmlResult(this.getXmlResult);
		command.setQuery(this.query);
		command.setAnswer(this.answer);
		command.setStatus(this.status);
		return command;
	}
	
	/**
	 * Get the list of the commands.
	 * 
	 * @return a list of {@link SpConfigCommand}.
	 */
	public List<SpConfigCommand> getCmdList() {
		return cmdList;
	}

	/**
	 * Create data array from the command.
	 * 
	 * @return data array with the command parameters.
	 * @throws NPException
	 */
	@Override
	public byte[] toByteArray()
	throws NPException
	{
		ByteArrayOutputStream s = new ByteArrayOutputStream(512);

		// Clients may send only the three plain answer codes and the other side only the three
		// plain request codes; any other code, including the advance, branding and secure browser
		// ones, throws before anything is written.
		if (isClient) {
			if (commandCode != ANSWER && commandCode != ANSWER_APP_MGMT && commandCode != ANSWER_ENCRYPTED_EMAIL_ATTACHMENT)
				throw new NPException("Command code (" + commandCode + ") is incorrect");
			s.write((byte)commandCode);
			Serializer.writeUInt4(s, status);
			Serializer.writeString(s, answer);
		} else {
			if (commandCode != REQUEST && commandCode != REQUEST_APP_MGMT && commandCode != REQUEST_ENCRYPTED_EMAIL_ATTACHMENT)
				throw new NPException("Command code (" + commandCode + ") is incorrect");
			s.write((byte)commandCode);
			// The XML-result flag takes four bytes, either 1 or 0.
			if (getXmlResult)
				Serializer.writeUInt4(s, 1);
			else
				Serializer.writeUInt4(s, 0);
			// Both null and zero-length queries are rejected, after the code and flag are already
			// written; the partial stream is dropped with the exception.
			if (query == null || query.length() == 0)
				throw new NPException("Request is empty");
			Serializer.writeString(s, query);
		}

		return s.toByteArray();
	}

	/**
	 * Set the command object content via a data array.
	 * 
	 * @param header packet header.
	 * @param data data array with the command parameters.
	 * @throws NPException
	 */
	@Override
	public void fromByteArray(Header header, byte[] data)
			throws NPException
	{
    	ByteArrayInputStream s = new ByteArrayInputStream(data);
 		// Loops until read returns -1 at the end of the data, so one buffer may hold several
 		// records, each added to cmdList. The commandCode, status and answer fields keep only the
 		// last record's values. Every record is read in the answer layout whatever its code, and
 		// the code is not range-checked.
 		while (true) {
			int code = s.read();
			if (code == -1)
				break;
			this.commandCode = code;
			SpConfigCommand c = new SpConfigCommand(code);
			status = Serializer.readUInt4(s);
			c.setStatus(status );
			answer = Serializer.readString(s);
			c.setAnswer(answer);
			cmdList.add(c);
		}
	}

	@Override
	public int getMaxDataSize()
	throws InvalidPacketDataException
	{
		try {
			// The size is the exact serialized length, so this fails whenever toByteArray would,
			// for example on an empty request query.
			return toByteArray().length;
		} catch (NPException e) {
			throw new InvalidPacketDataException(e);
		}
	}

	@Override
	public StringBuffer dump(StringBuffer sb) {
		sb.append(" commandCode: ");
		sb.append(commandCode);
		// Null query and answer are left out of the dump, while status is always printed.
		if (query != null) {
			sb.append("; Query: ");
			sb.append(query);
		}
		if (answer != null) {
			sb.append("; Answer: ");
			sb.append(answer);
		}
		sb.append("; Status: ");
		sb.append(status);
		return sb;
	}
}
