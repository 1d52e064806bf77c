/*
 * Starts the agent's background operations, one method per step (network check, policies,
 * resources, subscription, device and session checks, keys, tickets, SAML, client certificates and
 * more). Each method takes the run's params and an IMDXAgentCallback for the outcome. The last
 * three methods take only the params and create, dismiss or cancel an event handler.
 */
package com.pelvaro.mdx.agent.interfaces;

public interface IMDXAsyncTask
{
    /*
         The get* functions return true if the operation was initiated successfully
         and false otherwise.
     */
    boolean getNetworkConnectivity( MDXAgentParams params, IMDXAgentCallback caller );

    /**
     * Its callback parameter is named callback where the others say caller; both are the
     * IMDXAgentCallback that receives the result.
     */
    boolean getPolicies(MDXAgentParams params, IMDXAgentCallback callback);

    boolean getResources( MDXAgentParams params, IMDXAgentCallback caller );

    boolean getSubscription( MDXAgentParams params, IMDXAgentCallback caller );

    boolean getShareFileConnector(MDXAgentParams params, IMDXAgentCallback caller);
    boolean getSignInGateway( MDXAgentParams params, IMDXAgentCallback caller );
    boolean getUpgrade( MDXAgentParams params, IMDXAgentCallback caller );
    boolean getDeviceCheck( MDXAgentParams params, IMDXAgentCallback caller );
    boolean getSessionCheck(MDXAgentParams params, IMDXAgentCallback caller);
    boolean getEncryptionKeys( MDXAgentParams params, IMDXAgentCallback caller );

    boolean getSTA( MDXAgentParams params, IMDXAgentCallback caller );

    boolean getNetworkDiscovery( MDXAgentParams params, IMDXAgentCallback caller );

    boolean getSAML( MDXAgentParams params, IMDXAgentCallback caller );
    boolean getAGTicketing( MDXAgentParams params, IMDXAgentCallback caller );

    boolean getClientCert( MDXAgentParams params, IMDXAgentCallback caller );

    void newAsyncTaskEventHandler( MDXAgentParams params );
    void dismissAsyncTaskEventHandler( MDXAgentParams params );
    void cancelAsyncTaskEventHandler( MDXAgentParams params );
}
