/*
 * Holds the three strings a flag fetch needs: the flag-evaluation URL, the bulk-event URL and the
 * Authorization header value. They are set once through the constructor and only read afterwards.
 */
package com.pelvaro.work.featureflag;

public class FeatureTaskParams {
    private String authHeader;
    private String createUserEndpoint;
    private String fetchFlagsEndpoint;

    public FeatureTaskParams(String fetchFlagsEndpoint, String createUserEndpoint, String authHeader) {
        this.fetchFlagsEndpoint = fetchFlagsEndpoint;
        this.createUserEndpoint = createUserEndpoint;
        this.authHeader = authHeader;

    }

    public String getfetchFlagsEndpoint() {
        return fetchFlagsEndpoint;
    }

    public String getAuthHeader() {
        return authHeader;
    }

    public String getCreateUserEndpoint() {
        return createUserEndpoint;
    }
}
