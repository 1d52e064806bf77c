/*
 * Carries a rejected certificate chain with the numeric verification code behind the rejection,
 * and turns that code into readable warnings. -1 marks an unrecoverable failure,
 * RESULT_CONFIRM_CANCELLED marks a user refusal or a prompt timeout, and any other value is a
 * bitmask read by getWarningsFromCode.
 */
package com.cisco.anyconnect.common;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class CertVerifyException extends CertificateException
{
    /**
     * 0x400 sets none of the bits that getWarningsFromCode tests, so a cancelled exception yields
     * no warnings.
     */
    public static final int RESULT_CONFIRM_CANCELLED = 0x0400;

    private static final long serialVersionUID = 1L;

    private X509Certificate[]   mCertChain;
    private int                 mVerifyCode;

    public CertVerifyException(String message, X509Certificate[] chain, int verifyCode)   {
        super(message);
        mCertChain = chain;
        mVerifyCode = verifyCode;
    }

    public boolean isCancelled() {
        return RESULT_CONFIRM_CANCELLED == mVerifyCode;
    }

    public boolean isUnrecoverable() {
        return -1 == mVerifyCode;
    }

    public X509Certificate[] getCertChain() {
        return mCertChain;
    }

    public List<String> getWarnings() {
        return getWarningsFromCode(mVerifyCode);
    }

    /**
     * Bits 1 and 0x10 share one message, so 0x11 yields a single entry. 6 yields the expiry
     * message and then the name mismatch, in the order of the tests below. -1 has every bit set,
     * so it yields all five messages.
     */
    public static ArrayList<String> getWarningsFromCode(int verifyCode) {
        ArrayList<String> warnings = new ArrayList<String>();
        if ((verifyCode & 1) != 0 || (verifyCode & 0x10) != 0)
            warnings.add("Certificate is from an untrusted source");

        if ((verifyCode & 4) != 0)
            warnings.add("Certificate has expired.");

        if ((verifyCode & 0x20) != 0)
            warnings.add("Certificate is not identified for this purpose.");

        if ((verifyCode & 2) != 0)
            warnings.add("Certificate does not match the server name.");

        if ((verifyCode & 8) != 0)
            warnings.add("Certificate is not yet valid.");

        return warnings;
    }
}
