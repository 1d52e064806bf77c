/*
 * Carries the options for starting a sign-in screen in public, mutable fields. Every constructor
 * sets the profile row id, whether a result is returned, and the sign-in mode; each overload then
 * sets a different subset of the request code, login result, attempt limit and m_agFQDN, leaving
 * the rest at their defaults.
 */
package com.pelvaro.work.activities.params;

import com.pelvaro.work.activities.SignInActivity;
import com.pelvaro.work.authmanager.storefront.LoginRet;

public class SignInActivityParams
{

    /**
     * No constructor changes this, so it stays true unless a caller clears the field.
     */
    public boolean m_showErrorOnLastAttempt = true;
    public SignInActivity.SignInMode m_signInMode;
    public boolean m_returnResult;
    public LoginRet m_loginRet;
    public String m_appPackage;
    public int m_profileRowId;
    /**
     * Stays -1 unless the overload taking a request code sets it.
     */
    public int m_requestCode = -1;
    /**
     * Boxed, so it stays null unless an overload taking maxNumAttemptsAllowed sets it.
     */
    public Integer m_maxNumAttemptsAllowed;
    public String m_agFQDN;


    public SignInActivityParams(int profileRowId, boolean returnResult, SignInActivity.SignInMode signInMode)
    {
        m_profileRowId = profileRowId;
        m_returnResult = returnResult;
        m_signInMode = signInMode;
    }

    public SignInActivityParams(int profileRowId, boolean returnResult, SignInActivity.SignInMode signInMode, int requestCode)
    {
        m_profileRowId = profileRowId;
        m_returnResult = returnResult;
        m_signInMode = signInMode;
        m_requestCode = requestCode;
    }

    public SignInActivityParams(int profileRowId, boolean returnResult, SignInActivity.SignInMode signInMode, LoginRet loginRet)
    {
        m_profileRowId = profileRowId;
        m_returnResult = returnResult;
        m_signInMode = signInMode;
        m_loginRet = loginRet;
    }
    /**
     * The only overload that sets the login result, attempt limit and m_agFQDN together.
     */
    public SignInActivityParams(int profileRowId, boolean returnResult, SignInActivity.SignInMode signInMode, LoginRet loginRet, Integer maxNumAttemptsAllowed, String agFQDN )
    {
        m_profileRowId = profileRowId;
        m_returnResult = returnResult;
        m_signInMode = signInMode;
        m_loginRet = loginRet;
        m_maxNumAttemptsAllowed = maxNumAttemptsAllowed;
        m_agFQDN = agFQDN;
    }

    public SignInActivityParams(int profileRowId, boolean returnResult, SignInActivity.SignInMode signInMode, Integer maxNumAttemptsAllowed, String agFQDN)
    {
        m_profileRowId = profileRowId;
        m_returnResult = returnResult;
        m_signInMode = signInMode;
        m_maxNumAttemptsAllowed = maxNumAttemptsAllowed;
        m_agFQDN = agFQDN;
    }

}
