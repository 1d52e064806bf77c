/*
 * Looks up the MITM proxy's id, port and loopback port from a content provider inside the calling
 * app's own package, and tells that package's app manager that a cookie has expired. It also sorts
 * SSL failures into client-certificate errors and I/O errors, and revokes the client cert through
 * the ClientCert singleton when the error is not I/O. The three getters share one pattern: build a
 * content URI from package name plus AUTHORITIES, query it, read one column of the first row, and
 * return a fallback when there is no row.
 */
package com.pelvaro.MAM.Android.AuthSSO.csreq;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;

import com.pelvaro.MAM.Android.AuthSSO.pkop.ClientCert;
import com.pelvaro.MAM.Android.AuthSSO.pkop.MITMLogger;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;

public class Utils {

	private static final String ACTION_COOKIE_EXPIRED = "AGCookieExpired";
	private static final String CTX_APP_MANAGER="com.pelvaro.MAM.Android.ManagedApp.CtxAppManager";

	private static final String TAG = "MDX-MITM-LoggerUtils";
	private static MITMLogger logger = MITMLogger.getLogger();
	/**
	 * Appended to the package name, so the authority always points at a provider in the same app,
	 * never at another package.
	 */
	protected static final String AUTHORITIES = ".com.pelvaro.managedApp.MITM";
	protected static final String SCHEME = "content";
	protected static final String MITM_PROXY_ID = "proxyId";
	protected static final String MITM_PROXY_PORT = "proxyPort";
	protected static final String MITM_LOOPBACK_PORT = "loopbackPort";
	// mitm exception messages
	private static final String SSL_IO_EXCEPTION_SUBSTRINGS[] = 
	{
		"i/o error",
		"broken pipe",
		"closed by peer",
		"closed by peer",
	};

	/**
	 * Reads the proxyId column of the first row and returns null when the provider returns no
	 * cursor or an empty one.
	 */
	public static String getProxyId(Context context) {
		// Clearing the Binder calling identity makes the query run under this process's own
		// identity; it is restored before returning.
		long idnt = android.os.Binder.clearCallingIdentity();
		String ret = null;
		String authorities = null;
		authorities = context.getPackageName() + Utils.AUTHORITIES;
		Uri.Builder uriBuilder = new Uri.Builder();
		uriBuilder.path(MITM_PROXY_ID).authority(authorities).scheme(SCHEME);
		Cursor cursor = context.getContentResolver().query(uriBuilder.build(), null, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int idIdx = cursor.getColumnIndex(MITM_PROXY_ID);
				ret = cursor.getString(idIdx);
			}
			cursor.close();
		}
		android.os.Binder.restoreCallingIdentity(idnt);
		return ret;
	}

	/**
	 * Returns -1 when no cursor or no row comes back, so callers must treat -1 as "no proxy port".
	 */
	public static int getProxyPort(Context context) {
		long idnt = android.os.Binder.clearCallingIdentity();
		int ret = -1; 
		String authorities = null; 
		authorities = context.getPackageName() + Utils.AUTHORITIES;
		Uri.Builder uriBuilder = new Uri.Builder();
		uriBuilder.path(MITM_PROXY_PORT).authority(authorities).scheme(SCHEME);
		Cursor cursor = context.getContentResolver().query(uriBuilder.build(), null, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int idPort = cursor.getColumnIndex(MITM_PROXY_PORT);
				ret = cursor.getInt(idPort);
			}
			cursor.close();
		}
		android.os.Binder.restoreCallingIdentity(idnt);
		return ret;
	}

	/**
	 * Same lookup as getProxyPort, but for the loopback port column; -1 means no row.
	 */
	public static int getLoopbackProxyPort(Context context) {
		long idnt = android.os.Binder.clearCallingIdentity();
		int ret = -1;
		String authorities = null;
		authorities = context.getPackageName() + Utils.AUTHORITIES;
		Uri.Builder uriBuilder = new Uri.Builder();
		uriBuilder.path(MITM_LOOPBACK_PORT).authority(authorities).scheme(SCHEME);
		Cursor cursor = context.getContentResolver().query(uriBuilder.build(), null, null, null, null);
		if ( cursor != null) {
			if (cursor.moveToFirst()) {
				int idPort = cursor.getColumnIndex(MITM_LOOPBACK_PORT);
				ret = cursor.getInt(idPort);
			}
			cursor.close();
		}
		android.os.Binder.restoreCallingIdentity(idnt);
		return ret;
	}

	public static void sendCookieExpiredMessage(Context context)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setClassName(context.getPackageName(),CTX_APP_MANAGER);
		broadcastIntent.setAction(ACTION_COOKIE_EXPIRED);
		try {
			context.startService(broadcastIntent);
		} catch (IllegalStateException e) {
			// startService can throw IllegalStateException, for example from the background on
			// Android O and later; on those versions the same intent is sent as a broadcast
			// instead, while on older versions nothing is sent.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				context.sendBroadcast(broadcastIntent);
			} 
		}
	}

	public static int getPortFromURI(int defaultPort, URI uri){
		return (uri.getPort() != -1)? uri.getPort(): defaultPort;       
	}

	/**
	 * Resolves the host through DNS to an IP address string; returns null for a null uri or an
	 * unresolvable host.
	 */
	public static String getServer(URI uri){
		String server = null;
		if( uri != null)
		{	
			try {
				server = InetAddress.getByName(uri.getHost()).getHostAddress();
			} catch (UnknownHostException e) {
				logger.e(TAG, "UnknownHostException", e);
			}
		}
		return server ;
	}

	/**
	 * True for an SSLProtocolException, for any SSLException whose cause is null or is itself an
	 * SSLException, or for a handshake failure caused by a protocol error.
	 */
	protected static boolean isClientCertException(SSLException e)
	{
		return e instanceof SSLProtocolException ||
				(e instanceof SSLException && 
						(e.getCause() == null || e.getCause() instanceof SSLException)) ||
				(e instanceof SSLHandshakeException && e.getCause() instanceof SSLProtocolException);
	}

	/**
	 * Checks the cause's toString() first and then the message, so either one alone can mark the
	 * error as I/O.
	 */
	public static boolean isIOException(SSLException e)
	{
		if (e.getCause() != null && containsIOExceptionSubstring(e.getCause().toString()))
		{
			return true;
		}
		else if (e.getMessage() != null && containsIOExceptionSubstring(e.getMessage()))
		{
			return true;
		}
		return false;
	}
	private static boolean containsIOExceptionSubstring(String message)
	{
		// Lower-casing makes the match case-insensitive; for example "Broken Pipe" matches "broken
		// pipe".
		String lowerCaseMessage = message.toLowerCase();
		for (String ioException : SSL_IO_EXCEPTION_SUBSTRINGS)
		{
			if (lowerCaseMessage.contains(ioException))
			{
				return true;
			}
		}
		return false;
	}
	/**
	 * Returns true for any client-cert exception. When that exception is not an I/O drop, the
	 * current cert is also revoked and refetched through clearCert with the revoke flag set, so a
	 * dropped connection keeps the cert.
	 */
	public static boolean handleClientCertException(Context context, boolean isAgCert, SSLException e)
	{
		if (isClientCertException(e))
		{
			logger.d(TAG , "Client cert exception");
			if (!isIOException(e))
			{
				ClientCert.getInstance(context).clearCert(context, isAgCert, true); 
			}
			return true;
		}
		else 
		{
			logger.d(TAG, "Non-client cert exception");
			return false;
		}
	}

}
