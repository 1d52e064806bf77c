package com.pelvaro.MAM.Android.ManagedAppHelper.Interface;

/**
 * The managed-app model shared with the managed apps: the states and results that the agent puts
 * into the bundles it returns to them (putSerializable, so names and package stay as they are) and
 * stores in its tables by ordinal.
 */
public class MAMAppInfo {

	/**
	 * The app's state on the store, in the order of DeviceManagementConstants.AppState, whose
	 * ordinals the MobileAppManagement table holds.
	 */
	public enum AppState {
		Enable, Disabled, NotFound, Unknown;

		public static AppState fromInt(int value) {
			return (value >= 0 && value < Unknown.ordinal()) ? values()[value] : Unknown;
		}

		/** Takes a name of this enum or of DeviceManagementConstants.AppState, in any case. */
		public static AppState fromString(String name) {
			if (name != null) {
				for (AppState state : values()) {
					if (state.name().equalsIgnoreCase(name)) {
						return state;
					}
				}
			}
			return Unknown;
		}
	}

	/**
	 * The device's state after the device check, in the order of
	 * DeviceManagementConstants.DeviceState, whose ordinals the DeviceManagementTable holds.
	 */
	public enum DeviceState {
		WIPE, LOCK, OK, UNKNOWN;

		public static DeviceState fromInt(int value) {
			return (value >= 0 && value < UNKNOWN.ordinal()) ? values()[value] : UNKNOWN;
		}

		/** Takes a name of this enum or of DeviceManagementConstants.DeviceState (Wipe, Lock, OK, Unknown). */
		public static DeviceState fromString(String name) {
			if (name != null) {
				for (DeviceState state : values()) {
					if (state.name().equalsIgnoreCase(name)) {
						return state;
					}
				}
			}
			return UNKNOWN;
		}
	}

	/** The outcome of a sign-in that the agent ran for a managed app. */
	public enum AuthResult {
		SUCCESSFUL, CANCELLED, CREDENTIAL_ERROR, GATEWAY_ERROR, NETWORK_UNREACHABLE, NETWORK_UNAVAILABLE,
		NETWORK_LOCATION_ERROR, NOT_AUTHENTICATED, PROFILE_INVALID, PROFILE_MISSING
	}

	/** Where the device is, seen from the beacons: the names of NetworkLocationDiscoveryUtil.NetworkLocation. */
	public enum NetworkLocation {
		Unknown, Inside, Outside, PayWall, Found
	}

	/** Whether a resource refresh ran. */
	public enum RefreshResult {
		NOT_PERFORMED, UNAVAILABLE
	}

	/** The app's subscription on the store. */
	public enum SubscriptionState {
		NOT_AVAILABLE
	}

	/** How the user was authenticated when the agent answers without the server. */
	public enum AuthenticationType {
		OFFLINE
	}
}
