/*
 * Opens HTTPS connections for the request layer. A socket comes from the factory held by the base
 * class. If it is an SSL socket, its peer chain is checked against the first-seen pinning manager.
 * The socket is then wrapped in an AndroidHttpClientConnection with a 30-second timeout. A failed
 * session or pinning check closes the socket and is reported as an IOException.
 */
package com.pelvaro.vpn.http;

import android.content.Context;

import java.io.IOException;
import java.net.Socket;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpHost;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class HttpsConnection extends Connection {
	private static final String HTTP_CONNECTION = "http.connection";
	static final int SOCKET_TIMEOUT = 30000;
	HttpHost mProxyHost;
	HttpContext httpContext;

	HttpsConnection(Context context, HttpHost host, HttpHost proxyHost, boolean persistent,
                    SocketFactory factory){
		super(context, host, persistent, factory);
		httpContext = new BasicHttpContext(null);
		mProxyHost = proxyHost;
	}

	@Override
		public AndroidHttpClientConnection openConnection(Request req) throws IOException {
			HttpHost mHost = req.getHost();
			// The host and port come from the request, not from the host given to the constructor,
			// and the factory returns the socket already connected.
			final Socket sslSock = socketFactory.createSocket(mHost.getHostName(), mHost.getPort());
			sslSock.setSoTimeout(SOCKET_TIMEOUT);

			// Plain sockets skip pinning entirely.
			if(sslSock instanceof SSLSocket){
				SSLSocket sslSocket = (SSLSocket) sslSock;	
				try {
					// On an SSLSocket, getSession runs the handshake if it has not happened yet,
					// so handshake failures show up here.
					SSLSession sslSession = sslSocket.getSession();
					Certificate[] serverCert = sslSession.getPeerCertificates();
					// An empty peer chain skips the pinning check.
					if (serverCert.length > 0) {
						 
                        // Validate with pinned certificates
                        FirstSeenCertificatePinningManager.getInstance()
					    		.validateWithPinnedCertificate(sslSession.getPeerHost(),
					    				serverCert);
					}
				} catch (SSLPeerUnverifiedException se) {
					// The socket is closed before rethrowing so a failed check does not leave it
					// open, and the original exception is kept as the cause.
					closeQuietly(sslSock);
					throw new IOException(se);
				} catch (CertificateException ce) {
					closeQuietly(sslSock);
					throw new IOException(ce);
				}
			}

			final AndroidHttpClientConnection conn = new AndroidHttpClientConnection();
			final BasicHttpParams params = new BasicHttpParams();
			// Sets an 8192-byte buffer for the bound connection's input and output.
			params.setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8192);

			// Each connection gets a new context that stores it under the http.connection key; the
			// httpContext field set in the constructor is not used here.
			HttpContext mhttpContext = new BasicHttpContext(null);
			mhttpContext.setAttribute(HTTP_CONNECTION, conn);			
			conn.setHttpContext(mhttpContext);

			conn.bind(sslSock, params);
			conn.setSocketTimeout(SOCKET_TIMEOUT);
			return conn;
		}

	@Override
		void closeConnection() throws IOException {
			try {
				if (mHttpClientConnection != null 
						&& mHttpClientConnection.isOpen()) {
					mHttpClientConnection.close();
				}
			} catch (IOException e) {
				throw e;
				}
			}

		@Override
			String getScheme() {
				return "https";
			}

	private static void closeQuietly(Socket socket) {
		try {
			socket.close();
		} catch (IOException ignored) {
		}
	}
}
