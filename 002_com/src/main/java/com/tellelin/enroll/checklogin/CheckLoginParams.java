/*
 * Holds the connection settings (host, port, SSL, certificate checking) and credentials (tenant,
 * user, password, token, PIN) for one login check. Instances are immutable and can only be made
 * through the nested Builder, which collects values by chained setters and hands them all to the
 * private constructor in build.
 */
package com.tellelin.enroll.checklogin;

public class CheckLoginParams {
    private final String host;
    private final int port;
    private final boolean ssl;
    private final boolean checkCert;
    private final String tenant;
    private final String user;
    private final String pwd;
    private final String token;
    /**
     * Plain int with no range check; the builder leaves it 0 unless withTokenType is called.
     */
    private final int tokenType;
    private final String pin;
    private final boolean pinVerificationRequired;
    private final String cemAuthToken;

    /**
     * Private, so Builder.build is the only way in; every value is stored exactly as passed, with
     * no validation, copying or defaults applied here.
     */
    private CheckLoginParams(String host, int port, boolean ssl,
            boolean checkCert, String tenant, String user, String pwd,
            String token, int tokenType, String pin,
            boolean pinVerificationRequired, String cemAuthToken) {
        this.host = host;
        this.port = port;
        this.ssl = ssl;
        this.checkCert = checkCert;
        this.tenant = tenant;
        this.user = user;
        this.pwd = pwd;
        this.token = token;
        this.tokenType = tokenType;
        this.pin = pin;
        this.pinVerificationRequired = pinVerificationRequired;
        this.cemAuthToken = cemAuthToken;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public boolean isSsl() {
        return ssl;
    }

    public boolean isCheckCert() {
        return checkCert;
    }

    public String getTenant() {
        return tenant;
    }

    public String getUser() {
        return user;
    }

    public String getPwd() {
        return pwd;
    }

    public String getToken() {
        return token;
    }

    public String getPin() {
        return pin;
    }

    public String getCemAuthToken() {
        return cemAuthToken;
    }

    public boolean isPinVerificationRequired() {
        return pinVerificationRequired;
    }

    public int getTokenType() {
        return tokenType;
    }

    /**
     * Fields start at Java defaults (null strings, port 0, tokenType 0, all booleans false), and
     * any setter never called leaves that default in the built object. Each setter returns this so
     * calls chain, and calling one twice keeps only the last value.
     */
    public static final class Builder {
        private String host;
        private int port;
        private boolean ssl;
        private boolean checkCert;
        private String tenant;
        private String user;
        private String pwd;
        private String token;
        private int tokenType;
        private String pin;
        private boolean pinVerificationRequired;
        private String cemAuthToken;

        public Builder() {}

        public Builder withHost(String host) {
            this.host = host;
            return this;
        }

        /**
         * Accepts any int, including 0 or negatives; no range is enforced before build.
         */
        public Builder withPort(int port) {
            this.port = port;
            return this;
        }

        public Builder withSsl(boolean ssl) {
            this.ssl = ssl;
            return this;
        }

        public Builder withCheckCert(boolean checkCert) {
            this.checkCert = checkCert;
            return this;
        }

        public Builder withTenant(String tenant) {
            this.tenant = tenant;
            return this;
        }

        public Builder withUser(String user) {
            this.user = user;
            return this;
        }

        public Builder withPwd(String pwd) {
            this.pwd = pwd;
            return this;
        }

        public Builder withToken(String token) {
            this.token = token;
            return this;
        }

        public Builder withPin(String pin) {
            this.pin = pin;
            return this;
        }

        public Builder withTokenType(int tokenType) {
            this.tokenType = tokenType;
            return this;
        }

        public Builder withPinVerificationRequired(boolean pinVerificationRequired) {
            this.pinVerificationRequired = pinVerificationRequired;
            return this;
        }

        public Builder withCemAuthToken(String cemAuthToken) {
            this.cemAuthToken = cemAuthToken;
            return this;
        }

        /**
         * Snapshots the builder's current fields into a new object, so one builder can produce
         * several instances, and later setter calls do not change instances already built.
         */
        public CheckLoginParams build() {
            return new CheckLoginParams(host, port, ssl, checkCert,
                    tenant, user, pwd,
                    token, tokenType, pin,
                    pinVerificationRequired, cemAuthToken);
        }
    }
}
