package com.pelvaro.auth;

/**
 * A resource provider used by the UI to retrieve resource strings for text elements
 * that draw the authentication UI.
 */
//#exclude_from_documentation

public interface ResourceProvider
{
    /**
     * Each constant needs a matching case in DefaultResourceProvider.getString, which returns null
     * for unmatched ones.
     */
    enum Id
    {
        IDS_INVALID_USERNAME_OR_PASSWORD_WARNING,
        IDS_INVALID_USERNAME_OR_PASSWORD_OR_PASSCODE_WARNING,
        IDS_INVALID_USERNAME_OR_PASSCODE_WARNING,
        IDS_LOGON_BUTTON_LABEL,
        IDS_OK_BUTTON_LABEL,
        IDS_PASSWORD1_LABEL,
        IDS_PASSWORD2_LABEL,
        IDS_PASSWORD_LABEL,
        IDS_PASSCODE_LABEL,
        IDS_USERNAME_LABEL,
        IDS_CHALLENGE_HEADING,
        IDS_CANCEL_BUTTON_LABEL,

        IDS_TRANSFER_SESSION_HEADING,
        IDS_TRANSFER_SINGLE_SESSION,
        IDS_TRANSFER_MULTIPLE_SESSIONS,
        IDS_TRANSFER_BUTTON_LABEL
    }

    public String getString(Id id);
}
