/*
 * Immutable carrier for a token string and its issue date, expiry, lifespan and web log-off URL,
 * all kept as strings exactly as given. The one-argument constructor fills the four details with
 * empty strings. Equality compares only the token string, and toString never shows the token.
 */
package com.pelvaro.auth.impl;

import java.io.Serializable;

// Represents the actual value of a token, together with its issue and expiry details.
public class TokenValue implements Serializable {
    private static final long serialVersionUID = 935515245759649700L;
    private final String m_value;
    private final String mIssueDate;
    private final String mExpiryDate;
    private final String mLifeSpan;
    private final String mWebLogOffUrl;

    public TokenValue(String token) {
        m_value = token;
        // Empty strings rather than null, so callers reading the details of a value built from a
        // string alone get empty text.
        mIssueDate = "";
        mExpiryDate = "";
        mLifeSpan = "";
        mWebLogOffUrl = "";
    }

    public TokenValue(String token, String issueDate, String expiryDate, String lifeSpan, String webLogOffUrl) {
        m_value = token;
        mIssueDate = issueDate;
        mExpiryDate = expiryDate;
        mLifeSpan = lifeSpan;
        mWebLogOffUrl = webLogOffUrl;
    }

    public String getTokenString() {
        return m_value;
    }
    public String getIssueDate() {
        return mIssueDate;
    }
    public String getExpiryDate() {
        return mExpiryDate;
    }
    public String getTokenLifespan() {
        return mLifeSpan;
    }
    public String getWebLogOffUrl() {
        return mWebLogOffUrl;
    }

    public boolean equalityForTesting(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        TokenValue other = (TokenValue)obj;
        // Two values with the same token string but different dates compare equal here; a null
        // token equals only another null token.
        if (m_value == null) {
            if (other.m_value != null) {
                return false;
            }
        }
        else if (!m_value.equals(other.m_value)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Logging a TokenData or a TokenValue therefore shows this fixed placeholder instead of
        // the token.
        return "<withheld>";
    }

}
