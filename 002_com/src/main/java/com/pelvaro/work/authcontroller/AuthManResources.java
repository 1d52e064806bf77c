/*
 * Maps each string id that the authentication library requests to one localized app resource
 * string.
 */
package com.pelvaro.work.authcontroller;

import android.content.res.Resources;

import com.pelvaro.auth.ResourceProvider;
import com.tellelin.R;

/**
 * An implementation of ResourceProvider which returns localized strings for AuthManager
 */
public class AuthManResources implements ResourceProvider {
  /**
   * Lookups use the configuration of this Resources object, so the language follows it.
   */
  private Resources m_resources;

  public AuthManResources(Resources resources) {
    m_resources = resources;
  }

  @Override
  public String getString(Id id) {
    // Each case returns directly, so no label falls through to the next. A null id throws
    // NullPointerException at the switch.
    switch (id) {
      case IDS_INVALID_USERNAME_OR_PASSWORD_WARNING:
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

    // Any id without a matching case returns null instead of throwing, so callers must handle a
    // missing string.
    return null;
  }
}
