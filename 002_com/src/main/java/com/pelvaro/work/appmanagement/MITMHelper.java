/*
 * Sets up and attaches a local proxy only on devices whose SDK level equals KitKat, and only when
 * the profile is connected to an access gateway with client certificates enabled. startMITM gives
 * the proxy's socket factory the profile HTTP client's key and trust managers, then initializes
 * the proxy helper once and records success in a static flag. hookWithProxy later points the
 * application at the loopback proxy port and tags the web view's user agent with the proxy id.
 * Both methods are synchronized on the class, so they do not race on that shared state.
 */
package com.pelvaro.work.appmanagement;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebView;

import com.pelvaro.MAM.Android.AuthSSO.MITM.ClientCertSSLSocketFactory;
import com.pelvaro.MAM.Android.AuthSSO.MITM.SplitTunnelRules;
import com.pelvaro.MAM.Android.AuthSSO.proxy.Helper;
import com.pelvaro.MAM.Android.AuthSSO.proxy.ProxySetup;
import com.pelvaro.work.Utils;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.profile.ProfileHelper;
import com.pelvaro.work.util.UriUtils;
import com.pelvaro.work.util.httputilities.UserAgentHelper;
import com.pelvaro.work.webview.WebViewBase;
import com.tellelin.monitor.Monitor;

import java.net.URI;
import java.net.URISyntaxException;

public class MITMHelper
{
	public final static String PREFERENCES_FILENAME = "ctxmdx_preferences";
	private static final String IPV4_LOOPBACK = "127.0.0.1";
	private static final Logger m_looger = Logger.getLogger( MITMHelper.class.getName() );
	/**
	 * Set only after initializeForWH returns true and never cleared here, so a failed start is
	 * retried on the next call while a successful one is not repeated.
	 */
	private static boolean isMITMInitialized = false;

	public synchronized static void startMITM( ProfileData profile, DSClientExecutionContext context ) throws DeliveryServicesException
	{
		// An equality check, so devices both below and above KitKat skip all proxy work.
		if ( Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT )
		{
			// start proxy only if in AG mode and ClientCert is enabled
			if( ProfileHelper.isConnectedToAG( profile ) && profile.m_agInfo.isClientCertEnabled() )
			{
				try
				{
					// Parsed before the initialized check, so a malformed gateway address throws
					// even when the proxy is already running.
					URI agAddress = UriUtils.getURI( profile.m_agInfo.getAccessGatewayAddress() );

					if ( !isMITMInitialized )
					{
						m_looger.d( "initialize MITM for KITKAT device..." );


						// Installed before the helper is initialized, so sockets from
						// ClientCertSSLSocketFactory use the same key and trust managers as the
						// profile's HTTP client.
						ClientCertSSLSocketFactory.setKeyManager(	profile.getDSHttpClient( context ).getKeyManager() );
						ClientCertSSLSocketFactory.setTrustManager(	profile.getDSHttpClient( context ).getTrustManager() );

						SplitTunnelRules rules = new SplitTunnelRules(null);
						if ( Helper.initializeForWH( true,
													false,
													agAddress,
													UserAgentHelper.getUserAgentString(),
													context.getApplicationContext(),
													Utils.getMITMId(),
													null,
													true,
													true,
													rules,
													true ) )
						{
							isMITMInitialized = true;
							m_looger.d( "Successfully initialized MITM for SecureHub" );
						}
						else
						{
							m_looger.e( "Failed to initialize MITM for SecureHub" );
						}
					}
				}
				catch(URISyntaxException e )
				{
					m_looger.w( "AG address parsing failed" );
					e.printStackTrace();
					// Wraps the parse error so callers only handle DeliveryServicesException.
					throw new DeliveryServicesException( e );
				}
			}
		}
	}

	/**
	 * On KitKat, points the application at the local proxy and appends the proxy id
	 * to the web view's user agent.
	 */
	public synchronized static void hookWithProxy( Activity activity, WebViewBase webViewBase, WebView webView )
	{

		if ( Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT )
		{
			String id = Helper.getId();

			// With no id from the helper, neither the proxy setting nor the user agent is touched.
			if ( !TextUtils.isEmpty( id ) )
			{
				int port = Helper.getPort();

				// A port of -1 is treated as no usable port.
				if ( -1 != port )
				{
					// The cast requires the application context to be a Monitor; any other type
					// throws ClassCastException.
					BroadcastReceiver receiver = (( Monitor ) activity.getApplicationContext() ).getProxyChangeListener();

					if ( null != receiver )
					{
						if ( ProxySetup.setKitKatPlusProxy( receiver, activity.getApplicationContext(), IPV4_LOOPBACK, port ) )
						{
							// Changed only after the proxy setting succeeds; a space and the id
							// are appended, e.g. agent "UA" and id "X" give "UA X".
							webViewBase.setUserAgent( webView.getSettings().getUserAgentString() + " " + id );
							m_looger.d( "Proxy setting succeeded on KITKAT" );
						}
						else
						{
							m_looger.e( "Proxy setting failed on KITKAT" );
						}
					}
					else
					{
						m_looger.e( "Proxy setting failed on KITKAT, no BroadcastReceiver" );
					}
				}
			}


		}
	}
	public static boolean isInitialized()
	{
		return isMITMInitialized;
	}
}
