/*
 * Immutable bundle of the inputs for one auth-requirements request: a store id, whether UI may be
 * shown, an opaque caller context and the canceller to poll. The constructor sets each field once
 * with no null checks, and the getters only read them back.
 */
package com.pelvaro.auth;

public class AuthRequirementsFulfillerParams
{
    public AuthRequirementsFulfillerParams(String storeId, boolean allowUI, Object callerContext, OperationCanceller cancelState)
    {
        m_storeId = storeId;
        m_allowUI = allowUI;
        m_callerContext = callerContext;
        m_cancelState = cancelState;
    }


    public String getStoreId()
    {
        return m_storeId;
    }

    public boolean getAllowUI()
    {
        return m_allowUI;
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
    private final boolean           m_allowUI;
    private final Object            m_callerContext;
    private final OperationCanceller m_cancelState;
}
