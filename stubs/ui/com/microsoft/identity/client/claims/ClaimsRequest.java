/*
 * Stand-in for the Azure sign-in library (MSAL), which Maven Central does not serve and which needs
 * an Azure app registration. A plain local sign-in: see PublicClientApplication.
 */
package com.microsoft.identity.client.claims;

public class ClaimsRequest {
    private final String m_json;

    private ClaimsRequest(String json) {
        m_json = json;
    }

    public static ClaimsRequest getClaimsRequestFromJsonString(String json) {
        return new ClaimsRequest(json);
    }

    public String toJsonString() {
        return m_json;
    }
}
