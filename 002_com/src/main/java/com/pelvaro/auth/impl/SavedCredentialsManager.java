package com.pelvaro.auth.impl;

import com.pelvaro.auth.AuthRequirementsFulfiller;
import com.pelvaro.auth.CredentialMap;
import com.pelvaro.auth.genericforms.GenericFormsRequirement;

/**
 * Follows the forms of one logon and remembers the user name and password the user posted, so that on
 * success the fulfiller can be told them (for example to keep them for the next logon).
 */
public class SavedCredentialsManager
{
    private final AuthRequirementsFulfiller m_fulfiller;
    private String m_username;
    private String m_password;
    private boolean m_passwordUsed = false;

    public SavedCredentialsManager(AuthRequirementsFulfiller fulfiller)
    {
        m_fulfiller = fulfiller;
    }

    /**
     * A new form arrived from the server. A form that asks for a password again means the password posted
     * before was refused, so it is no longer kept.
     */
    public void onFormReceived(ChimeraForm form)
    {
        if (form == null || form.getRequirements() == null)
        {
            return;
        }
        for (GenericFormsRequirement requirement : form.getRequirements())
        {
            if (requirement.credential != null && "password".equals(requirement.credential.type))
            {
                m_password = null;
            }
        }
    }

    /** The values typed into the form are about to be posted: the user name and password are kept. */
    public void onFormPosted(ChimeraForm form, CredentialMap postedValues)
    {
        if (form == null || postedValues == null || form.getRequirements() == null)
        {
            return;
        }
        for (GenericFormsRequirement requirement : form.getRequirements())
        {
            if (requirement.credential == null || requirement.credential.id == null
                || requirement.credential.type == null)
            {
                continue;
            }
            String value = postedValues.getSingleValueOrNull(requirement.credential.id);
            if (value == null)
            {
                continue;
            }
            if ("username".equals(requirement.credential.type))
            {
                m_username = value;
            }
            else if ("password".equals(requirement.credential.type))
            {
                m_password = value;
                m_passwordUsed = true;
            }
        }
    }

    /** The logon succeeded: the fulfiller is told the credentials that were used, and the password is dropped. */
    public void onAuthSucceeded()
    {
        m_fulfiller.onlineAuthSucceeded(m_username, m_password);
        m_password = null;
    }

    public String getUsername()
    {
        return m_username;
    }

    /** True when a password was posted during this logon. */
    public boolean getPasswordUsed()
    {
        return m_passwordUsed;
    }
}
