/*
 * Immutable outcome of a login status check, filled field by field through the nested Builder and
 * read back through getters. The public constants supply the AW version and management-type
 * strings and the two-factor PIN result values. build replaces a null enrollment mode with
 * "unknown" and a null PIN result with SKIPPED. Because the constructor is private and build is
 * its only caller, those two getters never return null, while username and the AW strings can.
 * toString prints every field for logging.
 */
package com.tellelin.enroll.checklogin;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class LoginStatusResult {
    public static final String VERSION_1 = "v1";
    public static final String VERSION_2 = "v2";
    public static final String GOOGLE_MANAGED = "google";
    public static final String EMM_MANAGED = "emm";
    public static final String MISMATCH = "mismatch";
    /**
     * The constant is named SKIPPED but holds "ignored", so comparisons must use the constant
     * rather than a literal spelled after its name.
     */
    public static final String SKIPPED = "ignored";
    public static final String MATCH = "match";

    /**
     * Has no members and SOURCE retention, so the compiler drops it and nothing checks the value
     * at run time. It only tags the parameter of withTwoFactorPinResult.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface TwoFactorPinResult {
    }

    private final boolean authorized;
    private final boolean sharedDevice;
    private final boolean aw;
    private final boolean aeReqNotMet;
    private final boolean deviceLimitExceeded;
    private final String enrollmentMode;
    private final String username;
    private final String twoFactorPinResult;
    private final String awVersion;
    private final String awMgmtType;
    private final String cosuDeviceId;

    /**
     * Private; only Builder.build calls it, after substituting defaults for a null enrollment mode
     * and PIN result.
     */
    private LoginStatusResult(boolean authorized, boolean sharedDevice, boolean aw, boolean aeReqNotMet,
                              boolean deviceLimitExceeded, String enrollmentMode, String username, String twoFactorPinResult,
                              String awVersion, String awMgmtType, String cosuDeviceId) {
        this.authorized = authorized;
        this.sharedDevice = sharedDevice;
        this.aw = aw;
        this.aeReqNotMet = aeReqNotMet;
        this.deviceLimitExceeded = deviceLimitExceeded;
        this.enrollmentMode = enrollmentMode;
        this.username = username;
        this.twoFactorPinResult = twoFactorPinResult;
        this.awVersion = awVersion;
        this.awMgmtType = awMgmtType;
        this.cosuDeviceId = cosuDeviceId;
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public boolean isSharedDevice() {
        return sharedDevice;
    }

    public boolean isAWEnabled() {
        return aw;
    }

    public String getEnrollmentMode() {
        return enrollmentMode;
    }

    public String getUsername() {
        return username;
    }

    public String getAwVersion() {
        return awVersion;
    }

    public String getAwMgmtType() {
        return awMgmtType;
    }

    public String getCosuDeviceId() {
        return cosuDeviceId;
    }

    public boolean isAEReqNotMet() {
        return aeReqNotMet;
    }

    public boolean isDeviceLimitExceeded() {
        return deviceLimitExceeded;
    }

    public String getTwoFactorPinResult() {
        return twoFactorPinResult;
    }

    public static final class Builder {
        private boolean authorized;
        private boolean sharedDevice;
        private boolean aw;
        private boolean aeReqNotMet;
        private boolean deviceLimitExceeded;
        /**
         * Preset to "unknown", so a builder that never calls withEnrollmentMode yields "unknown".
         * Passing null to withEnrollmentMode yields the same through build.
         */
        private String enrollmentMode = "unknown";
        private String username;
        /**
         * Left null until set; build turns null into SKIPPED.
         */
        private String twoFactorPinResult;
        private String awVersion;
        private String awMgmtType;
        private String cosuDeviceId;

        public Builder() {
        }

        public Builder withAuthorized(boolean authorized) {
            this.authorized = authorized;
            return this;
        }

        public Builder withSharedDevice(boolean sharedDevice) {
            this.sharedDevice = sharedDevice;
            return this;
        }

        public Builder withAw(boolean aw) {
            this.aw = aw;
            return this;
        }

        public Builder withAeReqNotMet(boolean aeReqNotMet) {
            this.aeReqNotMet = aeReqNotMet;
            return this;
        }

        public Builder withDeviceLimitExceeded(boolean deviceLimitExceeded) {
            this.deviceLimitExceeded = deviceLimitExceeded;
            return this;
        }

        public Builder withEnrollmentMode(String enrollmentMode) {
            this.enrollmentMode = enrollmentMode;
            return this;
        }

        public Builder withUsername(String username) {
            this.username = username;
            return this;
        }

        public Builder withAwVersion(String awVersion) {
            this.awVersion = awVersion;
            return this;
        }

        public Builder withAwMgmtType(String awMgmtType) {
            this.awMgmtType = awMgmtType;
            return this;
        }

        public Builder withCosuDeviceId(String cosuDeviceId) {
            this.cosuDeviceId = cosuDeviceId;
            return this;
        }

        /**
         * Stores any string as given, including values outside MISMATCH, SKIPPED and MATCH.
         */
        public Builder withTwoFactorPinResult(@TwoFactorPinResult String result) {
            this.twoFactorPinResult = result;
            return this;
        }

        /**
         * Example: new Builder().withAuthorized(true).build() gives authorized true and the other
         * booleans false, enrollmentMode "unknown", twoFactorPinResult "ignored", and username,
         * awVersion, awMgmtType and cosuDeviceId null. The builder is not reset, so it can be
         * reused.
         */
        public LoginStatusResult build() {
            LoginStatusResult result;
            result = new LoginStatusResult(authorized, sharedDevice, aw, aeReqNotMet, deviceLimitExceeded,
                    enrollmentMode == null ? "unknown" : enrollmentMode, username,
                    twoFactorPinResult ==  null ? SKIPPED : twoFactorPinResult,
                    awVersion, awMgmtType, cosuDeviceId);
            return result;
        }
    }

    /**
     * Prints the username and every other field, with string values in single quotes and nulls
     * shown as null.
     */
    @Override
    public String toString() {
        return "LoginStatusResult{" +
                "authorized=" + authorized +
                ", sharedDevice=" + sharedDevice +
                ", aw=" + aw +
                ", aeReqNotMet=" + aeReqNotMet +
                ", deviceLimitExceeded=" + deviceLimitExceeded +
                ", enrollmentMode='" + enrollmentMode + '\'' +
                ", username='" + username + '\'' +
                ", awVersion='" + awVersion + '\'' +
                ", awMgmtType='" + awMgmtType + '\'' +
                ", cosuDeviceId='" + cosuDeviceId + '\'' +
                ", twoFactorPinResult='" + twoFactorPinResult + '\'' +
                '}';
    }
}
