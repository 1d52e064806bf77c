/*
 * Names the preset ProfileOperation masks that callers pass to ProfileController.doOperation, one
 * mask per constant. The controller reads the mask, widens it in processOperationBits and runs the
 * steps in its own fixed order, so a preset lists the requested steps, not every step that ends up
 * running. Order of the bits within a preset has no effect.
 */
package com.pelvaro.work.profile;

import com.pelvaro.work.profile.ProfileController.ProfileOperation;

/**
 * Most presets ask for the Initialize bits, which do work only while data is uninitialized, while
 * LOG_ON and REFRESH_APPS_LIST ask for RefreshAccountRecordInformation, which updates the record
 * on every run.
 */
public enum ProfileControllerConstants {

	/*
	 * The following section has pre-defined operations that are required for
	 * different types of operations
	 */
	WEB_SAAS_APP_LAUNCH_PRE_CONDITION(
			ProfileOperation.DetectNetworkLocation // PRE_HELPER_CALL
			| ProfileOperation.LoginToAccessGateway // AUTH_HELPER_CALL
			| ProfileOperation.InitializeAccountRecordInformation // REFRESH_INFO
																	// HELPER_CALL
			| ProfileOperation.InitializeEndpointServiceInformation // REFRESH_INFO
																	// HELPER_CALL
			| ProfileOperation.RegisterOrUpdateDeviceWithMAMServer // REGISTER_OR_UPDATE_CALL
																	// HELPER_CALL
			| ProfileOperation.CheckDeviceStatus), // REGISTER_OR_UPDATE_CALL
													// HELPER_CALL

	VPN_WEB_SAAS_APP_LAUNCH_PRE_CONDITION(ProfileOperation.DetectNetworkLocation | ProfileOperation.LoginToAccessGateway
			| ProfileOperation.InitializeAccountRecordInformation | ProfileOperation.InitializeEndpointServiceInformation
			| ProfileOperation.RegisterOrUpdateDeviceWithMAMServer | ProfileOperation.CheckDeviceStatus
			| ProfileOperation.StartVPNService),

	/**
	 * Has no login bit, yet the register bit adds InitializeAccountRecordInformation during
	 * processing, and that adds AG login and network detection while the account record is
	 * uninitialized.
	 */
	MAM_APP_LAUNCH_PRE_CONDITION(
			ProfileOperation.InitializeAccountRecordInformation // REFRESH_INFO
																// HELPER_CALL
			| ProfileOperation.InitializeEndpointServiceInformation // REFRESH_INFO
																	// HELPER_CALL
			| ProfileOperation.RegisterOrUpdateDeviceWithMAMServer), // REGISTER_OR_UPDATE_CALL
																		// HELPER_CALL

	HDX_APP_LAUNCH_PRE_CONDITION(
			ProfileOperation.DetectNetworkLocation // PRE_HELPER_CALL
			| ProfileOperation.LoginToAccessGateway // AUTH_HELPER_CALL
			| ProfileOperation.InitializeAccountRecordInformation // REFRESH_INFO
																	// HELPER_CALL
			| ProfileOperation.InitializeEndpointServiceInformation // REFRESH_INFO
																	// HELPER_CALL
			| ProfileOperation.CheckDeviceStatus // REGISTER_OR_UPDATE_CALL
													// HELPER_CALL
			| ProfileOperation.RegisterOrUpdateDeviceWithMAMServer), // REGISTER_OR_UPDATE_CALL
																		// HELPER_CALL

	/*
	 * PROFILE_LOAD_PRE_CONDITION is a lighter step compared to LOG_ON, which
	 * also logs in to the AG
	 */
	PROFILE_LOAD_PRE_CONDITION(
			ProfileOperation.InitializeAccountRecordInformation // REFRESH_INFO
																// HELPER_CALL
			| ProfileOperation.InitializeEndpointServiceInformation // REFRESH_INFO
																	// HELPER_CALL
			| ProfileOperation.RegisterOrUpdateDeviceWithMAMServer // REGISTER_OR_UPDATE_CALL
																	// HELPER_CALL
			| ProfileOperation.CheckDeviceStatus), // REGISTER_OR_UPDATE_CALL
													// HELPER_CALL
	LAUNCH_WEB_STORE_PRE_CONDITION(ProfileOperation.DetectNetworkLocation | ProfileOperation.LoginToAccessGateway
									| ProfileOperation.InitializeAccountRecordInformation | ProfileOperation.InitializeEndpointServiceInformation
									| ProfileOperation.RegisterOrUpdateDeviceWithMAMServer | ProfileOperation.CheckDeviceStatus
									| ProfileOperation.MDMDeploy),
	/**
	 * 1<<11 is 2048; processing adds StopVPNService (4096), giving 6144, so the VPN is stopped
	 * before the logoff step.
	 */
	LOG_OFF(ProfileOperation.LogOff),

