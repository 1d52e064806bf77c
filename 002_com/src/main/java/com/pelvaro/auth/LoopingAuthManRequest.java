package com.pelvaro.auth;

import com.pelvaro.auth.exceptions.AuthManException;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.protocol.HttpContext;

/**
 * An authorised request that the caller sends itself: prepare, send getAuthorizedRequest with the given
 * client and context, then ask shouldRetryAfterResponse whether to prepare and send again.
 */
public interface LoopingAuthManRequest
{
  void prepare() throws AuthManException;

  HttpRequestBase getAuthorizedRequest();

  HttpClient getHttpClient() throws AuthManException;

  HttpContext getHttpContext() throws AuthManException;

  boolean shouldRetryAfterResponse(HttpResponse httpResponse, IOException httpException) throws AuthManException;
}
