/*
 * Asks a device-check service for the current device and app state and turns the HTTP reply into a
 * DSDeviceStateCheckResult. The constructor builds the check endpoint once by keeping the
 * protocol, host and port of the given services URL and replacing its path with a fixed suffix.
 * Three public entry points each check their identifiers, put them into request headers and hand
 * off to getDeviceStatus. That method adds certificate, key-manager and preferred-gateway
 * settings, sends a GET, and reads the state headers on HTTP 200. On failure it throws, retries
 * once with a fresh client after a known SSL error, or falls back to an OK device state.
 */
package com.pelvaro.work.deliveryservices.devicemanagement;

import android.text.TextUtils;

import com.pelvaro.auth.GatewayInfo;
import com.pelvaro.auth.StoreConfiguration;
import com.pelvaro.auth.exceptions.CancelledByUserException;
import com.pelvaro.auth.exceptions.SystemException;
import com.pelvaro.work.Utils;
import com.pelvaro.work.authcontroller.AuthManagerSingleton;
import com.pelvaro.work.authcontroller.ISFAuthHandler;
import com.pelvaro.work.certificatehandling.CertificateUtility;
import com.pelvaro.work.certificatehandling.keymanager.KeyManagerFactory;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.devicemanagement.results.DSDeviceStateCheckResult;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.networkservices.NetworkServices;
import com.pelvaro.work.networkservices.mdm.MDMNetworkServiceClient;
import com.tellelin.autodiscovery.DiscoveryManager;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

/**
 * Each instance is bound to one device ID and one check address, both fixed at construction, so
 * every entry point queries the same endpoint.
 */
public class AGDeviceCheckClient implements IDeviceCheckClient {	
	private static final Logger m_logger = Logger.getLogger (AGDeviceCheckClient.class);
	
	private ISFAuthHandler m_sfAuthHandler = null;
	
	private String m_deviceId = null;
	/**
	 * Stays null when the rebuilt URL is malformed, because the constructor only prints that
	 * exception.
	 */
	private URL m_deviceCheckServiceAddressURL;

