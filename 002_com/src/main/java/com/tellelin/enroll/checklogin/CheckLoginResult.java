/*
 * Immutable pairing of a UserStatus with a two-factor result string, both stored exactly as given,
 * null included.
 */
package com.tellelin.enroll.checklogin;

public class CheckLoginResult {
    private final UserStatus userStatus;
    private final String twoFactorResult;

    public CheckLoginResult(UserStatus userStatus, String twoFactorResult) {
        this.userStatus = userStatus;
        this.twoFactorResult = twoFactorResult;
    }

    public UserStatus getUserStatus() {
        return userStatus;
    }

    public String getTwoFactorResult() {
        return twoFactorResult;
    }
}
