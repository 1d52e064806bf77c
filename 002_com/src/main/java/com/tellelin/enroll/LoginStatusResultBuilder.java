package com.tellelin.enroll;

public class LoginStatusResultBuilder {
    private boolean authorized;
    private boolean sharedDevice;
    private boolean aw;
    private String username;
    private String awVersion;
    private String awMgmtType;
    private String enrollmentMode;
    private String cosuDeviceId;

    public LoginStatusResultBuilder(boolean authorized, boolean sharedDevice, String username) {
        this.authorized = authorized;
        this.sharedDevice = sharedDevice;
        this.username = username;

        this.aw = false;
        this.awMgmtType = LoginStatusResult.GOOGLE_MANAGED;
        this.awVersion = LoginStatusResult.VERSION_1;
    }

    public LoginStatusResultBuilder setAuthorized(boolean authorized) {
        this.authorized = authorized;
        return this;
    }

    public LoginStatusResultBuilder setSharedDevice(boolean sharedDevice) {
        this.sharedDevice = sharedDevice;
        return this;
    }

    public LoginStatusResultBuilder setAw(boolean aw) {
        this.aw = aw;
        return  this;
    }

    public LoginStatusResultBuilder setUsername(String username) {
        this.username = username;
        return this;
    }

    public LoginStatusResultBuilder setAwVersion(String awVersion) {
        this.awVersion = awVersion;
        return this;
    }

    public LoginStatusResultBuilder setAwMgmtType(String awMgmtType) {
        this.awMgmtType = awMgmtType;
        return this;
    }

    public LoginStatusResultBuilder setEnrollmentMode(String enrollmentMode) {
        this.enrollmentMode = enrollmentMode;
        return this;
    }

    public LoginStatusResultBuilder setCosuDeviceId(String cosuDeviceId) {
        this.cosuDeviceId = cosuDeviceId;
        return this;
    }

    public LoginStatusResult createLoginStatusResult() {
        // AW-enabled results carry the AW parameters
        if(aw) {
            return new LoginStatusResult(authorized, sharedDevice, aw, enrollmentMode, username, awVersion, awMgmtType, cosuDeviceId);
        }
        else {
            return new LoginStatusResult(authorized, sharedDevice, aw, username);
        }
    }
}
