package com.pelvaro.work.MAM;

/**
 * Handler for the tasks of the authentication thread
 */
public interface IAuthHandler {

    /**
     * Initialization event handler.
     *
     * @param thread Calling thread instance
     */
    void doInitialization(AuthenticateToStoreThread thread);

    /**
     * Terminate event handler
     *
     * @param thread Calling thread instance
     */
    void doTerminate(AuthenticateToStoreThread thread);

    /**
     * Discovery task handler
     *
     * @param thread Calling thread instance
     */
    void doDiscovery(AuthenticateToStoreThread thread);

    /**
     * Resource retrieval task handler
     *
     * @param thread Calling thread instance
     */
    void doResourcesRetrieval(AuthenticateToStoreThread thread);

    /**
     * Data SAML token retrieval task handler
     *
     * @param thread Calling thread instance
     */
    void doDataSAMLToken(AuthenticateToStoreThread thread);

    /**
     * STA retrieval task handler
     *
     * @param thread Calling thread instance
     */
    void doSTATicket(AuthenticateToStoreThread thread);

    /**
     * SwitchGateway task handler
     *
     * @param thread Calling thread instance
     */
    void doSwitchAG(AuthenticateToStoreThread thread);

    /**
     * Session task handler
     *
     * @param thread Calling thread instance
     */
    void doSessionCheck(AuthenticateToStoreThread thread);

    /**
     * Encryption keys task handler
     *
     * @param thread Calling thread instance
     */
    void doEncryptionKeys(AuthenticateToStoreThread thread);

    /**
     * Share file connector info retrieval task handler
     *
     * @param thread Calling thread instance
     */
    void doShareFileConnector(AuthenticateToStoreThread thread);

    /**
     * VPN initialization task handler
     *
     * @param thread Calling thread instance
     */
    void doVpnInit(AuthenticateToStoreThread thread);

    /**
     * VPN monitoring task handler
     *
     * @param thread Calling thread instance
     */
    void doVpnMonitoring(AuthenticateToStoreThread thread);

    /**
     * Device Check task handler
     *
     * @param thread Calling thread instance
     */
    void doDeviceCheck(AuthenticateToStoreThread thread);

    /**
     * App policy updates task handler
     *
     * @param thread Calling thread instance
     */
    void doAppPolicyUpdates(AuthenticateToStoreThread thread);


    /**
     * AG ticketing URL retrieval task handler
     *
     * @param thread Calling thread instance
     */
    void doGetAGTicketingUrl(AuthenticateToStoreThread thread);

    /**
     * Force logon to gateway task handler.
     *
     * @param thread Calling thread instance
     */
    void doForcedLogon(AuthenticateToStoreThread thread);

    /**
     * Collect user credentials and sign in
     *
     * @param thread Calling thread instance
     */
    void doCollectUserCredentialAndAuthenticate(AuthenticateToStoreThread thread);

    /**
     * Request the server to clear session state
     *
     * @param thread Calling thread instance
     */
    void doAGClearSessionState(AuthenticateToStoreThread thread);

    /**
     * Get Upgrade ticket
     *
     * @param thread Calling thread instance
     */
    void doUpgrade(AuthenticateToStoreThread thread);

    /**
     * Cancel authenticate to store thread
     *
     * @param thread Calling thread instance
     */
    void doCancel(AuthenticateToStoreThread thread);

    /**
     * Subscribe to app task handler
     *
     * @param thread Calling thread instance
     */
    void doSubscriptionTask(AuthenticateToStoreThread thread);

    /**
     * Get client certificates
     *
     * @param thread Calling thread instance
     */
    void doGetClientCertificates(AuthenticateToStoreThread thread);

    /**
     * Return the interface hash to clients so they can determine whether its the same interface or not
     *
     * @return Latest interface hash
     */
    int getInterfaceHash();
}
