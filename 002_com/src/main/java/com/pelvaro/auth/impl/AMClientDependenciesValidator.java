/*
 * Wraps a client-supplied AMClientDependencies and forwards each call to it, adding argument and
 * result checks. Each forwarding method except isGatewayNFactorSupportEnabled times itself with a
 * TraceTimer that is ended in a finally block, so the timing also covers calls that fail. A null
 * store id or null parameters are refused before the wrapped object is called. A null return from
 * the required getters is turned into an error through AuthManException.systemError.
 * getKeyManager, getExtraHeadersForAuthRequests and getUserAgentHeaderValue pass null results
 * through, because null has a defined meaning for them.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.AMClientDependencies;
import com.pelvaro.auth.AuthRequirementsFulfiller;
import com.pelvaro.auth.AuthRequirementsFulfillerParams;
import com.pelvaro.auth.GatewayInfo;
import com.pelvaro.auth.KeyManagerRequestParams;
import com.pelvaro.auth.ResourceProvider;
import com.pelvaro.auth.SecureStorage;
import com.pelvaro.auth.ServerCertValidator;
import com.pelvaro.auth.StoreConfiguration;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.CancelledByUserException;
import com.pelvaro.auth.exceptions.SystemException;

import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;

/**
 * A wrapper class to apply sanity checks on an AMClientDependencies implementation provided by auth support clients.
 */
public class AMClientDependenciesValidator implements AMClientDependencies {

	/**
	 * Every call is forwarded here. The wrapper holds no other state.
	 */
	private AMClientDependencies m_wrapped;

	/**
	 * Creates a wrapper to apply sanity checks to client provided AMClientDependencies implementation
	 * 
	 * @param forWrapping
	 *            The AMClientDependencies implementation to wrap
	 */
	public AMClientDependenciesValidator(AMClientDependencies forWrapping) {
		m_wrapped = forWrapping;
	}

	@Override
	public AuthRequirementsFulfiller getAuthRequirementsFulfiller(AuthRequirementsFulfillerParams params) throws SystemException {
		// Created before the try so that the finally block can end the timer whether the call
		// returns or throws.
		TraceTimer timer = new TraceTimer("AMClientDependenciesValidator::getAuthRequirementsFulfiller");

		try {
			// Checked here so that the wrapped implementation never receives null parameters.
			if (params == null) {
				throw AuthManException
						.systemError("AMClientDependenciesValidator.getAuthRequirementsFulfiller was passed a null AuthRequirementsFulfillerParams params!");
			}
			AuthRequirementsFulfiller returnValue = m_wrapped.getAuthRequirementsFulfiller(params);

			if (returnValue == null) {
				throw AuthManException.systemError("AMClientDependenciesValidator.getAuthRequirementsFulfiller returned null!");
			}

			return returnValue;
		} finally {
			timer.endTimer();
		}
	}

	@Override
	public SecureStorage getSecureStorage() throws SystemException {
		TraceTimer timer = new TraceTimer("AMClientDependenciesValidator::getSecureStorage");

		try {
			SecureStorage returnValue = m_wrapped.getSecureStorage();

			if (returnValue == null) {
				throw AuthManException.systemError("AMClientDependenciesValidator.getSecureStorage returned null!");
			}

			return returnValue;
		} finally {
			timer.endTimer();
		}
	}

	@Override
	public GatewayInfo[] getVPNConnectedGateways() throws SystemException {
		TraceTimer timer = new TraceTimer("AMClientDependenciesValidator::getVPNConnectedGateways");

		try {
			GatewayInfo[] returnValue = m_wrapped.getVPNConnectedGateways();

			// A null array is refused, but an empty array passes unchanged.
			if (returnValue == null) {
				throw AuthManException.systemError("AMClientDependenciesValidator.getVPNConnectedGateways returned null!");
			}

			// An empty array is OK, but a null array is not
			return returnValue;
		} finally {
			timer.endTimer();
		}
	}

	@Override
	public StoreConfiguration getStore(String storeId) throws SystemException {
		TraceTimer timer = new TraceTimer("AMClientDependenciesValidator::getStore");

		try {
			// The same null check guards getServerCertValidator and refetchCertificate, so the
			// wrapped object only ever sees a non-null store id.
			if (storeId == null) {
				throw AuthManException.systemError("AMClientDependenciesValidator.getStore was passed a null store id!");
			}
			StoreConfiguration returnValue = m_wrapped.getStore(storeId);

			if (returnValue == null) {
				throw AuthManException.systemError("AMClientDependenciesValidator.getStore returned null!");
			}

			// Logs the store's toString output so that the chosen configuration can be traced per
			// store id.
			Utils.amLog("getStore(%s) returns store info: %s", storeId, returnValue.toString());

			return returnValue;
		} finally {
			timer.endTimer();
		}
	}

	@Override
	public ServerCertValidator getServerCertValidator(String storeId) throws SystemException {
		TraceTimer timer = new TraceTimer("AMClientDependenciesValidator::getServerCertValidator");

		try {
			if (storeId == null) {
				throw AuthManException.systemError("AMClientDependenciesValidator.getServerCertValidator was passed a null store id!");
			}

			ServerCertValidator returnValue = m_wrapped.getServerCertValidator(storeId);

			if (returnValue == null) {
				throw AuthManException.systemError("AMClientDependenciesValidator.getServerCertValidator returned null!");
			}

			// Logs the identity hash rather than the object itself. This lets the same validator
			// instance be recognised across log lines without calling its own toString or
			// hashCode.
			Utils.amLog("getServerCertValidator returned ServerCertValidator with hashCode %s",
					Integer.valueOf(System.identityHashCode(returnValue)));

			return returnValue;
		} finally {
			timer.endTimer();
		}
	}

