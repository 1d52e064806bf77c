/*
 * Maps ResourceProvider identifiers to display strings taken from the app's Android resources.
 * getString looks up the Id in a switch and reads the AUTHMAN_-prefixed R.string entry with the
 * same suffix from the Resources object given at construction. An Id with no case leaves the
 * result null, so callers get null instead of an exception. The same Resources object serves every
 * lookup.
 */
package com.pelvaro.auth.impl;

import android.content.res.Resources;

import com.pelvaro.auth.R;
import com.pelvaro.auth.ResourceProvider;

public final class CannedResourceProvider implements ResourceProvider
{
  /**
   * The Resources are kept for the provider's lifetime; a null argument is not rejected here and
   * only fails at the first lookup.
   */
  public CannedResourceProvider(Resources resources)
  {
    m_resources = resources;
  }

  @Override
  public String getString(Id resourceId)
  {
    String result = null;
    // A new Id needs its own case here, or its label comes back null.
    switch (resourceId)
    {
      // The three warning cases differ only in which credentials are named: password, password or
      // passcode, and passcode.
      case IDS_INVALID_USERNAME_OR_PASSWORD_WARNING :
        result = m_resources.getString(R.string.AUTHMAN_IDS_INVALID_USERNAME_OR_PASSWORD_WARNING);
        break;
      case IDS_INVALID_USERNAME_OR_PASSWORD_OR_PASSCODE_WARNING :
        result = m_resources.getString(R.string.AUTHMAN_IDS_INVALID_USERNAME_OR_PASSWORD_OR_PASSCODE_WARNING);
        break;
      case IDS_INVALID_USERNAME_OR_PASSCODE_WARNING :
        result = m_resources.getString(R.string.AUTHMAN_IDS_INVALID_USERNAME_OR_PASSCODE_WARNING);
        break;
      case IDS_LOGON_BUTTON_LABEL :
        result = m_resources.getString(R.string.AUTHMAN_IDS_LOGON_BUTTON_LABEL);
        break;
      case IDS_OK_BUTTON_LABEL :
        result = m_resources.getString(R.string.AUTHMAN_IDS_OK_BUTTON_LABEL);
        break;
      case IDS_PASSWORD1_LABEL :
        result = m_resources.getString(R.string.AUTHMAN_IDS_PASSWORD1_LABEL);
        break;
      case IDS_PASSWORD2_LABEL :
        result = m_resources.getString(R.string.AUTHMAN_IDS_PASSWORD2_LABEL);
        break;
      case IDS_PASSWORD_LABEL :
        result = m_resources.getString(R.string.AUTHMAN_IDS_PASSWORD_LABEL);
        break;
      case IDS_PASSCODE_LABEL :
        result = m_resources.getString(R.string.AUTHMAN_IDS_PASSCODE_LABEL);
        break;
      case IDS_USERNAME_LABEL :
        result = m_resources.getString(R.string.AUTHMAN_IDS_USERNAME_LABEL);
        break;
      case IDS_CHALLENGE_HEADING :
        result = m_resources.getString(R.string.AUTHMAN_IDS_CHALLENGE_HEADING);
        break;
      case IDS_CANCEL_BUTTON_LABEL :
        result = m_resources.getString(R.string.AUTHMAN_IDS_CANCEL_BUTTON_LABEL);
        break;
      // The transfer-session cases supply the heading, the single and multiple session texts, and
      // the button label.
      case IDS_TRANSFER_SESSION_HEADING :
        result = m_resources.getString(R.string.AUTHMAN_IDS_TRANSFER_SESSION_HEADING);
        break;
      case IDS_TRANSFER_SINGLE_SESSION :
        result = m_resources.getString(R.string.AUTHMAN_IDS_TRANSFER_SINGLE_SESSION);
        break;
      case IDS_TRANSFER_MULTIPLE_SESSIONS :
        result = m_resources.getString(R.string.AUTHMAN_IDS_TRANSFER_MULTIPLE_SESSIONS);
        break;
      case IDS_TRANSFER_BUTTON_LABEL :
        result = m_resources.getString(R.string.AUTHMAN_IDS_TRANSFER_BUTTON_LABEL);
        break;
    }
    return result;
  }

  private Resources m_resources;
}
