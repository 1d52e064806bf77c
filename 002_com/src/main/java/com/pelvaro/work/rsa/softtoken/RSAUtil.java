/*
 * Static helpers that turn a user's PIN into the text to submit for a SecurID login.
 * createPasscodeGenerator yields a generator only when a token is installed.
 * handlePinToPasscodeConversion uses that generator to build either the PIN plus the code or the
 * code alone, depending on the token's type.
 */
package com.pelvaro.work.rsa.softtoken;

import android.content.Context;

import com.pelvaro.work.gui.AlertHandler;
import com.pelvaro.work.log.Logger;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.InvalidPinException;
import com.rsa.securidlib.exceptions.InvalidPinLengthException;
import com.rsa.securidlib.exceptions.SecurIDLibException;

public class RSAUtil
{

    /**
     * With a null generator the PIN is returned unchanged. For example, PIN "1234" and code
     * "567890" give "1234567890" in prefix mode and "567890" otherwise.
     */
    public static char[] handlePinToPasscodeConversion(RSAPasscodeGenerator passcodeGenerator, char [] pinCode, String strMessage,
                                                         String strErrorMessage, Context context)
    {
        if(passcodeGenerator != null)
        {
            try
            {
                char[] passcode = null;
                // getPasscode wipes the PIN array, so keep a copy for the prefix
                String pinString = new String(pinCode);

                passcode = passcodeGenerator.getPasscode(pinCode);

                if (passcodeGenerator.requiresPrefixPINtoPasscode() == true)
                {
                    //PIN is prefixed to the passcode
                    String strRSAPasscode = pinString+ new String(passcode);
                    pinCode = strRSAPasscode.toCharArray();
                }
                else
                {
                    pinCode = passcode;
                }
            }
            catch(InvalidPinException e)
            {
                // PIN errors return an empty array and show no dialog.
                pinCode = "".toCharArray();
            }
            catch(InvalidPinLengthException e)
            {
                pinCode = "".toCharArray();
            }
            catch(InvalidParameterException e)
            {
                // These errors show a dialog and return the caller's own array, which getPasscode
                // has already filled with '\0' before the library call.
                AlertHandler.showDialogWithOkButtonAndAlertIcon(context, strMessage, strErrorMessage);
            }
            catch(ExpiredTokenException e)
            {
                AlertHandler.showDialogWithOkButtonAndAlertIcon(context, strMessage, strErrorMessage);
            }
            catch(SecurIDLibException e)
            {
                AlertHandler.showDialogWithOkButtonAndAlertIcon(context, strMessage, strErrorMessage);
            }
        }

        return pinCode;
    }

    public static RSAPasscodeGenerator createPasscodeGenerator(Context context)
    {
        RSAPasscodeGenerator passcodeGenerator = null;

        try
        {
            // Both an empty token list and a library failure lead to null, so a null result covers
            // both cases.
            RSAPasscodeGenerator tmpPasscodeGenerator = new RSAPasscodeGenerator(context);
            if (tmpPasscodeGenerator.isTokenInstalled())
            {
                passcodeGenerator = tmpPasscodeGenerator;
            }
        }
        catch (InvalidParameterException e)
        {
            // The exception is only logged, not rethrown.
            Logger.e("RSAPasscodeGenerator", "InvalidParameterException while creating RSATokenManager");
        }
        catch (SecurIDLibException e)
        {
            Logger.e("RSAPasscodeGenerator", "Unknown error while creating RSATokenManager");
        }

        return passcodeGenerator;
    }

}
