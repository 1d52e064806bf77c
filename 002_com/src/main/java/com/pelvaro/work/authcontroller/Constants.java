/*
 * Central table of integer message identifiers, string keys and credential type names used by the
 * auth controller code, plus a DisplayMode enum. Nothing here holds state or logic. The values
 * matter only because the code that writes a message or extra and the code that reads it must use
 * the same constant, so changing a string value or renumbering an identifier changes what both
 * sides see.
 */
package com.pelvaro.work.authcontroller;

public class Constants
{
	/**
	 * The two exit identifiers are negative, which keeps them outside the positive 20000 to 21000
	 * range used by the other message identifiers.
	 */
	public static final int MESSAGE_ID_AUTH_CONTROLLER_EXIT                     = -1;
	public static final int MESSAGE_ID_AUTH_CONTROLLER_EXIT_IMMEDIATELY         = -2;
	/**
	 * These identifiers are 20000, 20001, 20010, 20011, 20100 and 21000, all distinct. A new
	 * identifier must avoid these values so that code switching on the identifier cannot mix up
	 * two messages.
	 */
	public static final int MESSAGE_ID_AUTH_CONTROLLER_HANDLER                  = 20000;
	public static final int MESSAGE_ID_AUTH_CONTROLLER_UI_HANDLER               = 20001;
	public static final int MESSAGE_ID_AUTH_FINISHED               			    = 20010;
	public static final int MESSAGE_ID_AUTH_CONTROLLER_RESET_PIN_FORCED         = 20011;
	public static final int MESSAGE_ID_AUTH_FAILED               				= 20100;
	public static final int MESSAGE_ID_AUTH_CONTROLLER_RESET_PIN_USER_INITIATED = 21000;
	
	/**
	 * Values are matched by the key text, not by the constant name. For example,
	 * BUNDLE_KEY_AUTH_CONTROLLER_UI_REQUEST_KNOWN_UNIQUE_KEY_FLAG is stored under a string that
	 * ends in PasswordFlag.
	 */
	public static final String BUNDLE_KEY_AUTH_CONTROLLER_ERROR_STRING                   = "AuthControllerErrorString";
	public static final String BUNDLE_KEY_AUTH_CONTROLLER_DISPLAY_MODE_ORDINAL           = "AuthControllerDisplayModeOrdinal";
	public static final String BUNDLE_KEY_AUTH_CONTROLLER_ERROR_CODE                     = "AuthControllerErrorCode";
	public static final String BUNDLE_KEY_AUTH_CONTROLLER_SHOW_ERROR_FOR_LAST_ATTEMPT    = "AuthControllerShowErrorForLastAttempt";	
	public static final String BUNDLE_KEY_AUTH_CONTROLLER_PROFILE_ID                     = "AuthControllerProfileId";						 
	public static final String BUNDLE_KEY_AUTH_CONTROLLER_HANDLER_OBJECT                 = "X1AuthControllerHandlerObject";
	public static final String BUNDLE_KEY_AUTH_CONTROLLER_UI_REQUEST_KNOWN_USER			 = "AuthControllerRequestKnownUser";
	public static final String BUNDLE_KEY_AUTH_CONTROLLER_UI_REQUEST_KNOWN_UNIQUE_KEY_FLAG       = "AuthControllerRequestKnownPasswordFlag";
	public static final String BUNDLE_KEY_AUTH_CONTROLLER_CERT_ONLY_OFFLINE              = "CertOnlyOffline";
	public static final String BUNDLE_KEY_AUTH_CONTROLLER_TEXT_CREDENTIAL_LABEL          = "AuthControllerTextCredentialLabel";
	public static final String BUNDLE_KEY_AUTH_CONTROLLER_NUM_ATTEMPTS_ALLOWED           = "AuthControllermamNumAttemptsAllowed";
	public static final String BUNDLE_KEY_AUTH_CONTROLLER_MAM_LEGACY_MAX_ATTEMPTS		 = "AuthControllermamLegacyMaxAttemptsAllowed";
	public static final String EXTRA_CERTONLY_AUTH_PIN_CREATION                          = "CertOnlyPinCreation";
	

	public static final String EXTRA_ONLINE_AUTH_SUCCESS                                 = "OnlineAuthSuccess";
	public static final String EXTRA_ONLINE_AUTH_IO_EXCEPTION                            = "OnlineAuthIOException";
	public static final String EXTRA_ONLINE_AUTH_CREATE_OFFLINE_AUTH                     = "OnlineAuthCreateOfflineAuth";
	public static final int	   VAL_ONLINE_AUTH_SUCCESS                                   = 1;
	public static final String EXTRA_ONLINE_AUTH_SUCCESS_WITH_RESULT                     = "OnlineAuthSuccessWithResult";
	public static final String EXTRA_ONLINE_AUTH_SUCCESS_WITH_INTENT                     = "OnlineAuthSuccessWithIntent";
	
	public static final int	AuthControllerUIActivity_REFERENCE	                          = 99;
	
	/**
	 * The stored text is not always the constant name: TypeUniqueKey holds "password" and
	 * TypeUniqueId holds "passcode".
	 */
	public static final String TypeNone                                                   = "none";
	public static final String TypeWorxpin                                                = "worxpin";
	public static final String TypeUsername                                               = "username";
	public static final String TypeUniqueKey                                              = "password";
	public static final String TypeUniqueId                                               = "passcode";
	public static final String TypeError                                                  = "error";
	public static final String TypeErrorText                                              = "errortext";
	public static final String TypeTextCredential                                         = "textcredential";
	
	
	public static final String TYPE_CEM_AUTH_UNIQUE_ID                                    = "cemAuthToken";


	/******************************************************************************************
	 *
	 *	Enums
	 *
	 ******************************************************************************************/
	public static enum DisplayMode
	{
	    /**
	     * Ordinals follow declaration order, from NUMERIC_PIN_ONLY at 0 to PASSCODE_AND_TOKEN at
	     * 6, so inserting or reordering constants shifts the ordinal of every later one. This enum
	     * is separate from AuthToUIData.DisplayMode, whose constants include MDM_TOKEN_ONLY and
	     * INVITATION_URL_ONLY.
	     */
	    NUMERIC_PIN_ONLY,
	    PASSCODE_ONLY,
	    TOKEN_ONLY,
	    PASSWORD_ONLY,
	    PASSWORD_AND_TOKEN,
	    NUMERIC_PIN_AND_TOKEN,
	    PASSCODE_AND_TOKEN
	}
}
