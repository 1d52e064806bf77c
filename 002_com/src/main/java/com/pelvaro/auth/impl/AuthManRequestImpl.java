/*
 * Runs one authenticated HTTP request by driving a LoopingAuthManRequest until it stops asking for
 * a retry. Each pass calls prepare, then takes the authorized request, client and context that
 * object built, executes them, and hands the outcome back to shouldRetryAfterResponse. The outcome
 * is either a response or an IOException. The looping object holds all per-attempt state, while
 * this class only orders the calls, traces them and times the whole run.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.AuthManRequest;
import com.pelvaro.auth.LoopingAuthManRequest;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.impl.trace.HttpTraceUtils;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.protocol.HttpContext;

public class AuthManRequestImpl implements AuthManRequest {

	private LoopingAuthManRequest m_loopingRequest;

	public AuthManRequestImpl(HttpRequestBase httpRequest,
								InternalRequestParams requestParams) throws AuthManException {

		Utils.amLog("AuthManRequestImpl created for store (%s) and URL '%s'",
						requestParams.getStoreId(), httpRequest.getURI());
		
		m_loopingRequest = new LoopingAuthManRequestImpl(httpRequest, requestParams);
	}

	@Override
	public HttpResponse execute() throws AuthManException {

		TraceTimer timer = new TraceTimer("AuthManRequestImpl.execute");
		Utils.amLog("AuthManRequestImpl.execute starts");

		HttpResponse response = null;
		
		try {

			do {

				// prepare must run on every pass, retries included, before the three getters below
				// are read.
				m_loopingRequest.prepare();
				
				boolean retry;
				HttpRequestBase authorizedRequest = m_loopingRequest.getAuthorizedRequest();
				HttpClient httpClient = m_loopingRequest.getHttpClient();
				HttpContext httpContext = m_loopingRequest.getHttpContext();
				
				IOException ioException = null;
				try {
					HttpTraceUtils.traceInterestingRequest(authorizedRequest);
					response = httpClient.execute(authorizedRequest, httpContext);
					HttpTraceUtils.traceInterestingResponse(authorizedRequest, response);
				} catch (IOException ex) {
					response = null;
					ioException = ex;
				}
				// An IOException is not rethrown here and shouldRetryAfterResponse decides what
				// follows; if it declines to retry after one, execute returns a null response.
				retry = m_loopingRequest.shouldRetryAfterResponse(response, ioException);
				
				if (retry) {
					continue; //  Retry the request
				}
				break;

			} while (true);
			return response;

		} catch (AuthManException authManEx) {
			throw authManEx;
		} catch (Throwable t) {
			Utils.amLog("AuthManRequestImpl.execute caught unexpected Throwable: %s", Utils.toVerboseString(t));
			throw t;
		} finally {
			Utils.amLog("AuthManRequestImpl.execute finishes");
			timer.endTimer();
		}
	}

	/**
	 * Replaces the looping request built by the constructor, and every later execute call drives
	 * the new one.
	 */
	public void setLoopingRequest(LoopingAuthManRequest loopingRequest) {
		m_loopingRequest =loopingRequest;
	}
}
