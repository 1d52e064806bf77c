package com.melveren.npcommon.services;

import com.melveren.npcommon.Header;
import com.melveren.npcommon.InvalidPacketDataException;
import com.melveren.npcommon.NPException;
import com.melveren.npcommon.Serializer;
import com.melveren.npcommon.ServicesEnumeration;
import com.melveren.npcommon.om.RegistryValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Encodes a RegistryCommand as consecutive records. Each record is a command byte, then, depending
 * on the command, a key, a value name, and a type byte with data. toByteArray and fromByteArray
 * must keep the same layout.
 */
public class ConfigCommandHandler extends ServiceDataHandler {

	/**
	 * Starts with an empty list so toByteArray, dump and getCommand work before any data has been
	 * read.
	 */
	private RegistryCommand registryCommand = new RegistryCommand(new ArrayList<CommandAndKey>(0));

	public ConfigCommandHandler() {
		super(ServicesEnumeration.REGISTRY);
	}

	/**
	 * @param registryCommand
	 */
	public ConfigCommandHandler(RegistryCommand registryCommand) {
		this();
		this.registryCommand = registryCommand;
		serviceResponseCallback = registryCommand.getCallback();
	}

	/**
	 * Method keyValueToByteArray
	 * This method creates the string buffer of message to server.
	 * 
	 * @param buffer
	 * @param cmdCode
	 * @param cmdKey
	 * @param valueKey
	 * @param valueType
	 * @param valueData
	 * @throws NPException
	 */
	private void keyValueToByteArray(ByteArrayOutputStream buffer, int cmdCode, String cmdKey, String valueKey, int valueType, String valueData) throws NPException {
		// Only the low 8 bits of the command code are written.
		buffer.write((byte) cmdCode);
		if (cmdKey != null)
			Serializer.writeString(buffer, cmdKey);
		if (valueKey != null)
			Serializer.writeString(buffer, valueKey);
		// A negative type means no type byte and no data follow.
		if (valueType >= 0) {
			buffer.write((byte) valueType);
			byte[] bytes;
			switch (valueType) {

			case CommandAndKey.REG_DWORD:
				try {
					// Here the data is decimal text. Any parse or write failure is reported as an
					// NPException.
					Serializer.writeUInt4(buffer, Integer.parseInt(valueData));
				} catch (Exception e) {
					throw new NPException("the format of value is not REG_DWORD");
				}
				break;

			case CommandAndKey.REG_MULTI_SZ:
				// Uses the platform default charset.
				bytes = valueData.getBytes();
				buffer.write(bytes, 0, bytes.length);
				break;

			case CommandAndKey.REG_BINARY:
				bytes = valueData.getBytes();
				int len = bytes.length;
				Serializer.writeUInt4(buffer, len);
				buffer.write(bytes, 0, len);
				break;

			case CommandAndKey.REG_SZ:
			case CommandAndKey.REG_EXPAND_SZ:
				Serializer.writeString(buffer, valueData);
				break;

			default:
				throw new NPException("the type of value is incorrect");
			}
		}
	}

	/**
	 * Method keyValueToByteArrayEx
	 * This method creates the string buffer of message to server.
	 * 
	 * @param buffer
	 * @param cmdCode
	 * @param cmdKey
	 * @throws NPException
	 */
	private void keyValueToByteArrayEx(ByteArrayOutputStream buffer, int cmdCode, CommandAndKey cmdKey) throws NPException {
		buffer.write((byte) cmdCode);
		String key = cmdKey.getKey();
		if (key != null)
			Serializer.writeString(buffer, key);

		RegistryValue keyVal = cmdKey.getKeyVal();

		// A default value sends "@" as its name.
		String valueKey = keyVal.getValueName();
		if (valueKey != null)
			Serializer.writeString(buffer, valueKey);

		int valueType = keyVal.getValueType();
		if (valueType >= 0) {

			// The data layout must match fromByteArray: DWORD as writeUInt4, BINARY as a length
			// followed by raw bytes, MULTI_SZ as a writeUInt2 count followed by each string.
			buffer.write(((byte) keyVal.getValueType()));
			byte[] bytes;

			// The typed getters parse the text form. Malformed text throws a RuntimeException, not
			// an NPException.
			if (valueType == CommandAndKey.REG_SZ)
				Serializer.writeString(buffer, keyVal.getSz());
			else if (valueType == CommandAndKey.REG_EXPAND_SZ)
				Serializer.writeString(buffer, keyVal.getExpandSz());
			else if (valueType == CommandAndKey.REG_DWORD)
				Serializer.writeUInt4(buffer, keyVal.getDWORD());

			else if (valueType == CommandAndKey.REG_BINARY) {
				bytes = keyVal.getBinary();
				int len = bytes.length;
				Serializer.writeUInt4(buffer, len);
				buffer.write(bytes, 0, len);
			}
			else if (valueType == CommandAndKey.REG_MULTI_SZ) {
				String[] strings = keyVal.getMultiSz();
				Serializer.writeUInt2(buffer, strings.length);
				for (String string : strings) {
					Serializer.writeString(buffer, string);
				}
			}
			else 
				throw new NPException("the type of value is incorrect");		
		}
	}

