/*
 * Stand-in for Play services SafetyNetApi: only the attestation response, which carries the
 * attestation statement (a JWS) that the app forwards to its management server.
 */
package com.google.android.gms.safetynet;

public interface SafetyNetApi {

    class AttestationResponse {
        private final String m_jwsResult;

        public AttestationResponse(String jwsResult) {
            m_jwsResult = jwsResult;
        }

        public String getJwsResult() {
            return m_jwsResult;
        }
    }
}
