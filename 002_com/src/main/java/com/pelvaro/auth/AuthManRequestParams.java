/*
 * Per-call settings for AuthMan requests: the target store, an optional forced route or gateway,
 * caller context, cancellation, logon and UI permissions, and priority. Callers set fields through
 * plain setters and can take a copy with copy() before changing them.
 */
package com.pelvaro.auth;

public class AuthManRequestParams implements  Cloneable {

    private String m_storeId;
    private GatewayInfo m_gatewayForOnGatewayRequest;
    private Object m_callerContext;
    private Route m_forcedRoute;
    /**
     * Logon and UI default to allowed, the gateway-to-store setting to off, and the priority to
     * Normal; any field that is never set keeps these values.
     */
    private boolean m_allowLogon = true;
    private boolean m_allowUI = true;
    private boolean m_allwaysAllowGatewayToStoreSSOn = false;
    private OperationCanceller m_cancelContext;
    private String m_athenaAuthDomain;
    private PriorityLevel m_PriorityLevel = PriorityLevel.Normal;


    /**
     * This is a shallow copy. The new object has its own flags and priority, but it shares the
     * route, gateway info, caller context and canceller objects with the original.
     */
    public AuthManRequestParams copy() {
        return (AuthManRequestParams) clone();
    }


    public String getStoreId() {
        return m_storeId;
    }

    public void setStoreId(String m_storeId) {
        this.m_storeId = m_storeId;
    }

    public Object getCallerContext() {
        return m_callerContext;
    }

    public void setCallerContext(Object m_callerContext) {
        this.m_callerContext = m_callerContext;
    }

    public void setForcedRoute(Route route) {
        m_forcedRoute = route;
    }

    public Route getForcedRoute() {
        return m_forcedRoute;
    }

    public void setGatewayForOnGatewayResourceRequest(GatewayInfo ginfo) {
        m_gatewayForOnGatewayRequest = ginfo;
    }

    public GatewayInfo getGatewayForOnGatewayResourceRequest() {
        return m_gatewayForOnGatewayRequest;
    }

    public boolean allowLogon() {
        return m_allowLogon;
    }

    public void setAllowLogon(boolean b) {
        m_allowLogon = b;
    }

    public void setAllowUI(boolean b) {
        m_allowUI = b;
    }

    public boolean allowUI() {
        return m_allowUI ;
    }

    public void setAlwaysAllowGatewayToStoreSSOn(boolean b) {
        m_allwaysAllowGatewayToStoreSSOn = b;
    }

    public boolean getAlwaysAllowGatewayToStoreSSOn() {
        return m_allwaysAllowGatewayToStoreSSOn;
    }

    public void setOperationCanceller(OperationCanceller canceller) {
        m_cancelContext = canceller;
    }

    public void setPriorityLevel(PriorityLevel priorityLevel) {m_PriorityLevel = priorityLevel;}

    public PriorityLevel getPriorityLevel() {return m_PriorityLevel;}

    public OperationCanceller getOperationCanceller() {
        return m_cancelContext;
    }

    public String getAthenaAuthDomain() {
        return m_athenaAuthDomain;
    }

    public void setAthenaAuthDomain(String athenaAuthDomain) {
        m_athenaAuthDomain = athenaAuthDomain;
    }


    /**
     * Object.clone copies each field. CloneNotSupportedException cannot arise because the class
     * implements Cloneable, but Object.clone declares it and this override does not, so it is
     * rethrown unchecked.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException("AuthManRequestParams clone failed");
        }
    }

}
