/*
 * Holds one registry value in two forms: a text form in `value` (such as `dword:0000000a`, a
 * quoted string, `hex:...` or `hex(7):...`) and cached typed fields. Typed setters write both
 * forms at once. `setValue` stores only the text and marks the cache stale. Typed getters first
 * check the type code, then call `parseValue`, which rebuilds the matching typed field from the
 * text once and clears the flag. `getTypedValue` dispatches on the type code to those getters.
 */
package com.melveren.npcommon.om.impl;

import com.melveren.npcommon.om.RegistryKey;
import com.melveren.npcommon.om.RegistryValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class RegistryValueImpl implements RegistryValue, Cloneable {

	private static final long serialVersionUID = 6026179118449398670L;

	private int id;

	private String valueName;

	private String value;

	/** 0 = REG_DWORD, 1 = REG_SZ, 2 = REG_EXPAND_SZ, 3 = REG_BINARY, 4 = REG_MULTI_SZ */
	private int valueType;

	/**
	 * `setAction` accepts only 2 or 3; until it is called this stays 0.
	 */
	private int action;

	private RegistryKey parent;

	/** The value converted to REG_DWORD */
	private int dwordValue;

	/**
	 * Shared by REG_SZ and REG_EXPAND_SZ, which use the same quoted text form.
	 */
	private String szValue;

	private byte[] binaryValue;

	private String[] multiSzValue;

	/**
	 * indicate if the value member was changed.
	 * valueChanged is used to avoid parsing the value each time
	 * the typed value is requested.
	 */
	private boolean valueChanged;
	
	/**
	 * While true, `getValueName` reports "@" whatever `valueName` holds.
	 */
	private boolean isDefault;

	public RegistryValueImpl() {
		// -1 means no type yet: `getTypedValue` returns null for it and `parseValue` rejects it.
		// `valueChanged` starts true so the first typed read parses.
		valueType = -1;
		valueChanged = true;
		this.isDefault = false;
	}

	public RegistryValueImpl(String valueName) {
		valueType = -1;
		valueChanged = true;
		this.isDefault = false;
		setValueName(valueName);
	}

	public RegistryValueImpl(String valueName, RegistryKey parent) {
		valueType = -1;
		valueChanged = true;
		this.isDefault = false;
		setValueName(valueName);
		this.parent = parent;
	}

	/*
	 * (non-Javadoc)
	 * @see com.melveren.npcommon.om.RegistryValue#getId()
	 */
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/*
	 * (non-Javadoc)
	 * @see com.melveren.npcommon.om.RegistryValue#getValueType()
	 */
	public int getValueType() {
		return valueType;
	}

	/*
	 * (non-Javadoc)
	 * @see com.melveren.npcommon.om.RegistryValue#setValueType(int)
	 */
	public void setValueType(int type) {
		this.valueType = type;
	}

	/*
	 * (non-Javadoc)
	 * @see com.melveren.npcommon.om.RegistryValue#getValueName()
	 */
	public String getValueName() {
		if (getIsDefault()) {
			return "@";
		}
		return valueName;
	}

	/*
	 * (non-Javadoc)
	 * @see com.melveren.npcommon.om.RegistryValue#setValueName(java.lang.String)
	 */
	public void setValueName(String name) {
		// "@" is reserved for the default value and is stored only through `setIsDefault`; null
		// passes this check.
		if (name != null && name.equals("@")) {
			throw new RuntimeException("Cannot use reserved name '@'");
		}
		this.valueName = name;
	}

	/*
	 * (non-Javadoc)
	 * @see com.melveren.npcommon.om.RegistryValue#getValue()
	 */
	public String getValue() {
		return value;
	}

	/*
	 * (non-Javadoc)
	 * @see com.melveren.npcommon.om.RegistryValue#setValue(java.lang.String)
	 */
	public void setValue(String value) {
		this.value = value;
		// Marks the typed cache stale without touching the type code, so the caller must set a
		// type that matches the text's prefix before a typed getter is used.
		this.valueChanged = true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.melveren.npcommon.om.RegistryValue#getAction()
	 */
	public int getAction() {
		return action;
	}

	/*
	 * (non-Javadoc)
	 * @see com.melveren.npcommon.om.RegistryValue#setAction(int)
	 */
	public void setAction(int action) {
		if (action == 2 || action == 3) {
			this.action = action;
		} else {
			throw new IllegalArgumentException("action=" + action);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.melveren.npcommon.om.RegistryValue#getParent()
	 */
	public RegistryKey getParent() {
		return parent;
	}

	/*
	 * (non-Javadoc)
	 * @see com.melveren.npcommon.om.RegistryValue#setParent(com.melveren.npcommon.om.RegistryKey)
	 */
	public void setParent(RegistryKey parent) {
		this.parent = parent;
	}

	/*
	 * (non-Javadoc)
	 * @see com.melveren.npcommon.om.RegistryValue#setDWORD(int)
	 */
	public void setDWORD(int value) {
		String strValue = Integer.toHexString(value);
		int len = strValue.length();
		setValueType(0);
		dwordValue = value;
		// Left-pads the hex digits to eight. For example, 10 gives "a", len 1, pad "0000000", text
		// "dword:0000000a"; -1 gives "ffffffff" with no pad.
		this.value = "dword:" + "00000000".substring(len) + strValue;
	}

	/*
	 * (non-Javadoc)
	 * @see com.melveren.npcommon.om.RegistryValue#getDWORD()
	 */
	public int getDWORD() {
		if (getValueType() != 0)
			throw new IllegalStateException("not REG_DWORD");
		// Text stored through `setValue` is decoded here, before the cached field is returned.
		parseValue();
		return dwordValue;
	}

	/**
	 * Writes each byte as two lowercase hex digits, separated by commas with no trailing comma;
	 * {0x0a, 0xff} gives "0a,ff" and an empty array appends nothing.
	 */
	static void AppendHexBinaryString(StringBuffer out, byte[] valueBinary) {
		for (int i = 0; i < valueBinary.length; i++) {
			int b = valueBinary[i] & 0xff;
			if (i != 0) {
				out.append(',');
			}
			if ((b & 0xf0) == 0) {
				out.append('0');
			}
			out.append(Integer.toHexString(b));
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.melveren.npcommon.om.RegistryValue#setBinary(byte[])
	 */
	public void setBinary(byte[] value) {
		// Three characters per byte (two digits and a comma) plus room for the prefix.
		StringBuffer out = new StringBuffer(3 * value.length + 20);
		out.append("hex:");
		AppendHexBinaryString(out, value);
		this.value = out.toString();
		setValueType(3);
		binaryValue = value;
	}

	/*
	 * (non-Javadoc)
	 * @see com.melveren.npcommon.om.RegistryValue#getBinary()
	 */
	public byte[] getBinary() {
		int type = getValueType();
		if (type != 3)
			throw new IllegalStateException("not REG_BINARY");
		parseValue();
		return binaryValue;
	}

	/*
	 * (non-Javadoc)
	 * @see com.melveren.npcommon.om.RegistryValue#setSz(java.lang.String)
	 */
	public void setSz(String value) {
		// The text is not escaped; `parseValue` only strips the first and last characters, so
		// `a"b` survives a round trip.
		this.value = "\"" + value + "\"";
		setValueType(1);
		szValue = value;
	}

	/*
	 * (non-Javadoc)
	 * @see com.melveren.npcommon.om.RegistryValue#getSz()
	 */
	public String getSz() {
		int type = getValueType();
		if (type != 1)
			throw new IllegalStateException("not REG_SZ");
		parseValue();
		return szValue;
	}

	/*
	 * (non-Javadoc)
	 * @see com.melveren.npcommon.om.RegistryValue#setMultiSz(java.lang.String[])
	 */
	public void setMultiSz(String[] values) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream(values.length * 16 * 2);
		try {
			for (int i = 0; i < values.length; i++) {
				// Each string is written as UTF-16LE followed by a 00,00 terminator, and one more
				// 00,00 after the loop ends the list; {"A"} encodes as "hex(7):41,00,00,00,00,00".
				bos.write(values[i].getBytes("utf-16le"));
				bos.write(0);
				bos.write(0);
			}
			bos.write(0);
			bos.write(0);
			byte[] valueBinary = bos.toByteArray();
			StringBuffer out = new StringBuffer(3 * valueBinary.length + 20);
			out.append("hex(7):");
			AppendHexBinaryString(out, valueBinary);
			// The cache and type are set only after encoding succeeds, so a failure leaves the
			// previous state untouched.
			multiSzValue = values;
			setValueType(4);
			this.value = out.toString();
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);// Cannot happen - Unicode is always supported.
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.melveren.npcommon.om.RegistryValue#getMultiSz()
	 */
	public String[] getMultiSz() {
		int type = getValueType();
		if (type != 4)
			throw new IllegalStateException("not REG_MULTI_SZ");
		parseValue();
		return multiSzValue;
	}

	/*
	 * (non-Javadoc)
	 * @see com.melveren.npcommon.om.RegistryValue#setExpandSz(java.lang.String)
	 */
	public void setExpandSz(String value) {
		this.value = "\"" + value + "\"";
		setValueType(2);
		szValue = value;
	}

	/*
	 * (non-Javadoc)
	 * @see com.melveren.npcommon.om.RegistryValue#getExpandSz()
	 */
	public String getExpandSz() {
		int type = getValueType();
		if (type != 2)
			throw new IllegalStateException("not REG_EXPAND_SZ");
		parseValue();
		return szValue;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melveren.npcommon.om.RegistryValue#getIsDefault()
	 */
	public boolean getIsDefault() {
		return isDefault;
	}

	/*
	 * (non-Javadoc)
	 * @see com.melveren.npcommon.om.RegistryValue#setIsDefault(boolean)
	 */
	public void setIsDefault(boolean isDefault) {
		this.isDefault = isDefault;
		// Writes "@" directly into the field, bypassing the reserved-name check in `setValueName`.
		this.valueName = "@";
	}
	

	/*
	 * (non-Javadoc)
	 * @see com.melveren.npcommon.om.RegistryValue#getTypedValue()
	 */
	public Object getTypedValue() {
		// Exceptions from the typed getters propagate; an unknown type or -1 yields null.
		switch (getValueType()) {
		case 0: // REG_DWORD
			return getDWORD();
		case 2: // REG_EXPAND_SZ
			return getExpandSz();
		case 1: // REG_SZ
			return getSz();
		case 4: // REG_MULTI_SZ
			return getMultiSz();
		case 3: // REG_BINARY
			return getBinary();
		default:
			break;
		}
		return null;
	}

	/**
	 * parseValue() will parse the value string and create the type object
	 */
	private void parseValue() {
		// Parses only when the text was replaced since the last parse; the flag is cleared only
		// after a successful parse, so a parse that throws is retried on the next read.
		if (valueChanged) {
			int type = getValueType();
			switch (type) {
			case 0: // REG_DWORD
				if (value != null && value.startsWith("dword:")) {
					// Parsed as a long so eight-digit values above 0x7fffffff do not overflow,
					// then narrowed: "ffffffff" becomes -1. Without the "dword:" prefix the
					// previous `dwordValue` is kept.
					dwordValue = (int) Long.parseLong(value.substring(6), 16);
				}
				break;
			case 2: // REG_EXPAND_SZ
			case 1: // REG_SZ
				if (value == null || value.length() < 2)
					throw new RuntimeException("Invalid sz value");
				// Drops the surrounding quote characters written by `setSz` and `setExpandSz`.
				szValue = value.substring(1, value.length() - 1);
				break;
			case 4: // REG_MULTI_SZ
				if (value == null || !value.startsWith("hex(7):"))
					throw new RuntimeException("Invalid multiSZ value");
				List<String> list = new ArrayList<String>();
				String[] parts = value.substring(7).split(",");
				int count = 0;
				// Sized to the number of parts, so pending units always fit.
				byte[] valueBinary = new byte[parts.length];
				// Non-zero two-byte units are collected. A zero unit closes them as one string. A
				// zero unit in the last position with nothing pending ends the loop.
				for (int i = 0; i + 1 < parts.length; i += 2) {
					valueBinary[count] = (byte) (Integer.parseInt(parts[i], 16) & 0xff);
					valueBinary[count + 1] = (byte) (Integer.parseInt(parts[i + 1], 16) & 0xff);
					if (valueBinary[count] == 0 && valueBinary[count + 1] == 0) {
						// Trace for "hex(7):41,00,00,00,00,00": i=0 collects 41,00 (count 2); i=2
						// hits 00,00 and adds "A"; i=4 hits 00,00 with count 0 at i = 6-2 and
						// stops.
						if (count == 0 && i == parts.length - 2)
							break;
						try {
							list.add(new String(valueBinary, 0, count, "utf-16le"));
						} catch (UnsupportedEncodingException e) {
							throw new RuntimeException(e);
						}
						count = 0;
					} else {
						count += 2;
					}
				}
				multiSzValue = null;
				// Units left without a terminator make the text invalid. An odd trailing part is
				// never read because the loop needs both i and i+1.
				if (count != 0)
					throw new RuntimeException("Invalid multiSZ value");
				// For "hex(7):00,00" the loop breaks at once and `multiSzValue` stays null.
				if (list.size() != 0) {// except for this case the last two pairs of bytes are 00,00, so list will be non-empty.
					multiSzValue = new String[list.size()];
					count = 0;
					for (String s : list) {
						multiSzValue[count++] = s;
					}
				}
				break;
			case 3: // REG_BINARY
				if (value == null || !value.startsWith("hex:"))
					throw new RuntimeException("Invalid binary value");
				// Every comma-separated part must be a hex number, or `Integer.parseInt` throws.
				parts = value.substring(4).split(",");
				valueBinary = new byte[parts.length];
				for (int i = 0; i < parts.length; i++) {
					valueBinary[i] = (byte) (Integer.parseInt(parts[i], 16) & 0xff);
				}
				binaryValue = valueBinary;
				break;
			default:
				throw new RuntimeException("Invalid value type");
			}
			valueChanged = false;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Produces a brace-delimited, JSON-like string from the raw `valueName` field rather than
		// `getValueName`; the parent key's name appears only when a parent is set.
		StringBuilder sb = new StringBuilder(256);
		sb.append("{");
		sb.append("id:\"").append(id).append("\", ");
		sb.append("valueName:\"").append(valueName).append("\", ");
		sb.append("valueType:\"").append(valueType).append("\", ");
		sb.append("value:\"").append(value);
		if (parent != null) {
			sb.append("\", ");
			sb.append("registryKeyName:\"").append(parent.getName());
		}
		sb.append("\"");
		sb.append("}");
		return sb.toString();
	}

	/**
	 * `Object.clone` copies fields shallowly, so the arrays and the parent key are shared with the
	 * copy.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