	/**
	 * parseCommands
	 * goes over each command in list and calls keyValueToByteArray according to the command code,
	 * by the required format (keys and values).
	 */
	private void parseCommands(ByteArrayOutputStream buffer) throws NPException {

		Collection<CommandAndKey> keysToAddDelete = registryCommand.getCommandList();
		for (CommandAndKey key : keysToAddDelete) {
			int i = key.getCommandCode();
			// A null key writes nothing, so an UNINSTALL without a key sends only its command
			// byte, which is the form the client reads.
			if ((i != CommandAndKey.CONFIGURATION_ACCEPTED)
					&& (i != CommandAndKey.CONFIGURATION_REJECTED)) { //for CONFIGURATION_ACCEPTED and CONFIGURATION_REJECTED sends only the command (no key + no keyVal)
				if (i == CommandAndKey.ADD_VALUE) //for ADD_VALUE sends the command+key+keyVal(valueKey+type+value)
				{
					keyValueToByteArrayEx(buffer, i, key);
				} else if (i == CommandAndKey.DELETE_VALUE) //for DELETE_VALUE sends the command+key+keyVal(valueKey)
				{
					keyValueToByteArray(buffer, i, key.getKey(), key.getKeyVal().getValueName(), -1, null);
				} else { //for the other commands sends the command+key
					keyValueToByteArray(buffer, i, key.getKey(), null, -1, null);
				}
			} else {
				keyValueToByteArray(buffer, i, null, null, -1, null);
			}
		}
	}

	/**
	 * From the buffer - create the command + registry values.
	 * 
	 * @see com.melveren.npcommon.services.ServiceDataHandler#fromByteArray(Header, byte[])
	 */
	@Override
	public void fromByteArray(  Header header,byte[] data) throws NPException {
		/**
		 * re-create the CommandAndKey ArrayList by the nature of the command  
		 */
		ArrayList<CommandAndKey> commandList = new ArrayList<CommandAndKey>();
		int cmd = 0;
		ByteArrayInputStream buffer = new ByteArrayInputStream(data);

		// Reads records until every byte is used. Each record must be complete.
		while (buffer.available() > 0) { //set the command and add to list
			cmd = buffer.read(); //first byte is the command
			CommandAndKey cmdKey = new CommandAndKey(cmd);

			// UNINSTALL carries no key only on the client side
			if (!(cmd == CommandAndKey.CONFIGURATION_ACCEPTED || cmd == CommandAndKey.CONFIGURATION_REJECTED || (isClient && cmd == CommandAndKey.UNINSTALL))) {//next bytes is the key name
				String key = Serializer.readString(buffer);
				cmdKey.setKey(key);
				if (cmd == CommandAndKey.DELETE_VALUE || cmd == CommandAndKey.ADD_VALUE) {
					String keyValue = Serializer.readString(buffer);
					// "@" names the default value, which setValueName rejects; it is set through setIsDefault.
					if ("@".equals(keyValue))
						cmdKey.getKeyVal().setIsDefault(true);
					else
						cmdKey.getKeyVal().setValueName(keyValue);
					if (cmd == CommandAndKey.ADD_VALUE) {
						//next bytes is the type of the value
						int type = buffer.read();
						cmdKey.getKeyVal().setValueType(type);
						if (type == CommandAndKey.REG_DWORD) {
							long val = Serializer.readUInt4(buffer);
							// readUInt4 gives a long. The int cast keeps the bit pattern, so
							// 0xFFFFFFFF becomes -1.
							cmdKey.getKeyVal().setDWORD((int) val);
						} else if (type == CommandAndKey.REG_SZ) {
							String val = Serializer.readString(buffer);
							cmdKey.getKeyVal().setSz(val);
						} else if (type == CommandAndKey.REG_EXPAND_SZ) {
							String val = Serializer.readString(buffer);
							cmdKey.getKeyVal().setExpandSz(val);
						} else if (type == CommandAndKey.REG_BINARY) {
							long len = Serializer.readUInt4(buffer);
							// The length is checked against the remaining bytes before the array
							// is allocated.
							if (len < 0 || len > buffer.available())
								throw new NPException("the length of value is incorrect");
							byte[] val = new byte[(int) len];
							buffer.read(val, 0, (int)len);
							cmdKey.getKeyVal().setBinary(val);
						} else if (type == CommandAndKey.REG_MULTI_SZ) {
							int numOfValues = Serializer.readUInt2(buffer);
							String[] strArr = new String[numOfValues];
							for (int j = 0; j < numOfValues; j++) {
								String val = Serializer.readString(buffer);
								strArr[j] = val;
							}
							cmdKey.getKeyVal().setMultiSz(strArr);
						} else
							throw new NPException("the type of value is incorrect");
					}
				}
			}
			//add command to list
			commandList.add(cmdKey);
		}
		// Replaces the whole command. The callback taken in the constructor is left unchanged.
		registryCommand = new RegistryCommand(commandList);
	}

	@Override
	public byte[] toByteArray() throws NPException{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		parseCommands(buffer);

		return buffer.toByteArray();
	}

	public StringBuffer dump(StringBuffer data) {

		super.dump(data);
		Collection<CommandAndKey> commaAndKeys = registryCommand.getCommandList();
		// A null list is shown as "{}".
		if (commaAndKeys == null) {
			data.append("{}");
		} else {
			data.append("{");
			for (CommandAndKey values : commaAndKeys) {
				data.append("cmd: ");
				data.append(values.toString());
				data.append("; ");
			}
			data.append("}");
		}
		return data;
	}

	/**
	 * @return Returns the command.
	 */
	public RegistryCommand getCommand() {
		return registryCommand;
	}

	public int getMaxDataSize() throws InvalidPacketDataException {
		
		try {
			// Encodes the whole command on every call to get its exact length.
			return toByteArray().length;
		} catch (NPException e) {
			throw new InvalidPacketDataException(e);
		}
			
	}
}
