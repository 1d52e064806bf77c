/*
 * Looks up localized UI text for the authentication screens from Android resources. getString maps
 * each ResourceProvider.Id constant to one string resource and reads it through the Resources
 * object given at construction. Strings are fetched on every call rather than cached.
 */
package com.pelvaro.auth;

import android.content.res.Resources;

/**
 * A resource provider used by the UI to retrieve resource strings for text elements
 * that draw the authentication UI. The DefaultResourceProvider loads string values from
 * the string table.
 */
//#exclude_from_documentation

public final class DefaultResourceProvider implements ResourceProvider
{
    /**
     * The Resources object is kept for the provider's lifetime and is not null-checked, so a null
     * one fails on the first getString call.
     */
    public DefaultResourceProvider(Resources resources)
    {
        m_resources = resources;
    }

    /**
     * Switching on a null id throws NullPointerException, as with any Java enum switch. Each of
     * the sixteen Id constants has a case here, so the trailing null return is reached only by an
     * Id constant with no case.
     */
    public String getString(Id id)
    {
        switch (id)
        {
            case IDS_INVALID_USERNAME_OR_PASSWORD_WARNING:
                // Resources.getString throws Resources.NotFoundException if the referenced
                // resource is absent from the packaged resources.
                return m_resources.getString(R.string.AUTHMAN_IDS_INVALID_USERNAME_OR_PASSWORD_WARNING);

            case IDS_INVALID_USERNAME_OR_PASSWORD_OR_PASSCODE_WARNING:
                return m_resources.getString(R.string.AUTHMAN_IDS_INVALID_USERNAME_OR_PASSWORD_OR_PASSCODE_WARNING);

            case IDS_INVALID_USERNAME_OR_PASSCODE_WARNING:
                return m_resources.getString(R.string.AUTHMAN_IDS_INVALID_USERNAME_OR_PASSCODE_WARNING);

            case IDS_LOGON_BUTTON_LABEL:
                return m_resources.getString(R.string.AUTHMAN_IDS_LOGON_BUTTON_LABEL);

            case IDS_OK_BUTTON_LABEL:
                return m_resources.getString(R.string.AUTHMAN_IDS_OK_BUTTON_LABEL);

            case IDS_PASSWORD1_LABEL:
                return m_resources.getString(R.string.AUTHMAN_IDS_PASSWORD1_LABEL);

            case IDS_PASSWORD2_LABEL:
                return m_resources.getString(R.string.AUTHMAN_IDS_PASSWORD2_LABEL);

            case IDS_PASSWORD_LABEL:
                return m_resources.getString(R.string.AUTHMAN_IDS_PASSWORD_LABEL);

            case IDS_PASSCODE_LABEL:
                return m_resources.getString(R.string.AUTHMAN_IDS_PASSCODE_LABEL);

            case IDS_USERNAME_LABEL:
                return m_resources.getString(R.string.AUTHMAN_IDS_USERNAME_LABEL);

            case IDS_CHALLENGE_HEADING:
                return m_resources.getString(R.string.AUTHMAN_IDS_CHALLENGE_HEADING);

            case IDS_CANCEL_BUTTON_LABEL:
                return m_resources.getString(R.string.AUTHMAN_IDS_CANCEL_BUTTON_LABEL);


            case IDS_TRANSFER_SESSION_HEADING:
                return m_resources.getString(R.string.AUTHMAN_IDS_TRANSFER_SESSION_HEADING);

            case IDS_TRANSFER_SINGLE_SESSION:
                return m_resources.getString(R.string.AUTHMAN_IDS_TRANSFER_SINGLE_SESSION);

            case IDS_TRANSFER_MULTIPLE_SESSIONS:
                return m_resources.getString(R.string.AUTHMAN_IDS_TRANSFER_MULTIPLE_SESSIONS);

            case IDS_TRANSFER_BUTTON_LABEL:
                return m_resources.getString(R.string.AUTHMAN_IDS_TRANSFER_BUTTON_LABEL);
        }
        return null;
    }

    private Resources m_resources;
}
