package com.pelvaro.auth.impl;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.impl.messages.AuthChallenge;
import com.pelvaro.auth.impl.messages.AuthChoice;
import com.pelvaro.auth.impl.messages.TokenRequest;
import com.pelvaro.auth.impl.messages.TokenResponse;

/**
 * The primary logon to the store's authentication service: runs the chosen protocol at its location with a
 * token request for the challenged token service, and makes the primary token from the answer.
 */
public class SFLogon
{
    private final InternalRequestParams m_requestParams;

    public SFLogon(InternalRequestParams requestParams)
    {
        m_requestParams = requestParams;
    }

    public TokenData doLogon(AuthChoice choice, AuthChallenge authChallenge, AgSession agSession)
        throws AuthManException
    {
        Utils.amLog("SFLogon.doLogon protocol=%s location=%s", choice.m_protocol, choice.m_location);
        m_requestParams.throwIfRequestAborted();

        final AMUrl startUrl = new AMUrl(choice.m_location);
        final TokenRequest tokenRequest = new TokenRequest(authChallenge,
            Long.toString(m_requestParams.getDependencies().getRequestTokenLifespan()));

        final PrimaryAuthenticator authenticator =
            new AuthenticatorFactory(m_requestParams).createAuthenticator(choice.m_protocol);
        final TokenResponse response = authenticator.authenticate(startUrl, tokenRequest, agSession);
        if (response == null)
        {
            throw AuthManException.protocolError("The %s logon gave no token", choice.m_protocol);
        }

        final boolean gatewaySSO = agSession != null && choice.m_protocol.startsWith("CitrixAGBasic");
        final TokenData token = new TokenData(response, new ProtScope(authChallenge));
        token.setPrimary(true);
        token.setTokenFamily(TokenFamily.create());
        // A token got by single sign-on from a gateway session lives and dies with that session's credentials.
        token.setCredsFamily(gatewaySSO ? agSession.getCredsFamily() : CredsFamily.create());
        token.setCreatedUsingGatewaySSO(gatewaySSO);
        token.setTokenServiceUrl(authChallenge.getServiceUrl());
        token.setStoreId(m_requestParams.getStoreId());
        token.setProtocol(choice.m_protocol);
        return token;
    }
}
