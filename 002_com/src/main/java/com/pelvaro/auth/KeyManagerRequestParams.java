/*
 * Immutable bundle of the arguments for one key manager request: a store id, a flag for whether
 * the target is an authenticating gateway, the request URL, an opaque caller context and a
 * canceller. All values are kept as passed, without checks.
 */
package com.pelvaro.auth;

import java.net.URL;

//#exclude_from_documentation
public class KeyManagerRequestParams
{
    public KeyManagerRequestParams(String storeId, boolean Authenticating, URL url, Object callerContext, OperationCanceller cancelState)
    {
        m_storeId = storeId;
        m_Authenticating = Authenticating;
        m_url = url;
        m_callerContext = callerContext;
        m_cancelState = cancelState;
    }

    public String getStoreId()
    {
        return m_storeId;
    }

    public boolean isAuthenticatingGateway()
    {
        return m_Authenticating;
    }

    /**
     * java.net.URL is immutable, so handing out this reference cannot change this object's state.
     */
    public URL getUrl()
    {
        return m_url;
    }

    public Object getCallerContext()
    {
        return m_callerContext;
    }

    public OperationCanceller getCancelState()
    {
        return m_cancelState;
    }

    private final String            m_storeId;
    private final boolean           m_Authenticating;
    private final URL               m_url;
    private final Object            m_callerContext;
    private final OperationCanceller m_cancelState;
}