	public AGDeviceCheckClient (URL agServicesURL, String deviceId,
			ISFAuthHandler sfAuthHandler) {
		super ();

		m_sfAuthHandler = sfAuthHandler;
		m_deviceId = deviceId;
		URL deviceCheckServiceAddressURL = null;

		// Rebuild the URL with the proper suffix
		try {
			if (Utils.isIPAddress(agServicesURL.getHost())) {
				deviceCheckServiceAddressURL = new URL (agServicesURL.getProtocol(), agServicesURL.getHost(), 
						agServicesURL.getPort(), DeviceManagementConstants.DEVICE_CHECK_AG_ADDRESS_SUFFIX);
			} else {
				deviceCheckServiceAddressURL = new URL (agServicesURL.getProtocol(), agServicesURL.getHost(), 
						agServicesURL.getPort(), DeviceManagementConstants.DEVICE_CHECK_AG_ADDRESS_SUFFIX);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		setDeviceCheckAddress (deviceCheckServiceAddressURL);
	}

	/**
	 * Protected so a subclass can point requests at another endpoint after construction.
	 */
	protected void setDeviceCheckAddress (URL deviceCheckAddressURL) {
		this.m_deviceCheckServiceAddressURL = deviceCheckAddressURL;
	}

	@Override	
	public DSDeviceStateCheckResult getDeviceStatusUsingDeviceToken (DSClientExecutionContext executionContext,
			String mDeviceToken) throws DeliveryServicesException {

		// The token is checked before any network work, so an empty token fails fast with the
		// generic device-check error.
		if (TextUtils.isEmpty(mDeviceToken)) {
			m_logger.e ("getDeviceStatusUsingDeviceToken: Device token is null or empty");
			throw new DeliveryServicesException(
					AsyncTaskStatus.StatusErrorDeviceStateCheckFailed);
		}

		HttpRequestParameters httpRequestParams = new HttpRequestParameters ();
		httpRequestParams.addHeader (DeviceManagementConstants.DEVICE_UNIQUE_ID_HEADER_KEY,
				mDeviceToken);

		return this.getDeviceStatus(executionContext, m_deviceCheckServiceAddressURL,
				httpRequestParams);
	}

	@Override	
	public DSDeviceStateCheckResult getDeviceStatusUsingDeviceId (DSClientExecutionContext executionContext)
			throws DeliveryServicesException {

		// The ID comes from the constructor, so an instance built with an empty ID fails this
		// check on every call.
		if (TextUtils.isEmpty(m_deviceId)) {
			m_logger.e ("getDeviceStatusUsingDeviceId: Device ID is null or empty");
			throw new DeliveryServicesException(
					AsyncTaskStatus.StatusErrorDeviceStateCheckFailed);
		}

		HttpRequestParameters httpRequestParams = new HttpRequestParameters ();
		httpRequestParams.addHeader (DeviceManagementConstants.DEVICE_ID_HEADER_KEY, m_deviceId);

		return this.getDeviceStatus(executionContext, m_deviceCheckServiceAddressURL, httpRequestParams);
	}

	@Override
	public DSDeviceStateCheckResult getDeviceAndAppStatusUsingDeviceId (DSClientExecutionContext executionContext,
			String appId, boolean firstTimeLaunch) throws DeliveryServicesException {
		// The device ID is checked first, then the app ID, and both must be non-empty before any
		// request is sent.
		if (TextUtils.isEmpty(m_deviceId)) {
			m_logger.e ("getDeviceAndAppStatusUsingDeviceId: Device ID is null or empty");
			throw new DeliveryServicesException(
					AsyncTaskStatus.StatusErrorDeviceStateCheckFailed);
		}

		HttpRequestParameters httpRequestParams = new HttpRequestParameters ();
		httpRequestParams.addHeader (DeviceManagementConstants.DEVICE_ID_HEADER_KEY, m_deviceId);

		if (TextUtils.isEmpty(appId)) {
			m_logger.e ("getDeviceAndAppStatusUsingDeviceId: App ID is null or empty");
			throw new DeliveryServicesException(
					AsyncTaskStatus.StatusErrorDeviceStateCheckFailed);
		} else {
			httpRequestParams.addHeader (DeviceManagementConstants.APP_ID_HEADER_KEY, appId);
		}

		// The first-launch header is sent only when the flag is true; otherwise it is left out
		// entirely rather than sent as false.
		if (firstTimeLaunch) {
			httpRequestParams.addHeader (DeviceManagementConstants.APP_FIRST_TIME_LAUNCH_HEADER_KEY,
					DeviceManagementConstants.APP_FIRST_TIME_LAUNCH_HEADER_VALUE);
		}

		return this.getDeviceStatus(executionContext, m_deviceCheckServiceAddressURL, httpRequestParams);
	}

	/**
	 * Entry overload that starts with retry count 0 and a new MDMNetworkServiceClient whose
	 * certificate-check setting comes from DiscoveryManager.
	 */
	public DSDeviceStateCheckResult getDeviceStatus (
			DSClientExecutionContext executionContext, URL urlToGet,
			HttpRequestParameters httpRequestParams) throws DeliveryServicesException {
		return getDeviceStatus (executionContext, urlToGet, httpRequestParams,
				0 /* retry count */,
				new MDMNetworkServiceClient (
						DiscoveryManager.getCheckServerCert(executionContext.getApplicationContext()),
						45000, true));
	}

	/**
	 * retryCount is 0 on the first attempt and 1 on the single retry. networkServices must be an
	 * MDMNetworkServiceClient because it is cast to that type before use.
	 */
	public DSDeviceStateCheckResult getDeviceStatus (
			DSClientExecutionContext executionContext, URL urlToGet,
			HttpRequestParameters httpRequestParams,
			int retryCount, NetworkServices networkServices)
					throws DeliveryServicesException {
		HttpResponse response = null;
		// A fresh result whose appState is set only when the reply carries an app-state header.
		DSDeviceStateCheckResult mDSDeviceStateCheckResult = new DSDeviceStateCheckResult();
		try {
			// Work on a copy of the caller's request parameters
			HttpRequestParameters params = new HttpRequestParameters (httpRequestParams);
			params.setCheckServerCert(DiscoveryManager.getCheckServerCert(executionContext.getApplicationContext()));
			params.setKeyManager(KeyManagerFactory.getKeyManager(executionContext.getApplicationContext()));

			GatewayInfo preferredGatewayInfo = null;
			// If the store lookup fails or returns no store, the request still goes out with a
			// null gateway.
			try {
				StoreConfiguration storeConfig = AuthManagerSingleton.getClientDependenciesImpl().getStore(AuthManagerSingleton.getActiveStoreId());
				if (storeConfig != null) {
					preferredGatewayInfo = storeConfig.getPreferredGateway();
				}
			} catch (SystemException sysEx) {
				m_logger.d("Device Check : got system exception " + sysEx);
			}
			params.setGatewayInfo(preferredGatewayInfo);

			((MDMNetworkServiceClient)networkServices).setHttpRequestParams (params);

			// Get the response
			response = ((MDMNetworkServiceClient)networkServices).get(
					urlToGet.toExternalForm());

			// Process the response
			int responseCode = response.getStatusLine().getStatusCode();
			m_logger.d("Received HTTP " + responseCode + " response for " + urlToGet);

			// On 200, a missing device-state header means OK.
			if (responseCode == HttpStatus.SC_OK) {
				// Get Device State
				Header mDeviceState = response
						.getFirstHeader(DeviceManagementConstants.DEVICE_STATE_HEADER_KEY);
				if (mDeviceState != null)
				{
					mDSDeviceStateCheckResult.deviceState = DeviceManagementUtility
							.getDeviceState(mDeviceState);
				}
				else
				{
					mDSDeviceStateCheckResult.deviceState = DeviceManagementConstants.DeviceState.OK;
				}
				m_logger.d("Recieved device state: " + mDSDeviceStateCheckResult.deviceState.name());

				// Get App State
				Header mAppState = response
						.getFirstHeader(DeviceManagementConstants.APP_STATE_HEADER_KEY);

				if (mAppState != null)
				{
					mDSDeviceStateCheckResult.appState = DeviceCheckClientCommon
							.getAppState(mAppState);
				}
			} else if (responseCode == HttpStatus.SC_NOT_FOUND) {
				m_logger.d("Received HTTP " + responseCode + " response to request for " + urlToGet.toExternalForm());
				throw new DeliveryServicesException (
						AsyncTaskStatus.StatusErrorDeviceCheckAddressNotFound);
			} else {
				// Any status other than 200 or 404 counts as an OK device state.
				mDSDeviceStateCheckResult.deviceState = DeviceManagementConstants.DeviceState.OK;
				m_logger.d("Received HTTP " + responseCode + " response to request for " + urlToGet.toExternalForm());
			}
		} catch (Exception e) {

			m_logger.e("Got error and the exception code == " + e);

			// Without this check, the 404 exception would fall into the generic branch below and
			// be reported as OK.
			if (e instanceof DeliveryServicesException && response != null
					&& response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND) {
				throw (DeliveryServicesException) e;
			}

			// A known SSL error is recognised either on the exception itself or on its direct
			// cause.
			if (CertificateUtility.isKnownSSLException(e) ||
				(e.getCause() != null && CertificateUtility.isKnownSSLException((Exception)e.getCause())))
			{
				// Certificate-check failures are thrown at once and never retried.
				if (CertificateUtility.isCtxCertificateCheckException(e) ||
						(e.getCause() != null && CertificateUtility.isCtxCertificateCheckException((Exception)e.getCause())))
				{
					throw new DeliveryServicesException(e);
				}

				// A failed certificate refetch is only logged, and the retry below still runs.
				if (executionContext != null && WorkUtils.isAGClientCertEnabled(executionContext.getApplicationContext()))
				{
					m_logger.e("refetching expired certificate.");
					String activeStoreId = AuthManagerSingleton.getActiveStoreId();
					try {
						AuthManagerSingleton.getClientDependenciesImpl().refetchCertificate(activeStoreId);
					} catch (SystemException sysEx) {
						m_logger.e("Exception refetching certificate.", sysEx);
					}
				}

				// Retry once with a fresh network client
				if (retryCount > 0) {
					throw new DeliveryServicesException(e);
				}
				mDSDeviceStateCheckResult = getDeviceStatus (executionContext, urlToGet, httpRequestParams,
						retryCount + 1,
						new MDMNetworkServiceClient (
								DiscoveryManager.getCheckServerCert(executionContext.getApplicationContext()),
								45000, true));
			}
			else if (e.getCause() instanceof CancelledByUserException) {
				m_logger.d("User cancelled the operation, throwing it back");
				throw new DeliveryServicesException(e);
			}
			else if (e.getCause() instanceof IOException)
			{
				m_logger.d("The server is not accessible, throwing it back");
				throw new DeliveryServicesException(e);
			}
			else
			{
				// Every other failure is logged and reported as an OK device state, so the caller
				// is not blocked.
				e.printStackTrace();
				m_logger.w("Error in doing device check, ignoring this : " + e.getMessage());
				mDSDeviceStateCheckResult.deviceState = DeviceManagementConstants.DeviceState.OK;
			}
		} finally {
			// Flush and close the connection
			if (response != null) {
				HttpEntity callbackEntity = response.getEntity();
				if (callbackEntity != null) {
					try {   
						callbackEntity.consumeContent();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		// On a retry this holds the result from the recursive call, not the one built here.
		return mDSDeviceStateCheckResult;
	}
}
