/*
 * Immutable holder for a token, a second auth token, a pass, a pin and a blocking flag. It can
 * only be created through the nested Builder, because the constructor is private and each field is
 * final.
 */
package com.pelvaro.work.enrollment;

public class ZdmParameters {
    private final String token;
    private final String cemAuthToken;
    private final String pass;
    private final String pin;
    private final boolean blocking;

    private ZdmParameters(String token, String cemAuthToken, String pass, String pin, boolean blocking) {
        this.token = token;
        this.cemAuthToken = cemAuthToken;
        this.pass = pass;
        this.pin = pin;
        this.blocking = blocking;
    }

    public String getToken() {
        return token;
    }

    public String getCemAuthToken() {
        return cemAuthToken;
    }

    public String getPass() {
        return pass;
    }

    public String getPin() {
        return pin;
    }

    public boolean isBlocking() {
        return blocking;
    }

    /**
     * Each with-method sets one field and returns the same builder for chaining. Fields never set
     * stay null, or false for blocking.
     */
    public static final class Builder {
        private String token;
        private String cemAuthToken;
        private String pass;
        private String pin;
        private boolean blocking;

        public Builder() {
        }

        public Builder withToken(String val) {
            this.token = val;
            return this;
        }

        public Builder withCemAuthToken(String val) {
            this.cemAuthToken = val;
            return this;
        }

        public Builder withPass(String val) {
            this.pass = val;
            return this;
        }

        public Builder withPin(String val) {
            this.pin = val;
            return this;
        }

        public Builder withBlocking(boolean val) {
            this.blocking = val;
            return this;
        }

        /**
         * Copies the builder's current values, so calling build again after further with-calls
         * gives a separate instance, and earlier results are unaffected.
         */
        public ZdmParameters build() {
            return new ZdmParameters(token, cemAuthToken, pass, pin, blocking);
        }
    }
}
