/*
 * Serializable holder pairing an AsyncTaskStatus for authentication with the number of sign-in
 * attempts made; both fields are public, mutable and set by the constructor.
 */
package com.pelvaro.work.activities.results;

import com.pelvaro.work.enums.AsyncTaskStatus;

import java.io.Serializable;

public class SignInActivityResult implements Serializable
{
    private static final long serialVersionUID = -2144776350439157788L;
    public AsyncTaskStatus m_authStatus;
    public int m_NumOfAttemptsDone = 0;
    
    public SignInActivityResult(AsyncTaskStatus authStatus,int attemptsDone)
    {
        m_authStatus = authStatus;
        m_NumOfAttemptsDone = attemptsDone;
    }
    

}
