// Stand-in for the soft-token SDK's one-time code (com.rsa.securidlib, not served by any registry).
package com.rsa.securidlib;

/** A token code and the seconds it stays valid. */
public class Otp {
    private final String m_otp;
    private final int m_timeRemaining;

    public Otp(String otp, int timeRemaining) {
        m_otp = otp;
        m_timeRemaining = timeRemaining;
    }

    public String getOtp() {
        return m_otp;
    }

    public int getTimeRemaining() {
        return m_timeRemaining;
    }
}
