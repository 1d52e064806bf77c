/*
 * Builds one shared TLS 1.2 socket factory from statically stored key and trust managers, and
 * checks that connections opened by host name match the server certificate's names. Callers set
 * the managers and then call getDefaultFactory, which creates and caches the factory. Every
 * createSocket overload delegates to that cached static factory, and the address-based ones skip
 * the name check.
 */
package com.pelvaro.MAM.Android.AuthSSO.MITM;

import android.content.Context;

import com.pelvaro.MAM.Android.AuthSSO.pkop.MITMLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;

/**
 * Factory class that produces sockets with client certificate keys and verifies
 * the server's hostname when connecting by host name.
 */

public class ClientCertSSLSocketFactory extends SocketFactory {

	private static final String TLSv12 = "TLSv1.2";
	private static final String TAG = "MDX-MITM-ClientCertSSL";

	private static BrowserCompatHostnameVerifier verifier = new BrowserCompatHostnameVerifier();
	/**
	 * Built once by getDefaultFactory and reused afterwards; it is null until then, so
	 * createSocket must not run earlier.
	 */
	private static SocketFactory sslFactory = null;

	private static MITMLogger logger = MITMLogger.getLogger();

	/**
	 * Read only when the factory is first built, so managers set after that do not change the
	 * cached factory.
	 */
	private static KeyManager[] keyManager;
	private static TrustManager[] trustManager;

	/**
	 * Non-static inner class, so it can only be created from instance methods such as
	 * createSocket.
	 */
	public class HostVerificationFailedException extends SSLException {

		public HostVerificationFailedException(String host) {
			super(host + " certificate verification failed", new Throwable());
		}

	}

	/**
	 * Synchronized so that concurrent first calls build the factory once. If building it throws,
	 * the platform default SSLSocketFactory is used instead and is cached in the same way.
	 */
	public static synchronized SocketFactory getDefaultFactory(Context ctx) {
		if (sslFactory != null) {
			return sslFactory;
		}
		try {
			ClientCertSSLSocketFactory.sslFactory = getSocketFactory(ctx);

		} catch (Exception e) {
			logger.e(TAG, "Import client cert to keystore failed. Hence client cert during ssl handshake can fail");
			ClientCertSSLSocketFactory.sslFactory = SSLSocketFactory.getDefault();
		}
		return ClientCertSSLSocketFactory.sslFactory;
	}

	/**
	 * Gets the TLS SocketFactory after initializing it with the configured
	 * key managers and trust managers.
	 */
	private static SSLSocketFactory getSocketFactory(Context ctx) throws Exception {

		SSLContext sslContext = SSLContext.getInstance(TLSv12);
		// Null manager arrays make SSLContext use the provider's defaults, and a null random
		// source uses the default SecureRandom.
		sslContext.init(keyManager, trustManager, null);

		return sslContext.getSocketFactory();
	}

	/**
	 * Creates a socket and performs hostname verification on the server.
	 *
	 * Throws HostVerificationFailedException if the hostname doesn't match
	 * the server certificate.
	 */
	@Override
	public Socket createSocket(String host, int port) throws IOException,
			UnknownHostException {

		SSLSocket sslSocket = (SSLSocket) sslFactory.createSocket(host, port);
		boolean verified = true;
		if (sslSocket != null) {
			// getSession runs the handshake if needed, which makes the peer certificate available
			// to the verifier. If the factory returned null, verified stays true and null is
			// returned.
			verified = verifier.verify(host, sslSocket.getSession());
		}
		if (verified)
			return sslSocket;
		// The socket is closed before throwing, so a connection that fails the name check is not
		// left open.
		sslSocket.close();
		throw new HostVerificationFailedException(host);
	}

	/**
	 * The InetAddress overloads pass straight to sslFactory without the hostname check.
	 */
	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return sslFactory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(String host, int port,
			InetAddress localHost, int localPort) throws IOException,
			UnknownHostException {
		SSLSocket sslSocket = (SSLSocket) sslFactory.createSocket(host, port, localHost, localPort);
		if (sslSocket != null && !verifier.verify(host, sslSocket.getSession())) {
			sslSocket.close();
			throw new HostVerificationFailedException(host);
		}
		return sslSocket;
	}

	@Override
	public Socket createSocket(InetAddress address, int port,
			InetAddress localAddress, int localPort) throws IOException {
		return sslFactory.createSocket(address, port, localAddress, localPort);
	}

	/**
	 * Sets trust managers
	 */
	public static void setTrustManager(TrustManager[] trustManagers) {
		trustManager = trustManagers;
	}

	/**
	 * Sets key managers
	 */
	public static void setKeyManager(KeyManager[] keyManagers) {
		keyManager = keyManagers;
	}



    public static KeyManager[] getKeyManager() {
        return keyManager;
    }

    public static TrustManager[] getTrustManager() {
        return trustManager;
    }
}
