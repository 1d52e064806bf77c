package com.pelvaro.work.enums;

/**
 * Result codes for asynchronous operations, grouped loosely by area: network and configuration,
 * authentication, resources, delivery services, device registration, MDM and offline password.
 * Values are compared by identity, and ordinal() is the declaration position. Inserting or
 * reordering constants shifts the ordinal of every later one. Renaming a constant changes what
 * name() returns and what valueOf() accepts. Adding new values at the end keeps existing ordinals
 * unchanged.
 */
public enum AsyncTaskStatus
{
	// ******************************************************************************************** 
	// Status for network/config and related.
	// ********************************************************************************************
	StatusSuccess,
	/**
	 * This is a success distinct from StatusSuccess, so a test that compares only against
	 * StatusSuccess treats it as a failure.
	 */
	StatusUserPromptedAuthenticationSuccess,
	/**
	 * Several constants in this block carry the names of standard Java security, URL, I/O, XML
	 * parser and SSL exceptions, one constant per exception type, alongside parse and address
	 * failures.
	 */
	StatusKeyManagementException,
	StatusNoSuchAlgorithmException,
	StatusKeyStoreException,
	StatusMalformedUrlException,
	StatusIOException,
	StatusParserConfigurationException,
	StatusSAXException,
	StatusParsingConfigXMLFailed,
	StatusFactoryConfiurationError,
	StatusParsingAppEnumXMLFailed,
	StatusUnknownLocalIP,
	StatusSSLCertificateRejected,
	StatusSSLProtocolException,
	StatusSSLException,
	StatusInvalidAddress,
	StatusBadCredentials,
	StatusSocketTimeout,
	
	// Status indicating that the user will be prompted and will need to try again
	StatusResourceUnavailable,
	StatusApplicationRemoved,
	StatusActiveSessionLimitReached,
	
	/**
	 * General error for outcomes that none of the more specific constants describes.
	 */
	StatusErrorOther,
	StatusInvalidICAFileReceived,
	StatusErrorUnauthorized,
	
	StatusErrorForbidden,
	
	StatusWorkstationConnectionRefused,
	StatusWorkstationInMaintenance,
   
	/**
	 * Another block named after standard Java errors and exceptions: out of memory, file not
	 * found, URI syntax, transformer and XPath failures each get their own value.
	 */
	StatusOutOfMemory, 
	StatusFileNotFound,
	StatusURISyntaxException,
	StatusTransformerException,
	StatusClientUninitializedException,
	StatusXPathException,
	
	//Authentication
	StatusErrorUnexpectedContentTypeResponse,
	StatusErrorUnexpectedProtocolChoiceResponse,
	StatusErrorUnsupportedAuthProtocol ,
	StatusErrorUnsupportedLaunchProtocol,
	
	StatusErrorUnexpectedChallenge,
	//resources
	StatusErrorUnexpectedResourcesResponse,
	
	StatusErrorWorkflowApprovalPending,
	
	StatusErrorResourceNotSupportedOnPlatform,
	StatusErrorResourceNotAllowedExcludedDevice, 
	StatusErrorResourceNotSupported,
	StatusErrorResourceInvalidConfiguration ,
	StatusErrorResourceDisabled,
	StatusErrorResourceSubscriptionStatusInvalid,
	StatusErrorResourceSubscriptionStatusDenied,
	StatusErrorResourceSubscriptionStatusUnknown,
	StatusErrorResourceSubscriptionDisabled,
	/**
	 * PolicyComplianceException always reports this status whatever policy failed, so the policy
	 * itself has to be read from that exception.
	 */
	StatusErrorResourcePolicyCheckFailed,
	
	StatusErrorUnexpectedIconResponse, 
	StatusErrorUnexpectedICAFileResponse, 
	
	//delivery services
	StatusDeliveryServicesChallengeReceived, 
	StatusDeliveryServicesErrorNotFound,
	
	StatusErrorUnexpectedSubscribeResponse,
	
	StatusErrorUnsupportedAction,
	
