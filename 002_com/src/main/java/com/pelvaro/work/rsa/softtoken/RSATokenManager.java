package com.pelvaro.work.rsa.softtoken;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.rsa.securidlib.android.AndroidSecurIDLib;
import com.rsa.securidlib.exceptions.DatabaseException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.exceptions.TokenNotFoundException;
import com.rsa.securidlib.tokenstorage.TokenMetadata;
import com.tellelin.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Reads details of the first installed SecurID token and can delete it; other tokens are ignored.
 */
public class RSATokenManager
{

    private static final int TOKEN_INDEX = 0;

    /**
     * This field is static but reset by every constructor, so every instance returns the text
     * loaded by the most recent construction.
     */
    private static String m_strTokenNotFound;

    private AndroidSecurIDLib m_lib = null;

    private ArrayList<TokenMetadata> m_tokenList = null;

    Context m_context = null;

    Resources m_resources = null;

    /**
     * Constructor for Token Manager
     *
     * @param context
     * The context.
     * @throws InvalidParameterException
     * The parameter to initialize the Android Library is invalid.
     * @throws SecurIDLibException
     * An unknown error occurred.
     */
    public RSATokenManager(Context context) throws InvalidParameterException, SecurIDLibException
    {
        m_context = context;
        m_resources = m_context.getResources();
        m_strTokenNotFound = m_resources.getString(R.string.strRSANoTokenFound);
        m_lib = new AndroidSecurIDLib(context);
        // The list is read once; later imports and deleteToken calls are not reflected, so
        // isTokenInstalled stays true on this instance after a delete.
        m_tokenList = Collections.list(m_lib.getTokenList());
    }

    /**
     * Provides whether or not a token is installed.
     *
     * @return If a token is installed.
     */
    public boolean isTokenInstalled()
    {
        return (m_tokenList != null && m_lib != null && m_tokenList.size() > 0);
    }

    /**
     * Returns the serial number of the first token if a token is installed.
     * Otherwise, the "no token found" string resource is returned.
     *
     * @return The token serial number.
     */
    public String getSerialNumber()
    {
        // When no token is installed this returns the not-found text rather than null, so a null
        // check cannot tell the two cases apart.
        String strTokenSerial = m_strTokenNotFound;

        if (isTokenInstalled())
        {
            // Just get the first token.
            TokenMetadata tm = m_tokenList.get(TOKEN_INDEX);
            strTokenSerial = tm.getSerialNumber();
        }

        return strTokenSerial;
    }

    /**
     * This method returns the expiration date of the imported token.
     *
     * @return The expiration date as a string.
     */
    public String getExpiryDateString()
    {
        String strExpiryDate = m_strTokenNotFound;

        if (isTokenInstalled())
        {
            // Just get the first token.
            TokenMetadata tm = m_tokenList.get(TOKEN_INDEX);
			// formatDateTime takes milliseconds since the epoch; FORMAT_SHOW_DATE shows only the
			// date, in the device locale.
			strExpiryDate = DateUtils.formatDateTime(m_context, tm.getExpirationDate(),
                    DateUtils.FORMAT_SHOW_DATE);
        }

        return strExpiryDate;
    }

    /**
     * Deletes an imported token. If a token has been imported, it will be deleted. Otherwise, no action is taken.
     *
     * @throws DatabaseException
     * A fatal database error occurred.
     * @throws TokenNotFoundException
     * The token does not exist in the database.
     * @throws InvalidParameterException
     * One of the parameters is not valid.
     * @throws SecurIDLibException
     * An unknown error occurred.
     */
    public void deleteToken() throws DatabaseException, TokenNotFoundException, InvalidParameterException, SecurIDLibException
    {
        if (isTokenInstalled())
        {
            // Only Delete first token.
            TokenMetadata tm = m_tokenList.get(TOKEN_INDEX);
            String strTokenSerial = tm.getSerialNumber();
            // Only the library's store changes here; m_tokenList still holds the deleted entry.
            m_lib.deleteToken(strTokenSerial);
        }
    }
}
