package com.pelvaro.auth.impl;

import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.impl.messages.AuthChallenge;
import com.pelvaro.auth.impl.messages.TokenRequest;
import com.pelvaro.auth.impl.messages.TokenResponse;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicHeader;

/**
 * Asks the token service named in a challenge for a token for the challenged service. The answer is a token
 * (when an authorization token was sent), the logon choices, or another challenge.
 */
public class RequestTokenOperation extends TokenOperation
{
    private final AuthChallenge m_challenge;
    private final long m_requestedLifetime;

    RequestTokenOperation(AuthChallenge challenge, long requestedLifetime) throws AuthManException
    {
        Utils.amLog("RequestTokenOperation challenge=(%s) lifetime=%d", challenge, requestedLifetime);
        m_challenge = challenge;
        m_requestedLifetime = requestedLifetime;

        setDirectUrl(challenge.getTokenServiceLocation());
        setProtScope(new ProtScope(challenge));
    }

    @Override
    protected void setUpRequest(HttpPost request) throws AuthManException
    {
        TokenRequest tokenRequest = new TokenRequest(m_challenge, Long.toString(m_requestedLifetime));

        request.setHeader(new BasicHeader("Content-Type", TokenRequest.ContentType));
        request.setHeader(new BasicHeader("Accept",
            "application/vnd.citrix.requesttokenresponse+xml, application/vnd.citrix.requesttokenchoices+xml"));
        request.setHeader(AuthHttpUtils.getAcceptLanguageHeader());

        request.setEntity(AuthHttpUtils.createEntityFromXML(tokenRequest));
    }

    @Override
    protected String getOperationType()
    {
        return "request token";
    }

    /**
     * The new token is a secondary token of the family of the token that authorised the request.
     */
    @Override
    protected TokenData generateToken(TokenResponse response, ProtScope protScope) throws AuthManException
    {
        TokenData token = new TokenData(response, protScope);
        token.setPrimary(false);
        TokenData authorization = getAuthorizationToken();
        if (authorization != null)
        {
            token.setTokenFamily(authorization.getTokenFamily());
            token.setCredsFamily(authorization.getCredsFamily());
            token.setStoreId(authorization.getStoreId());
        }
        return token;
    }
}