	StatusUnexpectedResponseToTokenRequest,
	/**
	 * General connection failure. StatusNetworkNotAvailable, further down, is kept for offline
	 * password checks only, so other unreachable-server cases belong here.
	 */
	StatusUnableToConnect,
	StatusErrorUnexpectedTokenResponse, 
	StatusErrorUnexpectedTokenValidationServiceResponse, 
	StatusErrorUnAuthorizedTokenResponse, 
	
	StatusErrorUnexpectedEndpointServiceResponse, 
	
	StatusErrorUnexpectedServiceRecordResponse, 
	StatusErrorInvalidServiceRecord,
	
	StatusDesktopUnavailable,
	
	//Operation Not Licensed.
	StatusNotLicensed,
	StatusSubscriptionFailed,
	StatusAGAuthenticationFailed,
	StatusAGAuthenticationCredentialsRequired,
	StatusAGClientCertAndDomainAuthConfigured,
	StatusProtocolException,
	
	StatusEpaEnabled,
	StatusConfigXmlPathNotDetermined,
	
	StatusUserCancelled,
	StatusAGUnexpectedResponse,
	StatusAGPreAuthEnabled,
	StatusAGNewPinRequired,
	StatusAGNextTokencodeRequired,
	StatusAGRSAPasscodeError,
	StatusAGLicenseExceeded, 
	StatusAGSSLSessionError,
	
	StatusErrorUnexpectedAccountServiceResponse, 
	StatusErrorAGAccountDiscoveryNotConfigured,
	StatusDataSSOInvalidSAMLResponse,
		
	StatusErrorAccountServiceNotDetected,
	StatusErrorInvalidAccountRecord,
	StatusErrorInvalidClaimsIdentity,
	StatusErrorInvalidDiscoveryDocument,
	//client device registration
	StatusErrorDeviceRegistrationFailed,
	StatusErrorDeviceRegistrationBadRequest,
    	StatusErrorDeviceRegistrationIDNotReceived,
    	StatusErrorDeviceRegistrationDeviceNameNotReceived,
    	StatusErrorDeviceRegistrationUnexpectedResponse,
    	StatusErrorDeviceRegistrationTokenHashingFailed,
    	StatusErrorDeviceRegistrationAddressNotFound,
        StatusErrorDeviceBadState,
        StatusErrorAppBadState,
        StatusErrorDeviceStateCheckFailed,
        StatusErrorDeviceCheckAddressNotFound,
        StatusErrorDeviceCheckUnexpectedResponse,
        StatusErrorDeviceManagementDBInvalidState,
        StatusErrorMAMInvalidApkFile,
        StatusDSAuthFailed,
    
    	StatusErrorDeviceUpdateFailed,
    	StatusErrorDeviceUpdateUnexpectedResponse,
    	StatusErrorDeviceUpdateDeviceNotFound,
    	StatusErrorDeviceUpdateBadRequest,
    	
    	StatusErrorDeviceDeRegisterFailed,
    	StatusErrorDeviceDeRegisterUnexpectedResponse,
    	StatusErrorDeviceDeRegisterDeviceNotFound,
    	StatusErrorDeviceDeRegisterBadRequest,


    	StatusErrorMaxDevicesRegistrationReached,
    	StatusErrorDeviceStatusLocked,
    	StatusErrorDeviceStatusWiped,
    	StatusErrorSilentAuthFailed,
    	
        // Audience specific error
		StatusDeliveryServicesInvalidAudience,
		
    	StatusErrorEncryption,
    	StatusErrorInvalidAPKCertificates,
        StatusErrorInvalidAPK,
        
        // AG expired cookie
    	StatusErrorInvalidAGCookie, 
    	StatusClientProtocolException, 
    	
    	// non specific delivery service errors
    	StatusDeliveryServicesUnexpectedResponse,
    	// Status to indicate the error when the application is not subscribed.
    	StatusAppNotSubscribed,
    	// Status to indicate the error when the profile is not found.
    	StatusProfileNotFound,
		StatusMDMEnrollmentRequired,
		//Status to indicate that subscriptions are disabled.
		SubscriptionsDisabledError,
		// Received Unexpected Response from MDM
		StatusErrorMDMServiceUnexpectedResponse,
		// Offline Password is not created.
		StatusOfflinePasswordNotCreated,
		StatusInstallAppFromPublicStore,
		
