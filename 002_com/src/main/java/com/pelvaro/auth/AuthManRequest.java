package com.pelvaro.auth;

import com.pelvaro.auth.exceptions.AuthManException;

import org.apache.http.HttpResponse;

/**
 * An HTTP request that AuthMan authorises: executing it meets any logon challenge and retries.
 */
public interface AuthManRequest
{
  HttpResponse execute() throws AuthManException;
}
