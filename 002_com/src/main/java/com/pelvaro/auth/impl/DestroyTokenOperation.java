/*
 * Destroys a token by posting a destroy request to that token's own token service URL. The
 * constructor makes the token being destroyed also the authorization for the call. The overridden
 * TokenOperation hooks then supply the XML body, the matching content and accept types, and a
 * label for the operation.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.impl.messages.DestroyRequest;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicHeader;

/**
 * Operation responsible for destroying tokens by posting a destroy request
 * to the token service.
 */
public class DestroyTokenOperation extends TokenOperation
{
    private TokenData m_tokenToDestroy;

    DestroyTokenOperation(TokenData tokenToDestroy)
    {
        Utils.amLog("DestroyTokenOperation tokenToDestroy=(%s)", tokenToDestroy);
        
        m_tokenToDestroy = tokenToDestroy;

        // The request is authorized with the same token it asks the service to destroy.
        setAuthorizationToken(tokenToDestroy);
        // Takes the URL from the token itself, so each token is destroyed at the service that
        // issued it.
        setDirectUrl(m_tokenToDestroy.getTokenServiceUrl());
    }

    @Override
    protected void setUpRequest(HttpPost request) throws AuthManException
    {
        // The request body carries only the token's string value.
        DestroyRequest destroyRequest = new DestroyRequest(m_tokenToDestroy.getTokenValue().getTokenString());

        // The Content-Type and Accept values pair the destroy-token request type with its response
        // type.
        request.setHeader(new BasicHeader("Content-Type", "application/vnd.citrix.destroytoken+xml"));
        request.setHeader(new BasicHeader("Accept", "application/vnd.citrix.destroytokenresponse+xml"));

        request.setEntity(AuthHttpUtils.createEntityFromXML(destroyRequest));
    }

    @Override
    protected String getOperationType()
    {
        // Descriptive label for this operation.
        return "destroy token";
    }
}
