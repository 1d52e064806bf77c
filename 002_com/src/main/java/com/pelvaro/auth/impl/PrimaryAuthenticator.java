package com.pelvaro.auth.impl;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.impl.messages.TokenRequest;
import com.pelvaro.auth.impl.messages.TokenResponse;

/**
 * One primary logon protocol of the store's authentication service: runs the logon at the chosen location
 * and answers with the primary token. agSession is the gateway session the store is reached through, or null.
 */
public interface PrimaryAuthenticator {

	TokenResponse authenticate(AMUrl startUrl, TokenRequest tokenRequest, AgSession agSession) throws AuthManException;
}
