package com.cisco.anyconnect.vpn.android.service;

/*
 * This class defines the possible connection types to be used with the VPN
 * service.
 */
public enum ConnectionType
{
	Manual, Profile_Imported, Profile_Knox_System, Profile_Knox_AppTunnel;

	private static String[] mTypes = new String[ConnectionType.values().length];
	static {
		int i = 0;
		for (ConnectionType t : ConnectionType.values()) {
			mTypes[i++] = t.name();
		}
	}

	/**
	 * Returns the internal array itself, so changes made by a caller affect later lookups.
	 */
	public static String[] getStringValues() {
		return mTypes;
	}
	
	/**
	 * Returns null for an ordinal past the last constant. A negative ordinal throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String getStringValue(int ordinal) {
		return (mTypes.length > ordinal) ? mTypes[ordinal] : null;
	}
}
