/*
 * Registers response interceptors on the given HTTP processor, picking them from whether the
 * request URL was rewritten, the connection's mode and whether this is a second pass; when no case
 * matches, it only logs.
 */
package com.pelvaro.MAM.Android.AuthSSO.MITM;

import android.content.Context;

import com.pelvaro.MAM.Android.AuthSSO.pkop.MITMLogger;
import com.pelvaro.MAM.Android.AuthSSO.rewritemode.ConnectionParameters;

import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;

public class BaseHandler {

	private static final String TAG = "MDX-MITM-BaseHandler";
	private static MITMLogger logger = MITMLogger.getLogger();

	void setResponseInterceptor(HttpContext context, Connection host, Boolean secondPass, BasicHttpProcessor oCustomHTTPProcessor,
                                                                                            Context ctx) {

		// response interceptors
		String gatewayCookie = "";

		// The gateway cookie stays empty when no ConnectionParameters instance exists; it is
		// passed to the cookie-expiry interceptor.
		ConnectionParameters cp = ConnectionParameters.getInstance();
		if (cp != null){
			gatewayCookie = cp.getCookie();
		}

		// A missing attribute reads as null, which the equals check below treats as false.
		Boolean UrlRewritten = (Boolean) context.getAttribute("UrlRewritten");
		boolean bResponseInterceptorsAdded = true;

		if (Boolean.TRUE.equals(UrlRewritten)) {
			// isMode compares case-insensitively, and secondPass is unboxed, so it must not be
			// null. Example: a rewritten request in mode "AG" on a second pass gets four
			// interceptors, the fourth being the client-cert one.
			if (host.isMode("AG") && !secondPass) {
				oCustomHTTPProcessor.addResponseInterceptor(new CtxOKInterceptor());
				oCustomHTTPProcessor.addResponseInterceptor(new CtxCookieExpiredInterceptor(gatewayCookie));
				oCustomHTTPProcessor.addResponseInterceptor(new CtxKerberosInterceptor(ctx));
			} else if (host.isMode("AG") && secondPass) {
                oCustomHTTPProcessor.addResponseInterceptor(new CtxOKInterceptor());
				oCustomHTTPProcessor.addResponseInterceptor(new CtxCookieExpiredInterceptor(gatewayCookie));
				oCustomHTTPProcessor.addResponseInterceptor(new CtxKerberosInterceptor(ctx));
				oCustomHTTPProcessor.addResponseInterceptor(new CtxClientCertInterceptor());
			} else {
				bResponseInterceptorsAdded = false;
			}
		} else {
			// Unrewritten requests get interceptors only in direct mode on the second pass.
			if (host.isMode("direct") && secondPass) {
				oCustomHTTPProcessor.addResponseInterceptor(new CtxOKInterceptor());
				oCustomHTTPProcessor.addResponseInterceptor(new CtxKerberosInterceptor(ctx));
			} else {
				bResponseInterceptorsAdded = false;
			}
		}

		if(bResponseInterceptorsAdded)
		{
			logger.d(TAG, "Response interceptor added");
		}
		else
		{
			logger.d(TAG, "No Response interceptor");
		}
	}

}
