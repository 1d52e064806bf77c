package com.pelvaro.work.authmanager.accessgateway.callbacks;

import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.InvalidPinException;
import com.rsa.securidlib.exceptions.InvalidPinLengthException;
import com.rsa.securidlib.exceptions.SecurIDLibException;

/**
 * Turns the PIN that the user types at a gateway's RSA prompt into the passcode to send.
 */
public interface IRSAPasscodeGenerator {
    /** The passcode for the PIN; the caller's PIN array is blanked. */
    char[] getPasscode(char[] pin) throws InvalidPinException, InvalidPinLengthException, InvalidParameterException,
            ExpiredTokenException, SecurIDLibException;

    /** True when the gateway wants the PIN typed in front of the token code. */
    boolean requiresPrefixPINtoPasscode();
}
