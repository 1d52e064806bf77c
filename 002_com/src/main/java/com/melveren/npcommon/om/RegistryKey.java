/*
 * Declares one node of a registry tree. Each key has an id, a name, a full path and a root flag.
 * It links to a parent and to child keys, holds its registry values, and carries an action code
 * from the ACTION_ constants telling what must be done to the key.
 */
package com.melveren.npcommon.om;

import java.io.Serializable;
import java.util.Collection;

public interface RegistryKey extends Serializable, Cloneable {

	/**
	 * this object will need to be created
	 */
	public static final int ACTION_CREATE_OR_UPDATE = 1;
	/**
	 * this object will need to be removed
	 */
	public static final int ACTION_REMOVE = 2;
	/**
	 * no action is needed
	 */
	public static final int ACTION_NONE = 0;

	public int getId();

	public void setId(int idKey);

	public String getName();

	public void setName(String name);

	public void setRoot(boolean isRoot);

	public boolean isRoot();

	public void setParent(RegistryKey parent);

	public RegistryKey getParent();

	public void setChildren(Collection<RegistryKey> children);

	public Collection<RegistryKey> getChildren();

	public void setAction(int action);

	public int getAction();

	public void setValues(Collection<RegistryValue> values);

	public Collection<RegistryValue> getValues();

	public void setFullPath(String fullPath);

	public String getFullPath();

}
