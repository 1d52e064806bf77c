/*
 * HTTP context that tells an optional listener whenever the user-token attribute is set, then
 * stores the value as usual. Every other attribute goes straight to BasicHttpContext.
 */
package com.pelvaro.auth.impl;

import org.apache.http.protocol.BasicHttpContext;

public class FancyHttpContext extends BasicHttpContext
{
    /**
     * The key Apache HttpClient uses to store the connection's user token in the context.
     */
    public static final String userTokenAttributeName = "http.user-token";

    private UserTokenListener m_userTokenListener;

    public FancyHttpContext(UserTokenListener userTokenListener)
    {
        this.m_userTokenListener = userTokenListener;
    }

    @Override
    public void setAttribute(String id, Object obj)
    {
        // Fires only for the user-token key and only when a listener was given. It runs before the
        // value is stored, so the context still holds the old value while the callback runs.
        if(userTokenAttributeName.equals(id) && m_userTokenListener != null)
        {
            m_userTokenListener.onUserTokenSet(obj);
        }

        super.setAttribute(id, obj);
    }

    public interface UserTokenListener
    {
        void onUserTokenSet(Object userToken);
    }
}
