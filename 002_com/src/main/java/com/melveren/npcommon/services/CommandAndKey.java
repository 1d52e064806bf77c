package com.melveren.npcommon.services;

import com.melveren.npcommon.om.RegistryValue;
import com.melveren.npcommon.om.impl.RegistryValueImpl;

/**
 * This class is a data object that combines a command code and the resource
 * name on which the command will operate.
 * 
 */
public class CommandAndKey {

	/////////////////////////////////////
	////////////////////////////////////
	//   Command codes for Registry
	////////////////////////////////////
	/////////////////////////////////////

	/** root key setting */
	public static final int SET_ROOT_KEY = 0;

	/**
	 * command that tells the Server to remove a key
	 */
	public static final int DELETE_KEY = 1;

	/**
	 * command that tells the Server to remove a value from a key
	 */
	public static final int DELETE_VALUE = 2;

	/**
	 * command that tells the Server to add a key
	 */
	public static final int ADD_KEY = 3;

	/**
	 * command that tells the Server to change the value of a key
	 */
	public static final int ADD_VALUE = 4;

	/**
	 * command that gets the whole tree and all values
	 */
	public static final int GET_TREE = 5;

	/**
	 * command that gets the configuration operation confirmation
	 */
	public static final int CONFIGURATION_ACCEPTED = 6;

	/**
	 * command that gets the configuration operation rejection.
	 */
	public static final int CONFIGURATION_REJECTED = 7;

	/**
	 * command that tells the client to uninstall everywan
	 */
	public static final int UNINSTALL = 8;

	/**
	 * REG_DWORD type
	 */
	public static final int REG_DWORD = 0;

	/**
	 * REG_SZ type
	 */
	public static final int REG_SZ = 1;

	/**
	 * REG_EXPAND_SZ type
	 */
	public static final int REG_EXPAND_SZ = 2;

	/**
	 * REG_BINARY type
	 */
	public static final int REG_BINARY = 3;

	/**
	 * REG_MULTI_SZ type
	 */
	public static final int REG_MULTI_SZ = 4;

	/**
	 * Kept alongside the type codes; the value -1 matches the "no type" marker used by
	 * RegistryValueImpl.
	 */
	public static final int intNull = -1;

	/** The command code */
	private final int commandCode;

	/** The key value */
	private String key;

	/** The RegistryValue value */
	private RegistryValue keyVal;

	/**
	 * The command codes above are written as a single byte, so they must stay within 0..255. The
	 * REG_ codes must equal RegistryValueImpl's valueType numbers, because ConfigCommandHandler
	 * compares the two directly.
	 */
	public CommandAndKey(int commandCode) {
		// keyVal is never null after construction. The default is an empty value with type -1,
		// which carries no type or data on the wire.
		this(commandCode, null, new RegistryValueImpl());
	}

	public CommandAndKey(int commandCode, String key) {
		this(commandCode, key, new RegistryValueImpl());
		this.key = key;
	}

	public CommandAndKey(int commandCode, String key, RegistryValue keyValue) {
		this.commandCode = commandCode;
		this.key = key;
		// A null value is replaced by an empty one, so getKeyVal returns non-null unless setKeyVal
		// is later given null.
		this.keyVal = (keyValue == null) ? (new RegistryValueImpl()) : keyValue;
	}

	/**
	 * @return Returns the commandCode.
	 */
	public int getCommandCode() {
		return commandCode;
	}

	/**
	 * @return Returns the key.
	 */
	public String getKey() {
		return key;
	}

	/**
	 * @param key
	 *            The key to set.
	 */
	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * get <code>keyVal</code>
	 * 
	 * @return
	 */
	public RegistryValue getKeyVal() {
		return keyVal;
	}

	/**
	 * set <code>keyVal</code>
	 * 
	 * @param keyVal
	 */
	public void setKeyVal(RegistryValue keyVal) {
		this.keyVal = keyVal;
	}

	public String toString() {
		switch (commandCode) {
		case DELETE_KEY:
			return "Delete Key " + getKey();
		case DELETE_VALUE:
			// Checked because setKeyVal accepts null.
			if (keyVal == null)
				return "Delete Value (undefined)";
			return "Delete Value '" + keyVal.getValueName() + "' for " + getKey();
		case ADD_KEY:
			return "Add Key " + getKey();
		case ADD_VALUE:
			if (keyVal == null)
				return "Add Value (undefined)";
			return "Add Value '" + keyVal.getValueName() + "'='" + keyVal.getValue() + "' for " + getKey();
		case SET_ROOT_KEY:
			return "Set root " + getKey();
		case GET_TREE:
			return "Get tree " + getKey();
		case CONFIGURATION_ACCEPTED:
			return "Config accepted";
		case CONFIGURATION_REJECTED:
			return "Config rejected";
		case UNINSTALL:
			return "Uninstall EveryWAN";
		default:
			break;
		}
		return "Unexpected command code" + commandCode;
	}

}
