package com.pelvaro.work.profile.deliveryservices;

import com.pelvaro.work.authmanager.deliveryservices.security.messages.RequestTokenResponse;

/**
 * What the store server handed out to one account during its creation and logon. The primary
 * token is the store's own token; the MDM service client sends it as its secondary token. It is
 * never null: an empty response (no token) until the store issues one.
 */
public class StorefrontInformation {
    public RequestTokenResponse primaryToken = new RequestTokenResponse();
}
