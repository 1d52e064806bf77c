/*
 * Shared constants for the agent: request codes for startActivityForResult, -1 markers for unset
 * ids and log level, and string keys and prefixes.
 */
package com.pelvaro.mdx.agent.interfaces;

public class Constants
{
	/**
	 * Request code AuthStateVPN uses when launching the VPN consent activity.
	 */
	public static final int VPN_LAUNCH_ACTIVITY = 1001;

	public static final int REQUEST_CODE_SIGNIN_ACTIVITY = 10000;

	public static final int DEVICE_NOT_CHECKED = -1;

	public static final int INVALID_DEVICE_MANAGEMENT_ID = -1;
	public static final int INVALID_ROW_ID = -1;
	public static final int INVALID_LOG_LEVEL = -1;

	public static final String UPDATED_TIME = "updatedTime";

	public final static String MAM_POLICYTIME_PREFIX = "MAM-app-policy-time-";
	public final static String MAM_POLICY_PREFIX = "MAM-app-policies-";

	public final static String ENTERPRISE_LOGON_REASON = "enterpriseLogonReason";
}
