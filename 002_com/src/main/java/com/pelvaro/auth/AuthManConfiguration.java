/*
 * Holds the fixed settings passed to AuthManFactory: a required gateway preference and optional
 * lists of credential and label types. The constructor checks its arguments and copies the arrays
 * it keeps.
 */
package com.pelvaro.auth;

import java.util.Arrays;

public class AuthManConfiguration {
    private final CitrixAGBasicPreference m_CitrixAGBasicPreference;
    private final String[] m_credentialTypes;
    private final String[] m_labelTypes;

    public AuthManConfiguration(CitrixAGBasicPreference citrixAGBasicPreference, String[] credentialTypes, String[] labelTypes) {
        // Only the preference is required, and a null here fails at construction rather than
        // later.
        if (citrixAGBasicPreference == null) {
            throw new IllegalArgumentException("citrixAGBasicPreference");
        }
        m_CitrixAGBasicPreference = citrixAGBasicPreference;

        if (credentialTypes != null) {
            // null means no list was given and is kept as null. An empty array is rejected, so a
            // stored list always has at least one entry.
            if (credentialTypes.length == 0) {
                throw new IllegalArgumentException("credentialTypes contains no types");
            }
            m_credentialTypes = Arrays.copyOf(credentialTypes, credentialTypes.length);
        } else {
            m_credentialTypes = null;
        }

        if (labelTypes != null) {
            if (labelTypes.length == 0) {
                throw new IllegalArgumentException("labelTypes contains no types");
            }
            m_labelTypes = Arrays.copyOf(labelTypes, labelTypes.length);
        } else {
            m_labelTypes = null;
        }
    }

    public CitrixAGBasicPreference getCitrixAGBasicPreference() {
        return m_CitrixAGBasicPreference;
    }

    public String[] getCredentialTypes() {
        return m_credentialTypes;
    }

    public String[] getLabelTypes() {
        return m_labelTypes;
    }


}
