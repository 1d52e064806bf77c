/*
 * Enumerates the outcomes an asynchronous task can report: success values such as StatusSuccess,
 * many named failures ranging from Java exceptions (I/O, SSL, XML parsing) to server, gateway,
 * device-registration, MDM and offline-password conditions, and StatusUnknown as a catch-all.
 * fromString turns a constant name back into its value and falls back to StatusUnknown instead of
 * throwing. Any text produced by name() maps back to the same constant, so that pairing depends on
 * the constant names staying unchanged.
 */
package com.pelvaro.mdx.agent.subsystem.enums;

public enum AsyncTaskStatus {

	/**
	 * fromString matches constants by their exact declared names, so renaming one changes which
	 * strings map to it. This includes spellings such as StatusFactoryConfiurationError and
	 * SubscriptionsDisabledError, which has no Status prefix.
	 */
	StatusSuccess,
	StatusUserPromptedAuthenticationSuccess,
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
	StatusResourceUnavailable,
	StatusApplicationRemoved,
	StatusActiveSessionLimitReached,
	StatusErrorOther,
	StatusInvalidICAFileReceived,
	StatusErrorUnauthorized,
	StatusErrorForbidden,
	StatusWorkstationConnectionRefused,
	StatusWorkstationInMaintenance,
	StatusOutOfMemory,
	StatusFileNotFound,
	StatusURISyntaxException,
	StatusTransformerException,
	StatusClientUninitializedException,
	StatusXPathException,
	StatusErrorUnexpectedContentTypeResponse,
	StatusErrorUnexpectedProtocolChoiceResponse,
	StatusErrorUnsupportedAuthProtocol,
	StatusErrorUnsupportedLaunchProtocol,
	StatusErrorUnexpectedChallenge,
	StatusErrorUnexpectedResourcesResponse,
	StatusErrorWorkflowApprovalPending,
	StatusErrorResourceNotSupportedOnPlatform,
	StatusErrorResourceNotAllowedExcludedDevice,
	StatusErrorResourceNotSupported,
	StatusErrorResourceInvalidConfiguration,
	StatusErrorResourceDisabled,
	StatusErrorResourceSubscriptionStatusInvalid,
	StatusErrorResourceSubscriptionStatusDenied,
	StatusErrorResourceSubscriptionStatusUnknown,
	StatusErrorResourceSubscriptionDisabled,
	StatusErrorResourcePolicyCheckFailed,
	StatusErrorUnexpectedIconResponse,
	StatusErrorUnexpectedICAFileResponse,
	StatusDeliveryServicesChallengeReceived,
	StatusDeliveryServicesErrorNotFound,
	StatusErrorUnexpectedSubscribeResponse,
	StatusErrorUnsupportedAction,
	StatusUnexpectedResponseToTokenRequest,
	StatusUnableToConnect,
	StatusErrorUnexpectedTokenResponse,
	StatusErrorUnexpectedTokenValidationServiceResponse,
	StatusErrorUnAuthorizedTokenResponse,
	StatusErrorUnexpectedEndpointServiceResponse,
	StatusErrorUnexpectedServiceRecordResponse,
	StatusErrorInvalidServiceRecord,
	StatusDesktopUnavailable,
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
	StatusErrorDeviceStatusLocked,
	StatusErrorDeviceStatusWiped,
	StatusErrorSilentAuthFailed,
	StatusDeliveryServicesInvalidAudience,
	StatusErrorEncryption,
	StatusErrorInvalidAPKCertificates,
	StatusErrorInvalidAPK,
	StatusErrorInvalidAGCookie,
	StatusClientProtocolException,
	StatusDeliveryServicesUnexpectedResponse,
	StatusAppNotSubscribed,
	StatusProfileNotFound,
	StatusMDMEnrollmentRequired,
	SubscriptionsDisabledError,
	StatusErrorMDMServiceUnexpectedResponse,
	StatusOfflinePasswordNotCreated,
	StatusInstallAppFromPublicStore,
	StatusErrorReceiverNotInstalled,
	StatusErrorInstallNonMarketAppsDisabled,
	StatusMDMUninstallFailed,
	StatusMDMInstallFailed,
	StatusMDMNotConfiguredError,
	StatusMDMErrorNoDeviceRegistrationAtAppC,
	StatusGatewayNotConfigured,
	StatusSFUpdateCredentials,
	StatusSFFormsReceived,
	StatusOfflinePasswordExpired,
	StatusOfflinePasswordInvalid,
	StatusADPasswordOfflineValidationInvalid,
	StatusOfflinePasswordUpdateFailed,
	StatusOfflinePasswordDoesNotExist,
	StatusOfflinePasswordCreationRequired,
	StatusOfflinePasswordChangeRequired,
	StatusExistingOfflinePasswordPromptNeeded,
	StatusOfflinePasswordMaxRetriesReached,
	StatusAccountTemporarilyLocked,
	StatusNetworkNotAvailable,
	StatusErrorUserPromptForCertSelectionFailed,
	StatusErrorAlertingUserAboutCertCheckFailed,
	StatusErrorUntrustedCertAcceptNotAllowed,
	StatusSSLCertificateMismatchError,
	StatusUnknownHostException,

	/**
	 * Catch-all value that fromString returns when no constant's name equals the input. It is also
	 * a legal input itself, since the scan reaches it last and matches "StatusUnknown" like any
	 * other name.
	 */
	StatusUnknown;

	/**
	 * Maps a constant name to its value with an exact, case-sensitive comparison. Unlike valueOf,
	 * an unrecognised name yields StatusUnknown instead of an IllegalArgumentException. A null str
	 * throws NullPointerException at the first comparison, because equals is called on str itself.
	 * Example: "StatusSocketTimeout" returns StatusSocketTimeout, while "statusSocketTimeout" or
	 * "" returns StatusUnknown.
	 */
	public static AsyncTaskStatus fromString(String str) {
		// Kept when the loop ends without a match, which is the only way the method signals an
		// unknown name.
		AsyncTaskStatus result = StatusUnknown;

		// Walks all 151 constants in declaration order, so lookup time grows with the number of
		// statuses. Names are unique within an enum, so at most one constant can match.
		for (AsyncTaskStatus task : AsyncTaskStatus.class.getEnumConstants()) {
			if (str.equals(task.name())) {
				result = task;
				// Stops at the match; since names are unique, this only skips the remaining
				// comparisons.
				break;
			}
		}

		return result;
	}

}
