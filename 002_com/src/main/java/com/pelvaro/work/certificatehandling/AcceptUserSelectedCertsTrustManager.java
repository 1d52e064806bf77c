/*
 * Acts as a lazily created, process-wide X509 trust manager that checks server chains against the
 * platform's default trust store first. When that check throws, the chain goes to a shared base
 * object through handleServerTrustFailure instead, and that object decides the outcome. The
 * user-accepted certificate cache, the untrusted-certificate policy and the SslCertificate check
 * are all forwarded to the same base object. reset only drops the singleton reference, so the next
 * getInstance builds a new instance, which again resets the base's server certificate enforcer.
 */
package com.pelvaro.work.certificatehandling;

import android.net.http.SslCertificate;

import com.pelvaro.work.certificatehandling.pinning.PinnedCertificateCheckTrustManager;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class AcceptUserSelectedCertsTrustManager extends PinnedCertificateCheckTrustManager
{
	private X509TrustManager m_standardTrustManager = null;
	private Lock m_syncLock;
	private static AcceptUserSelectedCertsTrustManager mInstance = null;
	private AcceptUserSelectedCertsTrustManagerBase mAcceptUserSelectedCertsTrustManagerBase = null;

	private AcceptUserSelectedCertsTrustManager() throws NoSuchAlgorithmException, KeyStoreException
	{
		super();

		// Set the trust manager provided by the OS
		TrustManagerFactory trustManagerFactory = null;
		KeyStore keyStore = null;
		trustManagerFactory = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
		// A null KeyStore makes the factory use the platform's default CA certificates.
		trustManagerFactory.init( keyStore ); // meaning, we use the default cacerts file
		TrustManager[] tms = trustManagerFactory.getTrustManagers();
		// Assumes the first manager returned is an X509TrustManager; any other type throws
		// ClassCastException.
		m_standardTrustManager = ( X509TrustManager ) tms[ 0 ];
		m_syncLock = new ReentrantLock();

		mAcceptUserSelectedCertsTrustManagerBase = AcceptUserSelectedCertsTrustManagerBase.getInstance(new CertificateValidator(), false);
		// Runs on every construction, including the first getInstance after reset.
		mAcceptUserSelectedCertsTrustManagerBase.mServerCertCheckEnforcer.reset();
	}

	@Override
	public void checkClientTrusted( X509Certificate[] chain, String authType ) throws CertificateException
	{
		/*
         * The default implementation does nothing.
         */
	}

	@Override
	public void checkServerTrusted( X509Certificate[] chain,
									String authType ) throws CertificateException
	{
		try
		{
			// Serializes server checks; the finally block releases the lock even when the failure
			// handler throws.
			m_syncLock.lock();
			m_standardTrustManager.checkServerTrusted( chain, authType );
		}
		catch (CertificateException e )
		{
			// Whether the chain is finally rejected depends on the base object; any
			// CertificateException it throws reaches the caller.
			mAcceptUserSelectedCertsTrustManagerBase.handleServerTrustFailure(e, chain, authType);
		}
		finally
		{
			m_syncLock.unlock();
		}
	}

	public X509Certificate[] getAcceptedIssuers()
	{
		return null;
	}

	public UserAcceptedCertsCache getUserAcceptedCertsCache()
	{
		return mAcceptUserSelectedCertsTrustManagerBase.getUserAcceptedCertsCache();
	}

	public boolean isUntrustedCertAcceptAllowed() throws DeliveryServicesException
	{
		return mAcceptUserSelectedCertsTrustManagerBase.isUntrustedCertAcceptAllowed();
	}

	/**
	 * Determines if the given certificate has been accepted.
	 * @param sslCertificate
	 * @return
	 */
	public boolean checkSSLAccepted( SslCertificate sslCertificate ) throws DeliveryServicesException
	{
		return mAcceptUserSelectedCertsTrustManagerBase.checkSSLAccepted(sslCertificate);
	}

	/**
	 * Class-level synchronization makes concurrent first calls share one instance; if the
	 * constructor throws, mInstance stays null and the next call tries again.
	 */
	public synchronized static AcceptUserSelectedCertsTrustManager getInstance() throws NoSuchAlgorithmException, KeyStoreException
	{
		if ( mInstance == null )
		{
			mInstance = new AcceptUserSelectedCertsTrustManager();
		}
		return mInstance;
	}

	public  synchronized static  void reset()
	{
		// Callers already holding the old instance keep using it.
		mInstance = null;
	}

}
