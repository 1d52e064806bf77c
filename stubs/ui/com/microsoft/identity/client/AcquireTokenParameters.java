/*
 * Stand-in for the Azure sign-in library (MSAL), which Maven Central does not serve and which needs
 * an Azure app registration. A plain local sign-in: see PublicClientApplication.
 */
package com.microsoft.identity.client;

import android.app.Activity;

import com.microsoft.identity.client.claims.ClaimsRequest;

import java.util.List;

public class AcquireTokenParameters {
    final Activity activity;
    final List<String> scopes;
    final ClaimsRequest claims;
    final AuthenticationCallback callback;

    private AcquireTokenParameters(Builder b) {
        activity = b.activity;
        scopes = b.scopes;
        claims = b.claims;
        callback = b.callback;
    }

    public static class Builder {
        private Activity activity;
        private List<String> scopes;
        private ClaimsRequest claims;
        private AuthenticationCallback callback;

        public Builder startAuthorizationFromActivity(Activity a) { activity = a; return this; }
        public Builder withScopes(List<String> s) { scopes = s; return this; }
        public Builder withClaims(ClaimsRequest c) { claims = c; return this; }
        public Builder withCallback(AuthenticationCallback c) { callback = c; return this; }
        public AcquireTokenParameters build() { return new AcquireTokenParameters(this); }
    }
}
