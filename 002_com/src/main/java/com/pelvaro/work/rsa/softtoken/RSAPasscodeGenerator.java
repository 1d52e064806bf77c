/*
 * Wraps the SecurID library for the first installed soft token and turns a PIN into a one-time
 * code. The constructor opens the library and copies its token list once, so an existing instance
 * does not see tokens imported later. getPasscode copies and wipes the caller's PIN array, then
 * goes through getOtp. requiresPrefixPINtoPasscode tells callers whether the PIN must be put in
 * front of the result.
 */
package com.pelvaro.work.rsa.softtoken;

import android.content.Context;

import com.pelvaro.work.authmanager.accessgateway.callbacks.IRSAPasscodeGenerator;
import com.rsa.securidlib.Otp;
import com.rsa.securidlib.android.AndroidSecurIDLib;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.InvalidPinException;
import com.rsa.securidlib.exceptions.InvalidPinLengthException;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.tokenstorage.TokenMetadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class RSAPasscodeGenerator implements IRSAPasscodeGenerator
{

    private AndroidSecurIDLib m_lib = null;
    private ArrayList<TokenMetadata> m_tokenList = null;

    /**
     * Library failures propagate to the caller; RSAUtil.createPasscodeGenerator catches them and
     * returns null.
     */
    public RSAPasscodeGenerator(Context context) throws InvalidParameterException, SecurIDLibException
    {
        m_lib = new AndroidSecurIDLib(context);
        m_tokenList = Collections.list(m_lib.getTokenList());
    }

    /**
     * With an empty token list get(0) throws IndexOutOfBoundsException;
     * RSAUtil.createPasscodeGenerator only returns instances for which isTokenInstalled is true.
     */
    public Otp getOtp(String pin) throws InvalidPinException, InvalidPinLengthException, InvalidParameterException, ExpiredTokenException, SecurIDLibException
    {
        Otp otp = null;
        if (m_tokenList != null && m_lib != null)
        {
            // getting the serial number of the first token in list
            TokenMetadata tm = m_tokenList.get(0);
            // The PIN reaches the library as the bytes of the platform default charset.
            otp = m_lib.getOtp(tm.getSerialNumber(), pin.getBytes());
        }
        return otp;
    }

    public Otp getNextOtp(String pin) throws InvalidPinException, InvalidPinLengthException, InvalidParameterException, ExpiredTokenException, SecurIDLibException
    {
        Otp nextOtp = null;
        if (m_tokenList != null && m_lib != null)
        {
            // getting the serial number of the first token in list
            TokenMetadata tm = m_tokenList.get(0);
            // Same path as getOtp, but asks the library for the code after the current one.
            nextOtp = m_lib.getNextOtp(tm.getSerialNumber(), pin.getBytes());
        }
        return nextOtp;
    }

    public char[] getPasscode(char[] pin) throws InvalidPinException, InvalidPinLengthException, InvalidParameterException, ExpiredTokenException, SecurIDLibException
    {
        char[] passcode = null;
        String pinString = new String(pin);
        // The caller's array is zeroed before the library call, so it is blank afterwards even
        // when getOtp throws.
        Arrays.fill(pin, '\0');
        Otp otp = getOtp(pinString);
        // A null Otp becomes an empty array, never null.
        passcode = (otp != null ? otp.getOtp() : "").toCharArray();
        return passcode;
    }

    public boolean requiresPrefixPINtoPasscode()
    {
        boolean isNextOtpMode = false;
        if (m_tokenList != null && m_lib != null)
        {
            // checking the type of the first token in list
            TokenMetadata tm = m_tokenList.get(0);
            // Only token type 31 counts as the PIN-prefix mode; any other type gives false.
            isNextOtpMode = (31 == tm.getType());
        }
        return isNextOtpMode;
    }

    public boolean isTokenInstalled()
    {
        return (m_tokenList != null && m_lib != null && m_tokenList.size() > 0);
    }
}
