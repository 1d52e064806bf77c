/*
 * Declares the services AuthMan code draws on: client callbacks, cookie and token storage,
 * persisted state, the Android context, connectivity and VPN access, and per-URL HTTP plumbing
 * built from a server certificate validator and key manager. Subclasses supply every abstract
 * getter; the one concrete method builds a requirements fulfiller by asking the client
 * dependencies for one and wrapping it.
 */
package com.pelvaro.auth.impl;

import android.content.Context;

import com.pelvaro.auth.AMClientDependencies;
import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.AuthRequirementsFulfiller;
import com.pelvaro.auth.AuthRequirementsFulfillerParams;
import com.pelvaro.auth.CitrixAGBasicPreference;
import com.pelvaro.auth.OperationCancellerFactory;
import com.pelvaro.auth.ServerCertValidator;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.BadArgumentException;

import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.protocol.HttpContext;

/**
 * Dependencies that AuthMan uses to do work on behalf of the client.
 * They give access to state, event handling, and configuration.
 */
public abstract class AuthManDependencies {
  public abstract AMClientDependencies getClientDependencies();
  public abstract FancyCookieStore getCookieStore();
  public abstract TokenCaches getTokenCaches();

  public abstract long getRequestTokenLifespan();
  /**
   * Implementations may reject a value by throwing BadArgumentException.
   */
  public abstract void setRequestTokenLifespan(long timeMillis) throws BadArgumentException;
  public abstract CitrixAGBasicPreference getCitrixAGBasicPreference();
  public abstract StatePersistenceManager getPersistenceManager();
  public abstract List<Header> getRequirementCapabilityHeaders();
  public abstract Context getApplicationContext();
  public abstract RequestValidator getRequestValidator();
  public abstract ConnectivitySupport getConnectivitySupport();
  public abstract OperationCancellerFactory getOperationCancellerFactory();
  /**
   * Takes a connection name, so an implementation can hand back a different VpnSupport for each
   * named connection.
   */
  public abstract VpnSupport getVpnSupport(String connectionName);

  public abstract HttpContext getHttpContext(AMUrl url, ServerCertValidator serverCertValidator, KeyManager keyManager);
  /**
   * Unlike the context and trust manager getters, this also receives whether a client certificate
   * was specified and may fail with AuthManException.
   */
  public abstract HttpClientWrapper getHttpClient(AMUrl url, ServerCertValidator serverCertValidator, KeyManager keyManager, boolean clientCertSpecified) throws AuthManException;
  public abstract X509TrustManager getTrustManager(AMUrl url, ServerCertValidator serverCertValidator);

  public AuthRequirementsFulfiller getAuthRequirementsFulfiller(AuthRequirementsFulfillerParams params) throws AuthManException {
    // The client's fulfiller is wrapped by the validating layer, then by the tracing layer, so
    // calls reach tracing first, then validation, then the client.
    return(new TracingAuthRequirementsFulfiller(
        new ValidatingAuthRequirementsFulfiller(getClientDependencies().getAuthRequirementsFulfiller(params))));
  }

}
