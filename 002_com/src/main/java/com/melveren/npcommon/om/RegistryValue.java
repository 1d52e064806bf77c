package com.melveren.npcommon.om;

import java.io.Serializable;

/**
 * A named value of a registry key. Its type is one of the REG_ codes of CommandAndKey
 * (0 = REG_DWORD, 1 = REG_SZ, 2 = REG_EXPAND_SZ, 3 = REG_BINARY, 4 = REG_MULTI_SZ, -1 = none);
 * its action is one of RegistryKey's ACTION_ codes.
 */
public interface RegistryValue extends Serializable, Cloneable {

	public int getId();

	public void setId(int id);

	public int getValueType();

	public void setValueType(int type);

	public String getValueName();

	public void setValueName(String name);

	public String getValue();

	public void setValue(String value);

	public int getAction();

	public void setAction(int action);

	public RegistryKey getParent();

	public void setParent(RegistryKey parent);

	public void setDWORD(int value);

	public int getDWORD();

	public void setBinary(byte[] value);

	public byte[] getBinary();

	public void setSz(String value);

	public String getSz();

	public void setMultiSz(String[] values);

	public String[] getMultiSz();

	public void setExpandSz(String value);

	public String getExpandSz();

	public boolean getIsDefault();

	public void setIsDefault(boolean isDefault);

	public Object getTypedValue();

	public Object clone() throws CloneNotSupportedException;
}
