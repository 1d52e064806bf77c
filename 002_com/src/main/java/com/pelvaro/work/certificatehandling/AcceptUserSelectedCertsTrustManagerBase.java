/*
 * Holds the state behind accepting server certificates that the platform store rejects. That state
 * is a cache of user-accepted chains seeded from CertificateSecretVaultHelper, a callback that
 * prompts the user, and a ServerCertCheckEnforcer that decides whether untrusted certificates may
 * be accepted at all. handleServerTrustFailure combines them: it rejects when the enforcer
 * forbids, passes a cached chain, and otherwise prompts and stores accepted chains in both the
 * cache and the vault. getInstance shares one instance, and its later calls overwrite the callback
 * and flag; cloneTrustManager copies it with its own cache.
 */
package com.pelvaro.work.certificatehandling;

import android.net.http.SslCertificate;
import android.net.http.SslError;

import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;

import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

public class AcceptUserSelectedCertsTrustManagerBase {

	// Members
	protected UserAcceptedCertsCache m_userAcceptedCertsCache;
	protected ValidateCertificateCallback m_userValidateCertCallback;
	protected ServerCertCheckEnforcer mServerCertCheckEnforcer;
	/**
	 * When false, the user is prompted only while the cache is empty; once any chain is accepted,
	 * unknown chains are rejected with a policy alert.
	 */
	private boolean mbAllowUserToAcceptNewUntrustedCert = false;
	

	private final static Logger mLogger = Logger.getLogger(
			AcceptUserSelectedCertsTrustManagerBase.class);
	
	// Constructor(s)
	private AcceptUserSelectedCertsTrustManagerBase(
			ValidateCertificateCallback callback, boolean bAllowUserToAcceptNewUntrustedCert) throws NoSuchAlgorithmException,
			KeyStoreException {
		// The cache starts with at most the one chain read from the vault; with no vault entry it
		// is empty, which allows a first prompt even when new untrusted certificates are
		// disallowed.
		ArrayList<X509Certificate[]> alCerts;
		X509Certificate[] serverStoredCerts = CertificateSecretVaultHelper
				.getCertChainFromSecretVault();
		if (serverStoredCerts != null) {
			alCerts = new ArrayList<X509Certificate[]>();
			alCerts.add(serverStoredCerts);
		} else {
			alCerts = new ArrayList<X509Certificate[]>();
		}

		m_userAcceptedCertsCache = new UserAcceptedCertsCache(alCerts);
		m_userValidateCertCallback = callback;
		mServerCertCheckEnforcer = new ServerCertCheckEnforcer();
		mbAllowUserToAcceptNewUntrustedCert = bAllowUserToAcceptNewUntrustedCert;
	}

	// Public Method(s)
	public UserAcceptedCertsCache getUserAcceptedCertsCache(){
		return m_userAcceptedCertsCache;
	}
	
	/**
	 * Returns normally only when the chain is already cached or the user accepts it; every other
	 * outcome is thrown. Enforcer and prompt failures are wrapped in CertificateRejectedException.
	 * chain must hold at least one certificate, since chain[0] is read.
	 */
	public void handleServerTrustFailure(Exception e, X509Certificate[] chain, String authType)
	throws CertificateException{
		Exception ex = null;
		
		try {
	 	//accepting untrusted certificates is not allowed: alert the user and reject the certificate
	
				if (!mServerCertCheckEnforcer
						.isUntrustedServerCertAcceptAllowed()) {
					try {
						SslCertificate sslCert = new SslCertificate(chain[0]);
						mServerCertCheckEnforcer.alertUserAboutServerCertCheckPolicy(sslCert);
						throw new CertificateRejectedByUserException();
					} catch (DeliveryServicesException deliveryEx) {
						mLogger.e(deliveryEx.getMessage());
						mLogger.e("Error code: " + deliveryEx.getErrorCode().toString());
						throw new CertificateRejectedException(deliveryEx);
					}
				}
	
	
				// find the root cause of the failure
				try {
					// Walks getCause to the innermost exception so getSSLError sees, for example,
					// a CertificateExpiredException under wrapping exceptions. A cause that is not
					// an Exception fails the cast and leaves e null, which maps to SSL_UNTRUSTED.
					ex = (Exception) e.getCause();
					while (ex != null) {
						e = ex;
						ex = (Exception) e.getCause();
					}
				} catch (ClassCastException cce) {
					e = null;
				}
				int sslTrustError = getSSLError(chain, e);
	
				SslCertificate sslCert = new SslCertificate(chain[0]);
	
				// Prompt for certificate validation or add it to the list if it
				// is already present
				if (!m_userAcceptedCertsCache.isCertChainPresent(chain)) 
				{
					// prompt only if new untrusted certs may be accepted or no cert was accepted before, otherwise reject directly
					if((mbAllowUserToAcceptNewUntrustedCert) || (m_userAcceptedCertsCache.isEmpty())) {
						try {
							// An accepted chain is added to the in-memory cache and written to the
							// vault, so later failures for the same chain pass without a prompt.
							if (m_userValidateCertCallback.promptUserForCertificateChainTrust(
									sslCert, sslTrustError)) {
								m_userAcceptedCertsCache
										.addCertificateChain(chain);
								CertificateSecretVaultHelper
									.addCertChainToSecretVault(chain);	
							} else {
								throw new CertificateRejectedByUserException();
							}
						} catch (DeliveryServicesException deliveryEx) {
							mLogger.e(deliveryEx.getMessage());
							mLogger.e("Error code: " + deliveryEx.getErrorCode().toString());
							throw new CertificateRejectedException(deliveryEx);
						}
					}
					else
					{
						try {
							mServerCertCheckEnforcer.alertUserAboutServerCertCheckPolicy(sslCert);
							throw new CertificateRejectedByUserException();
						} catch (DeliveryServicesException deliveryEx) {
							mLogger.e(deliveryEx.getMessage());
							mLogger.e("Error code: " + deliveryEx.getErrorCode().toString());
							throw new CertificateRejectedException(deliveryEx);
						}
					}
				}
			} catch (DeliveryServicesException deliveryEx) {
				mLogger.e(deliveryEx.getMessage());
				mLogger.e("Error code: " + deliveryEx.getErrorCode().toString());
				throw new CertificateRejectedException(deliveryEx);
			}
	}
	
