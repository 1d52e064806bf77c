package com.pelvaro.work.rsa.softtoken;

/**
 * What RSATimer tells its screen each tick.
 */
public interface RSATimerCallback
{
    /**
     * A new or current token code and the seconds it stays valid; return true to keep the timer
     * running, false to stop it.
     */
    boolean onPasscodeChange(String code, int timeRemaining);

    /** The code could not be made; errorCode tells why (see RSATimer). */
    void onPasscodeError(int errorCode);
}
