package com.pelvaro.auth;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * Builds the HTTP request for AuthMan.createRequest when the caller's request is made on demand.
 */
public interface HttpRequestBaseProvider
{
  HttpRequestBase getRequestBase() throws Exception;
}