	@Override
	public KeyManager getKeyManager(KeyManagerRequestParams requestParams) throws SystemException, CancelledByUserException {
		TraceTimer timer = new TraceTimer("AMClientDependenciesValidator::getKeyManager");

		try {
			// The store id and URL are checked, but a null result from the wrapped call is
			// allowed.
			if (requestParams.getStoreId() == null) {
				throw AuthManException.systemError("AMClientDependenciesValidator.getKeyManager was passed a null store id!");
			}

			if (requestParams.getUrl() == null) {
				throw AuthManException.systemError("AMClientDependenciesValidator.getKeyManager was passed a null url!");
			}

			KeyManager returnValue = m_wrapped.getKeyManager(requestParams);

			Utils.amLog("getKeyManager returned KeyManager with hashCode %s", Integer.valueOf(System.identityHashCode(returnValue)));

			// returnValue can validly be null (proceed w/o client cert auth)
			return returnValue;
		} finally {
			timer.endTimer();
		}
	}

	@Override
	public boolean refetchCertificate(String storeId) throws SystemException {
		TraceTimer timer = new TraceTimer("AMClientDependenciesValidator::refetchCertificate");

		try {
			if (storeId == null) {
				throw AuthManException.systemError("AMClientDependenciesValidator.refetchCertificate was passed a null store id!");
			}

			// The boolean result is passed through as is. Only the argument is checked.
			return m_wrapped.refetchCertificate(storeId);
		} finally {
			timer.endTimer();
		}
	}

	@Override
	public HttpClient createHttpClient(X509TrustManager trustManager, KeyManager keyManager, int connectionTimeoutMillis, int socketTimeoutMillis,
			boolean handleRedirects, boolean handleCookies, boolean isVPNMode, String userAgent, CookieStore cookieStore) throws SystemException {

		TraceTimer timer = new TraceTimer("AMClientDependenciesValidator::createHttpClient");

		try {
			// All nine arguments, including the timeouts, are forwarded unchanged. Only a null
			// client is refused.
			HttpClient returnValue = m_wrapped.createHttpClient(trustManager, keyManager, connectionTimeoutMillis, socketTimeoutMillis,
					handleRedirects, handleCookies, isVPNMode, userAgent, cookieStore);

			if (returnValue == null) {
				throw AuthManException.systemError("AMClientDependenciesValidator.createHttpClient returned null!");
			}

			return returnValue;
		} finally {
			timer.endTimer();
		}
	}

	@Override
	public ResourceProvider getResourceProvider() throws SystemException {
		TraceTimer timer = new TraceTimer("AMClientDependenciesValidator::getResourceProvider");

		try {
			ResourceProvider returnValue = m_wrapped.getResourceProvider();

			if (returnValue == null) {
				throw AuthManException.systemError("AMClientDependenciesValidator.getResourceProvider returned null!");
			}

			return returnValue;
		} finally {
			timer.endTimer();
		}
	}

	@Override
	public Map<String, String> getExtraHeadersForAuthRequests(String unused) {
		TraceTimer timer = new TraceTimer("AMClientDependenciesValidator::getExtraHeadersForAuthRequests");

		try {
			Map<String, String> returnValue = m_wrapped.getExtraHeadersForAuthRequests(unused);

			// Logs either "null" or the number of headers, never the header values.
			Utils.amLog("getExtraHeadersForAuthRequests returning %s headers", returnValue == null ? "null" : Integer.valueOf(returnValue.size()));

			// returnValue can validly be null (no extra headers required)
			return returnValue;
		} finally {
			timer.endTimer();
		}
	}

	@Override
	public String getUserAgentHeaderValue() {
		TraceTimer timer = new TraceTimer("AMClientDependenciesValidator::getUserAgentHeaderValue");

		try {
			// No sanity check on return value possible, null can be provided on valid scenarios
			return m_wrapped.getUserAgentHeaderValue();
		} finally {
			timer.endTimer();
		}
	}

	@Override
	public void deleteWebViewSessionCookies() {
		TraceTimer timer = new TraceTimer("AMClientDependenciesValidator::deleteWebViewSessionCookies");

		try {
			// Nothing to check here. The wrapper only adds timing.
			m_wrapped.deleteWebViewSessionCookies();
		} finally {
			timer.endTimer();
		}
	}

	@Override
	public long getPrimaryTokenLifespan(String correlationId) {
		TraceTimer timer = new TraceTimer("AMClientDependenciesValidator::getPrimaryTokenLifespan");

		try {
			// correlationId is passed on without a null check, and the returned lifespan is not
			// range-checked.
			return m_wrapped.getPrimaryTokenLifespan(correlationId);
		} finally {
			timer.endTimer();
		}
	}

	@Override
	public boolean isGatewayNFactorSupportEnabled() {
		// Forwarded directly, with no timer and no checks, unlike the other methods.
		return m_wrapped.isGatewayNFactorSupportEnabled();
	}
}