	/**
	 * Maps the root cause to an SslError code for the prompt. Expired and not-yet-valid come from
	 * the exception type, any other cause is classified from the chain by CertificateUtility, and
	 * a null cause gives SSL_UNTRUSTED.
	 */
	private int getSSLError(X509Certificate[] chain, Exception e) {
		int sslTrustError = 0;

		if (e != null) {
			// Checks for all disallow-able errors
			if (e instanceof CertificateExpiredException) {
				sslTrustError = SslError.SSL_EXPIRED;
			} else if (e instanceof CertificateNotYetValidException) {
				sslTrustError = SslError.SSL_NOTYETVALID;
			} else {
				sslTrustError = CertificateUtility.getSSLError(chain);
			}
		} else {
			// Default case
			sslTrustError = SslError.SSL_UNTRUSTED;
		}

		return sslTrustError;
	}

	protected void setCallback(ValidateCertificateCallback callback) {
		this.m_userValidateCertCallback = callback;
	}
	
	public boolean isUntrustedCertAcceptAllowed() throws DeliveryServicesException{
		return mServerCertCheckEnforcer.isUntrustedServerCertAcceptAllowed();
	}
	
	/**
	 * Throws StatusErrorUntrustedCertAcceptNotAllowed when the enforcer forbids untrusted
	 * certificates, so callers get a policy error instead of false; otherwise reports whether the
	 * certificate is cached.
	 */
	public boolean checkSSLAccepted(SslCertificate sslCert) throws DeliveryServicesException {
		try {
			if (!mServerCertCheckEnforcer
					.isUntrustedServerCertAcceptAllowed()) {
				throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUntrustedCertAcceptNotAllowed);
			}
			return m_userAcceptedCertsCache.isSSLCertPresent(sslCert);
		} catch (DeliveryServicesException deliveryEx) {
			mLogger.e(deliveryEx.getMessage());
			mLogger.e("Error code: " + deliveryEx.getErrorCode().toString());
			throw deliveryEx;
		}
	}
	
	private static  AcceptUserSelectedCertsTrustManagerBase m_instance = null;
	public synchronized static AcceptUserSelectedCertsTrustManagerBase getInstance(ValidateCertificateCallback callback) throws NoSuchAlgorithmException, KeyStoreException{
		return getInstance(callback, false);
	}
	
	/**
	 * The first call builds the cache from the vault. Later calls keep the cache and enforcer but
	 * overwrite the callback and flag, so the last caller's settings apply to everyone. The
	 * one-argument overload passes false.
	 */
	public synchronized static AcceptUserSelectedCertsTrustManagerBase getInstance(ValidateCertificateCallback callback, boolean bAllowUserToAcceptNewUntrustedCert) throws NoSuchAlgorithmException, KeyStoreException{
		if(m_instance == null){
			m_instance = new AcceptUserSelectedCertsTrustManagerBase(callback, bAllowUserToAcceptNewUntrustedCert);
		}
		else{
			m_instance.setCallback(callback);
			m_instance.mbAllowUserToAcceptNewUntrustedCert = bAllowUserToAcceptNewUntrustedCert;
		}
		return m_instance;
	}
	
	/**
	 * The clone gets its own enforcer, and its cache is replaced by a copy of this one, so the two
	 * caches diverge from then on.
	 */
	public synchronized AcceptUserSelectedCertsTrustManagerBase cloneTrustManager() throws NoSuchAlgorithmException, KeyStoreException{
		AcceptUserSelectedCertsTrustManagerBase clone = new AcceptUserSelectedCertsTrustManagerBase(m_userValidateCertCallback, mbAllowUserToAcceptNewUntrustedCert);
		clone.m_userAcceptedCertsCache = m_userAcceptedCertsCache.cloneCache();
		return clone;
	}
}
