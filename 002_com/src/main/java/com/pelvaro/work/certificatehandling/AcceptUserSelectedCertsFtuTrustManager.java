/*
 * Decides server certificate trust in layers and is shared as one lazily created instance. The
 * platform's default trust manager checks a chain first; if it rejects the chain, the shared base
 * object's failure handler either accepts it or throws. A stored flag records whether the last
 * check passed the platform step, and each change of that flag resets the base's enforcer. When a
 * socket is supplied, the chain also goes through first-seen pinning for the peer host.
 */
package com.pelvaro.work.certificatehandling;

import android.content.Context;
import android.net.http.SslCertificate;

import com.pelvaro.auth.ServerCertValidator;
import com.pelvaro.sdk.ssl.androidnative.CitrixSSLSocket;
import com.pelvaro.work.certificatehandling.pinning.FirstSeenCertificatePinningManager;
import com.pelvaro.work.certificatehandling.pinning.PinnedCertificateCheckTrustManager;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.log.Logger;
import com.tellelin.autodiscovery.DiscoveryManager;
import com.tellelin.monitor.Monitor;

import java.net.Socket;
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

/*
 * This trust manager is a combination of first seen 
 * SSL certificate pinning feature and AcceptUserSelectedCertsTrustManager.
 */
public class AcceptUserSelectedCertsFtuTrustManager extends PinnedCertificateCheckTrustManager
	implements ServerCertValidator
{

	private static Logger logger = Logger.getLogger(AcceptUserSelectedCertsFtuTrustManager.class
			.getSimpleName());
	private X509TrustManager m_standardTrustManager = null;

	private static AcceptUserSelectedCertsFtuTrustManager mInstance = null;
	private Lock m_syncLock;
	private AcceptUserSelectedCertsTrustManagerBase mAcceptUserSelectedCertsTrustManagerBase = null;
	
	/**
	 * Builds the platform trust manager from the system default key store (a null KeyStore), then
	 * takes the shared base with a new validator and resets its enforcer, so each construction
	 * starts with a freshly reset enforcer.
	 */
	public AcceptUserSelectedCertsFtuTrustManager()
			throws NoSuchAlgorithmException, KeyStoreException {
		// Use the platform's default trust store.
		String algorithm = TrustManagerFactory.getDefaultAlgorithm();
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(algorithm);
		tmf.init((KeyStore)null);

		TrustManager tms[] = tmf.getTrustManagers();
		m_standardTrustManager = (X509TrustManager) tms[0];
		m_syncLock = new ReentrantLock();
		mAcceptUserSelectedCertsTrustManagerBase = AcceptUserSelectedCertsTrustManagerBase.getInstance(new CertificateValidator(), true);
		
		mAcceptUserSelectedCertsTrustManagerBase.mServerCertCheckEnforcer.reset();
	}
	

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		// Not used
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return null;
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		try {
			// One lock serializes whole checks on the singleton, so for each call the flag read,
			// the flag write and the enforcer reset happen together.
			m_syncLock.lock();
			boolean isTrusted = false;
			CertificateException trustException = null;

			try {
				m_standardTrustManager.checkServerTrusted(chain, authType);
				isTrusted = true;
			} catch (CertificateException e) {
				// Validate with user certificate cache
				isTrusted = false;
				trustException = e;
			} 

			if (!isTrusted) {
				// Validate with user trusted certificate cache
				try {
					Context context = Monitor.getAppContext();
					if(context != null)
					{
						// A true flag means the previous check passed the platform step. On the
						// first failure after that, the flag is cleared and the enforcer is reset
						// once, and later failures skip the reset.
						if(DiscoveryManager.getAGCheckServerCert(context))
						{
							DiscoveryManager.setAGCheckServerCert(context, false);
							mAcceptUserSelectedCertsTrustManagerBase.mServerCertCheckEnforcer.reset();
						}
						// If this returns without throwing, the method also returns normally and
						// the chain counts as trusted, even though isTrusted stays false.
						mAcceptUserSelectedCertsTrustManagerBase.handleServerTrustFailure(trustException, chain, authType);	
					}
					else
					{
						// Without the app context nothing can accept the chain, so the system check's failure stands.
						throw trustException;
					}
				} catch (CertificateException exp) {
					throw exp;
				}
			}
			if (isTrusted) {
				Context context = Monitor.getAppContext();
				if(context != null)
				{
					// Same transition rule in reverse: only the first platform success after a
					// failure sets the flag and resets the enforcer.
					if(!DiscoveryManager.getAGCheckServerCert(context)){
						DiscoveryManager.setAGCheckServerCert(context, true);
						mAcceptUserSelectedCertsTrustManagerBase.mServerCertCheckEnforcer.reset();
					}
				}
			}
		} finally {
			m_syncLock.unlock();
		}
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket)
			throws CertificateException {
		// The trust check runs before pinning, so a rejected chain throws here and never reaches
		// the pinning manager.
		checkServerTrusted(chain, authType);
		String host = null;
		// The SDK socket supplies the peer's certificate common name as the host; any other socket
		// falls back to the host name of its remote address.
		if (socket instanceof CitrixSSLSocket) 
		{
		    CitrixSSLSocket citrixSslSocket = (CitrixSSLSocket)socket;
		    host = citrixSslSocket.getPeerCommonName();
		} 
		else 
		{
		    logger.w("The socket passed in is not CitrixSSLSocket. USe old API to get host.");
		    host = socket.getInetAddress().getHostName();
		}
		FirstSeenCertificatePinningManager.getInstance().validateWithPinnedCertificate(host, chain);
	}


	@Override
	public void validate(String host, int port, X509Certificate[] chain, String authType) throws CertificateException 
	{
		// Host and port are ignored here, so this path applies no first-seen pinning, unlike the
		// socket overload below.
		checkServerTrusted(chain, authType);
	}


	@Override
	public void validate(String host, X509Certificate[] chain, String authType, Socket socket) throws CertificateException 
	{
        checkServerTrusted(chain, authType, socket);
	}
	
	@Override
	public boolean equals(Object obj) 
	{
		// Every instance of exactly this class equals every other, and hashCode returns a constant
		// so equal objects keep equal hash codes.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		return true;
	}
	
	@Override
	public int hashCode() 
	{
		return 874758405;
	}
	
	public boolean isUntrustedCertAcceptAllowed() throws DeliveryServicesException {
		return mAcceptUserSelectedCertsTrustManagerBase.isUntrustedCertAcceptAllowed();
	}
	
	public boolean checkSSLAccepted(SslCertificate sslCert) throws DeliveryServicesException {
		return mAcceptUserSelectedCertsTrustManagerBase.checkSSLAccepted(sslCert);
	}
	
	public UserAcceptedCertsCache getUserAcceptedCertsCache() {
		return mAcceptUserSelectedCertsTrustManagerBase.getUserAcceptedCertsCache();
	}
	
	public synchronized static AcceptUserSelectedCertsFtuTrustManager getInstance() throws NoSuchAlgorithmException, KeyStoreException{
		
		// Creation is lazy and held under the class lock. If the constructor throws, mInstance
		// stays null and the next call tries again.
		if(mInstance == null)
		{
			mInstance = new AcceptUserSelectedCertsFtuTrustManager();
		}
		
		return mInstance;
	}
}
