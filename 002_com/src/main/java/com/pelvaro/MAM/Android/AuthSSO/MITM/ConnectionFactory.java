package com.pelvaro.MAM.Android.AuthSSO.MITM;

import android.content.Context;

import com.pelvaro.MAM.Android.AuthSSO.pkop.MITMLogger;
import com.pelvaro.MAM.Android.AuthSSO.proxy.FirstSeenCertificatePinningManager;
import com.pelvaro.MAM.Android.AuthSSO.proxy.Helper;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.cert.Certificate;
import java.util.Map;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.protocol.HttpContext;

/**
 * Factory that creates connections to servers based on the mode used.
 *
 *
 */
public class ConnectionFactory {

    private Context mAppContext;
    public static final String TAG = "MDX-MITM-ConnectFactory";
    private static MITMLogger logger = MITMLogger.getLogger();
    private Map<String, SocketFactory> mSocketFactories;
	private Map<String, RequestFactory> mRequestFactories;
	private SplitTunnelRules mRules;

	/**
	 * constructor for this class
	 */
	public ConnectionFactory(SplitTunnelRules rules,
			Map<String, SocketFactory> factories,
			Map<String, RequestFactory> requestFactories, Context lContext) {

		mSocketFactories = factories;
		mRequestFactories = requestFactories;
		mRules = rules;
        mAppContext = lContext;
	}

	/**
	 * Connects to the specified target host and port and by default using the
	 * mode
	 * (direct,tunneled,AG) Decorates socket to support HTTP over host and port
	 * to keep track of tunnelled connections.
	 *
	 * @return Connection
	 * @throws UnknownHostException
	 * @throws IOException
	 */
	public Connection createConnection(String mode, String host, int targetPort,
			HttpContext proxyContext) throws UnknownHostException, IOException {

		// The requested mode is kept so a later downgrade can be detected.
		String modeInRequest = mode;
		
		/* use direct mode for hosts that are not to be tunneled */
		if (mode.equals("AG")) {

				// The gateway host counts when getAgHost() contains host.
				boolean isAgFQDN = Helper.mSecureBrowseArgs.getAgHost().contains(host);

				/* AG FQDN is always tunneled */
				if (mRules.shouldTunnel(host) || isAgFQDN) {
				} else {
					mode = "direct";
				}
			}
		logger.d(TAG,"******* Establishing a new connection to " + host + ":"
				+ Integer.toString(targetPort) + " mode:" + mode);
		// The final mode must be a key in both factory maps. Otherwise the lookups here and below
		// return null.
		SocketFactory sockFactory = mSocketFactories.get(mode);

		// modeSwitching is written only when the mode changed, and CtxClientCertInterceptor reads
		// it.
		if (!mode.equals(modeInRequest)) {
			proxyContext.setAttribute("modeSwitching", Boolean.valueOf(false));
		}
		Socket socket = sockFactory.createSocket(host, targetPort);

		// Certificate pinning applies only to AG sockets that are SSL. Any failure, including an
		// unverified peer, becomes an IOException.
		if (mode.equals("AG") &&
				socket instanceof SSLSocket) {

			try{
				SSLSocket sock = (SSLSocket) socket;
				SSLSession s = sock.getSession();
				Certificate[] certificates = s.getPeerCertificates();
				if (certificates!=null && certificates.length > 0) {
					FirstSeenCertificatePinningManager.getInstance().validateWithPinnedCertificate(s.getPeerHost(), certificates);
				} else {
					logger.d(TAG, "No certificates in session");
				}
			} catch(Exception ex) {
				logger.e(TAG, "Failed pinned certificate verification.", ex );
				try { socket.close(); } catch (IOException closeEx) { }
				throw new IOException(ex);
			}

		}

		// use our own connection
		Connection wrappedSocket = new Connection(socket, mRequestFactories.get(mode),mode);
		// Interceptors find this Connection in the context under "wrappedSocket".
		proxyContext.setAttribute("wrappedSocket", wrappedSocket);
		return wrappedSocket;
	}

}
