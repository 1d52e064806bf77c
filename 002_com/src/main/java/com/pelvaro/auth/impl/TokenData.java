/*
 * Holds one cached token: a scope and an id fixed at construction, a replaceable token value, and
 * optional links (token family, credential family, token service URL, store id, protocol, flags)
 * that callers set afterwards. isValid reports whether the required links are present, so the
 * token family and credential family must be set before an instance counts as valid.
 * equalityForTesting compares all ten instance fields, using each part's own equalityForTesting
 * where it has one, equals for the scope and strings, and canonical form for the URL.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.impl.messages.TokenResponse;

import java.io.Serializable;

// Represents the cached information associated with a token.
public class TokenData implements Serializable, EqualityForTesting {
    /**
     * A fixed serialization id keeps previously serialized instances readable while the fields
     * stay compatible; changing it makes them fail to deserialize.
     */
    private static final long serialVersionUID = -2165184748246806031L;

    private final ProtScope m_protScope;
    private final TokenId m_id;

    private String m_storeId;
    private TokenFamily m_tokenFamily = null;
    private CredsFamily m_credsFamily = null;
    private TokenValue m_value;
    private boolean m_primary = false;
    private boolean m_createdUsingGatewaySSO = false;
    private AMUrl m_tokenServiceUrl = null;
    private String m_protocol;

    public TokenData(TokenValue value, ProtScope scope) {
        // The id is final and generated here, so replacing the value later through setTokenValue
        // keeps the same id.
        m_id = TokenId.create();
        m_value = value;
        m_protScope = scope;
    }

    public TokenData(TokenResponse response, ProtScope protScope) {
        m_id = TokenId.create();
        // Copies the token string, issue date, expiry, lifetime and web log-off URL out of the
        // response; the response object itself is not kept.
        m_value = new TokenValue(response.m_token, response.mTokenIssueDate, response.mTokenExpiry, response.m_lifetime, response.mWebLogOffUrl);
        this.m_protScope = protScope;
    }


    public TokenValue getTokenValue() {
        return m_value;
    }

    public TokenId getId() {
        return m_id;
    }

    public TokenFamily getTokenFamily() {
        return m_tokenFamily;
    }

    public void setTokenFamily(TokenFamily family) {
        m_tokenFamily = family;
    }

    public ProtScope getProtScope() {
        return m_protScope;
    }

    public boolean getCreatedUsingGatewaySSO() {
        return m_createdUsingGatewaySSO;
    }

    public void setCreatedUsingGatewaySSO(boolean createdUsingGatewaySSO) {
        this.m_createdUsingGatewaySSO = createdUsingGatewaySSO;
    }


    public void setCredsFamily(CredsFamily credsFamily) {
        // Null goes to Utils.amAssert, so unlike setTokenFamily, which accepts null, this setter
        // offers no way to clear the link.
        Utils.amAssert(credsFamily != null, "TokenData.setCredsFamily - credsFamily cannot be null");
        m_credsFamily = credsFamily;
    }

    public CredsFamily getCredsFamily() {
        return m_credsFamily;
    }

    public void setTokenServiceUrl(AMUrl url) {
        Utils.amAssert(url != null, "TokenData.setTokenServiceUrl - url cannot be empty");
        m_tokenServiceUrl = url;
    }

    public AMUrl getTokenServiceUrl() {
        return m_tokenServiceUrl;
    }

    public void setPrimary(boolean primary) {
        this.m_primary = primary;
    }
    public boolean isPrimary() {
        return m_primary;
    }

    public void setProtocol(String protocol) {
        this.m_protocol = protocol;
    }
    public String getProtcol() {
        return m_protocol;
    }

    public String getServiceRealm() {
        // Delegates to the scope, so an instance built with a null scope throws
        // NullPointerException here.
        return m_protScope.getServiceRealm();
    }
    public boolean isValid() {
        // Store id, service URL, protocol and both flags are optional. Example: right after either
        // constructor, the token family and credential family are still null, so this returns
        // false until both setters have run.
        return ((m_id != null) &&
                (m_tokenFamily != null) &&
                (m_credsFamily != null) &&
                (m_value != null) &&
                (m_protScope != null));
    }

    public String toString() {
        // The first word is "primary" or "secondary" from the primary flag; unset fields print as
        // null.
        return Utils.format("%s id=%s tokenfamily=%s credsfamily=%s value=%s tokenserviceurl=%s store=%s protocol=%s",
                m_primary ? "primary" : "secondary", m_id, m_tokenFamily, m_credsFamily, m_value, m_tokenServiceUrl, m_storeId, m_protocol);
    }

    public String getStoreId() {
        return m_storeId;
    }

    public void setStoreId(String m_storeId) {
        this.m_storeId = m_storeId;
    }

    /**
     * Keeps the whole new value: token string, issue date, expiry, lifespan and web log-off URL.
     */
    public void setTokenValue(TokenValue value) {
        m_value = value;
    }

    @Override
    public boolean equalityForTesting(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }

        // Exact class comparison rather than instanceof, so an instance of a subclass never
        // matches a plain TokenData.
        if (getClass() != obj.getClass()) {
            return false;
        }
        TokenData other = (TokenData)obj;
        if (m_createdUsingGatewaySSO != other.m_createdUsingGatewaySSO) {
            return false;
        }
        if (m_credsFamily == null) {
            if (other.m_credsFamily != null) {
                return false;
            }
        }
        else if (!m_credsFamily.equalityForTesting(other.m_credsFamily)) {
            return false;
        }
        if (m_id == null) {
            if (other.m_id != null) {
                return false;
            }
        }
        else if (!m_id.equalityForTesting(other.m_id)) {
            return false;
        }

        if (m_primary != other.m_primary) {
            return false;
        }
        if (m_protScope == null) {
            if (other.m_protScope != null) {
                return false;
            }
        }
        else if (!m_protScope.equals(other.m_protScope)) {
            return false;
        }

        if (m_protocol == null) {
            if (other.m_protocol != null) {
                return false;
            }
        }
        else if (!m_protocol.equals(other.m_protocol)) {
            return false;
        }

        if (m_storeId == null) {
            if (other.m_storeId != null) {
                return false;
            }
        }
        else if (!m_storeId.equals(other.m_storeId)) {
            return false;
        }

        if (m_tokenFamily == null) {
            if (other.m_tokenFamily != null) {
                return false;
            }
        }
        else if (!m_tokenFamily.equalityForTesting(other.m_tokenFamily)) {
            return false;
        }

        if (m_tokenServiceUrl == null) {
            if (other.m_tokenServiceUrl != null) {
                return false;
            }
        }
        else if (other.m_tokenServiceUrl == null
                || !m_tokenServiceUrl.getCanonicalURL().equals(other.m_tokenServiceUrl.getCanonicalURL())) {
            return false;
        }

        if (m_value == null) {
            if (other.m_value != null) {
                return false;
            }
        }
        else if (!m_value.equalityForTesting(other.m_value)) {
            return false;
        }

        return true;
    }
}
