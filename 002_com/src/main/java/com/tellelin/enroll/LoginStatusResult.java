package com.tellelin.enroll;

/**
 * Class to manage information of the Login status
 *
 */
public class LoginStatusResult {
    // Constants for Managed Service
    public static final String GOOGLE_MANAGED = "google";
    public static final String EMM_MANAGED = "emm";

    // Constants for AW Version
    public static final String VERSION_1 = "v1";
    public static final String VERSION_2 = "v2";

    private boolean authorized = false;
    private boolean sharedDevice = false;
    private boolean aw = false;
    private String enrollmentMode = "unknown";
    private String awVersion = null;
    private String awMgmtType = null;
    private String username;
    private String cosuDeviceId;

    public LoginStatusResult(boolean authorized, boolean sharedDevice, boolean aw, String username) {
        this.authorized = authorized;
        this.sharedDevice = sharedDevice;
        this.aw = aw;
        this.username = username;

        // Defaults to AW v1, Google managed
        awVersion = VERSION_1;
        awMgmtType = GOOGLE_MANAGED;
    }

    public LoginStatusResult(boolean authorized, boolean sharedDevice, boolean aw, String username, String awVersion, String awManagedType) {
        this.authorized = authorized;
        this.sharedDevice = sharedDevice;
        this.aw = aw;
        this.username = username;
        this.awVersion = awVersion;
        this.awMgmtType = awManagedType;
    }

    public LoginStatusResult(boolean authorized, boolean sharedDevice, boolean aw, String enrollmentMode, String username,
                             String awVersion, String awManagedType, String cosuDeviceId) {
        this.authorized = authorized;
        this.sharedDevice = sharedDevice;
        this.aw = aw;
        this.enrollmentMode = enrollmentMode;
        this.username = username;
        this.awVersion = awVersion;
        this.awMgmtType = awManagedType;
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
}