	LOG_ON(ProfileOperation.DetectNetworkLocation // PRE_HELPER_CALL
	| ProfileOperation.LoginToAccessGateway // AUTH_HELPER_CALL
			| ProfileOperation.GetTiffanyStoreVersion // Checking the version of Tiffany store
			| ProfileOperation.RefreshAccountRecordInformation // REFRESH_INFO
																// HELPER_CALL
			| ProfileOperation.RegisterOrUpdateDeviceWithMAMServer // REGISTER_OR_UPDATE_CALL
																	// HELPER_CALL
			| ProfileOperation.CheckDeviceStatus // REGISTER_OR_UPDATE_CALL
													// HELPER_CALL
			| ProfileOperation.FetchBrandingInfo // PROFILE_LOAD_DATA
			| ProfileOperation.GetServerInfo
			| ProfileOperation.MDMDeploy
			| ProfileOperation.MAMStockTake),

	/**
	 * Omits the login and account bits, but registration and stock take add
	 * InitializeAccountRecordInformation, which still brings AG login while the account record is
	 * uninitialized.
	 */
	LOG_ON_WITHOUT_AG(ProfileOperation.DetectNetworkLocation // PRE_HELPER_CALL
			| ProfileOperation.GetTiffanyStoreVersion // Checking the version of Tiffany store
			| ProfileOperation.RegisterOrUpdateDeviceWithMAMServer // REGISTER_OR_UPDATE_CALL
																	// HELPER_CALL
			| ProfileOperation.CheckDeviceStatus // REGISTER_OR_UPDATE_CALL
													// HELPER_CALL
			| ProfileOperation.FetchBrandingInfo // PROFILE_LOAD_DATA
			| ProfileOperation.GetServerInfo 
			| ProfileOperation.MDMDeploy
			| ProfileOperation.MAMStockTake),
	
	/**
	 * The single bit 4 becomes 5 after processing adds DetectNetworkLocation.
	 */
	LOG_ON_TO_AG(ProfileOperation.LoginToAccessGateway),


	/**
	 * LogOff alone would add the stop bit during processing, so this mask is unchanged by it.
	 */
	DELETING_ACCOUNT(ProfileOperation.StopVPNService | ProfileOperation.LogOff),
	/**
	 * The account refresh here adds AG login only when workspace is disabled, and the resource
	 * list runs last among these steps.
	 */
	REFRESH_APPS_LIST(ProfileOperation.InitializeEndpointServiceInformation // REFRESH_INFO
																			// HELPER_CALL
			| ProfileOperation.RefreshAccountRecordInformation // REFRESH_INFO
																// HELPER_CALL
			| ProfileOperation.RegisterOrUpdateDeviceWithMAMServer // REGISTER_OR_UPDATE_CALL
																	// HELPER_CALL
			| ProfileOperation.RefreshResourceList),
			
    /**
     * CheckMDMEnrollmentStatus also makes processing add endpoint and account refreshes when the
     * primary token is empty.
     */
    APP_UNINSTALL_MDM_PRE_CONDITION(ProfileOperation.DetectNetworkLocation // PRE_HELPER_CALL
            | ProfileOperation.LoginToAccessGateway // AUTH_HELPER_CALL
            | ProfileOperation.InitializeAccountRecordInformation // REFRESH_INFO
                                    // HELPER_CALL
            | ProfileOperation.InitializeEndpointServiceInformation // REFRESH_INFO
                                    // HELPER_CALL
            | ProfileOperation.RegisterOrUpdateDeviceWithMAMServer // REGISTER_OR_UPDATE_CALL
                                    // HELPER_CALL
            | ProfileOperation.CheckDeviceStatus // REGISTER_OR_UPDATE_CALL
                                    // HELPER_CALL
            | ProfileOperation.CheckMDMEnrollmentStatus),
			
	/**
	 * The bit 8192 stays alone with a token present; with an empty token processing widens it to
	 * 8221, or to 8216 with workspace enabled.
	 */
	REFRESH_RESOURCES(ProfileOperation.RefreshResourceList),
	
	/**
	 * With no start bit, the VPN step takes its stop branch; deregistration runs before the VPN
	 * stop and the logoff in the controller's order.
	 */
	DELETE_ACCOUNT_AND_DEREGISTER(ProfileOperation.DeRegisterDeviceWithMAMServer           
			| ProfileOperation.StopVPNService | ProfileOperation.LogOff);

	/**
	 * Package-private so ProfileController can read it directly when a preset is passed to
	 * doOperation.
	 */
	long m_operationsBitmask;

	ProfileControllerConstants(long bitMask) {
		m_operationsBitmask = bitMask;
	}
}
