/*
 * Declares a single factory method that builds an Apache HttpRequest from an incoming request
 * header, its scheme, domain and IP, connection parameters, and both HTTP and Android contexts.
 */
package com.pelvaro.MAM.Android.AuthSSO.MITM;

import android.content.Context;

import com.pelvaro.MAM.Android.AuthSSO.rewritemode.ConnectionParameters;

import org.apache.http.HttpRequest;
import org.apache.http.protocol.HttpContext;

public interface RequestFactory {
	HttpRequest getRequest(HttpRequest header, String schemeProtocol, String domain,
						   String ip, ConnectionParameters connParams,
						   HttpContext context, Context androidContext);
}