		// Status to indicate that the MDX Receiver is not installed.
		StatusErrorReceiverNotInstalled,
		StatusErrorInstallNonMarketAppsDisabled,
	
		StatusMDMUninstallFailed,
        StatusMDMInstallFailed,
        
        //Status MDM Not configured
        StatusMDMNotConfiguredError,
        		
        StatusMDMErrorNoDeviceRegistrationAtAppC,
            
        //Gateway is not configured.	
    	StatusGatewayNotConfigured,
    	
    	StatusSFUpdateCredentials,
    	StatusSFFormsReceived,
    	
    	/**
    	 * Offline password outcomes. OfflinePasswordException and OfflinePasswordCreationException
    	 * accept any status as their reason, so pairing these values with those types is a
    	 * convention the types do not enforce.
    	 */
    	StatusOfflinePasswordExpired,
    	StatusOfflinePasswordInvalid,
    	StatusADPasswordOfflineValidationInvalid,
		StatusOfflinePasswordUpdateFailed,
		StatusOfflinePasswordDoesNotExist,
		// The user name is not the one the site's offline password was made for, so a new one is needed.
		StatusNonSiteUsername,
		StatusOfflinePasswordCreationRequired,
		StatusOfflinePasswordChangeRequired,
		/* Status to indicate that the existing offline password has to be prompted for.
		   This is a superset error which covers both "bad username or password" as well as other
		   errors ( say forms challenge etc)
		*/
		StatusExistingOfflinePasswordPromptNeeded,
		StatusOfflinePasswordMaxRetriesReached,
		StatusAccountTemporarilyLocked,
		//StatusNetworkNotAvailable will indicate that we couldn't connect to the server hence could not
		//  verify the user against server. 
		//  This error status should be restricted only to
		//  OfflinePassword and should not be used for general network error cases.
		StatusNetworkNotAvailable,
		
		//Status to indicate that the prompt for user cert check failed with alert might be allowed.
		StatusErrorUserPromptForCertSelectionFailed,
		
		//Status to indicate that the prompt for user cert check failed with alert 
		// was not allowed and might connnect the user to an untrusted Gateway.
		StatusErrorAlertingUserAboutCertCheckFailed,
		
		//Status to indicate that the untrusted Gateway was 
		//detected and connection is not allowed.
		StatusErrorUntrustedCertAcceptNotAllowed,
			
		//AD authentication errors
		//Status to indicate that the resource host name does not match the host name in the server certificate.
		StatusSSLCertificateMismatchError,
		//Status to indicate the error when the host name does not exist.
		StatusUnknownHostException,
		
		//Status to indicate offline password is required
		StatusOfflinePasswordRequiredForMigration,
		
		//Status to indicate ADS server is not supported
		StatusErrorUnsupportedServer,
		
		//Status to indicate that ADS not reachable error comes
		StatusADSNotReachable,
		
		//Status to indicate ADS certificate mismatch
		StatusADSCertificateMismatch,

		//Status to indicate that an ADS server 
		//is not supported when used in conjunction with another ADS server as a Shared Device.
		StatusErrorUnsupportedServerForXmeSharedDevices,
		
		// Status to indicate bad credentials for which Charlotte authentication
		// should be tried before sending the message back to user
		StatusCharlotteErrorBadCredentials,
		
		//Status to indicate that the server does not support a secured protocol.
		SSLUnsupportedProtocol,
		
		//Status to indicate generic MDM auth error
		StatusMDMAuthGenericError,
		
		// Status to indicate that the user entered doesn't match the user whose certificates are
		// fetched from MDM.
		StatusUserMismatch,

		// Status to indicate that AFW Enterprise mode is not supported in this build
		StatusAfwEnterpriseAppNotSupported;
	// ******************************************************************************************* ///

}
