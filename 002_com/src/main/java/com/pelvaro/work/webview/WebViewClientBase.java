/*
 * Extends the platform web view client so that page events and client-certificate requests go to a
 * registered callback object, SSL errors raise accept, view and cancel dialogs backed by a shared
 * certificate manager, HTTP authentication prompts for two credentials, and links with non-web
 * schemes open in other apps. The dialogs chain into one another: the SSL warning leads to a
 * certificate view, which leads to a page-info view and back, and closing the certificate view
 * re-enters the SSL error check. Each dialog needs a live, non-finishing activity, so after
 * unRegisterActivity new SSL warnings and auth prompts are cancelled instead of shown. clean
 * dismisses the dialogs that are still held.
 */
package com.pelvaro.work.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.ClientCertRequestHandler;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClientClassicExt;
import android.widget.TextView;

import com.pelvaro.viewcertificate.CtxSslCertificate;
import com.pelvaro.work.activities.ActivitiesManager;
import com.pelvaro.work.authmanager.gui.credentialsgatherer.CredentialsGatherer;
import com.pelvaro.work.authmanager.gui.credentialsgatherer.UIBuilderCallback;
import com.pelvaro.work.certificatehandling.SSLCertificateManager;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.tellelin.R;

import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.HashMap;

public class WebViewClientBase extends WebViewClientClassicExt {

	private static final Logger m_logger = Logger.getLogger(WebViewClientBase.class);

	public static final String HTTPS_SCHEME = "https";

	public static final String HTTP_SCHEME = "http";

	/**
	 * Host for dialogs and outgoing intents; read through the synchronized getActivity and cleared
	 * by unRegisterActivity, so it can become null between callbacks.
	 */
	private Activity mActivity;

	/**
	 * Receiver of forwarded events; null after unRegisterActivity, in which case page events are
	 * dropped and the client-certificate methods try to refill it from the current activity.
	 */
	private IWebViewClientCallbacks mCallbacks;

	SSLCertificateManager mCertMgr;

	/**
	 * These three dialog fields are kept so clean can dismiss them; each holds the most recently
	 * shown dialog of its kind.
	 */
	private AlertDialog mSslAlertDialog;

	private AlertDialog mCertAlert;

	private AlertDialog mPageInfo;

	public interface IWebViewClientCallbacks {

		void onPageStarted(WebView view, String url, Bitmap favicon);

		void onPageFinished(WebView view, String url);

		void onReceivedClientCertRequest(WebView view, ClientCertRequestHandler handler, String host_and_port);

		void onReceivedClientCertRequest(WebView view, ClientCertRequest request);

		void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength);

	}

	public WebViewClientBase(Activity activity, IWebViewClientCallbacks callbacks) {
		this.mActivity = activity;
		// Acceptance decisions live in the shared SSLCertificateManager instance, not in this
		// client, so they are shared with other users of that manager.
		mCertMgr = SSLCertificateManager.getInstance();
		this.mCallbacks = callbacks;
	}

	/**
	 * Returns null when no activity is registered or it is finishing, so callers skip building
	 * dialogs on an activity that is going away; synchronized with unRegisterActivity so both see
	 * the field consistently.
	 */
	private synchronized Activity getActivity() {
		return (mActivity == null || mActivity.isFinishing()) ? null : mActivity;
	}

	/**
	 * Afterwards page events go nowhere, SSL and auth prompts are cancelled, and non-web links
	 * report not handled.
	 */
	public synchronized void unRegisterActivity() {
		mActivity = null;
		mCallbacks = null;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		// Forwarding happens after the base handling and is skipped when callbacks were cleared.
		if (mCallbacks != null) {
			mCallbacks.onPageStarted(view, url, favicon);
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		if (mCallbacks != null) {
			mCallbacks.onPageFinished(view, url);
		}
	}

	@Override
	public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
		// Captured as final so the Accept listener records exactly the certificate the user was
		// warned about.
		final SslCertificate sslCert = error.getCertificate();
		try {
			// Holding the client's lock keeps the acceptance check and dialog setup from
			// interleaving with unRegisterActivity.
			synchronized (this) {
				// Check whether the user of the containerized application has already provided an acceptance decision for the respective SSL error
				boolean isCertAccepted = mCertMgr.isCertificateAccepted(sslCert, error.getPrimaryError());
				// Not yet accepted: ask the user. Accept stores the certificate and proceeds, View
				// Cert opens the detailed view, and Cancel or dismissing the dialog cancels the
				// load. Already accepted: proceed with no prompt.
				if (isCertAccepted == false) {
					Activity activity = getActivity();
					if (activity != null) {
						m_logger.d("onReceivedSslError - Error: " + error.getPrimaryError());
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setTitle(R.string.invalid_certificate);
						builder.setMessage(R.string.ssl_warnings_header);
						builder.setIcon(android.R.drawable.ic_dialog_alert);
						builder.setPositiveButton(com.tellelin.R.string.strAccept, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Recording the certificate before proceeding lets the manager
								// report it as accepted when this method checks it again.
								mCertMgr.addAcceptedCertificate(sslCert);
								handler.proceed();
							}
						});
						builder.setNeutralButton(R.string.strViewCert, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The handler stays unanswered while the certificate view is open;
								// that view's OK or dismissal re-enters this method to ask again.
								showSslCertificateOnError(view, handler, error);
							}
						});
						builder.setNegativeButton(R.string.strCancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								handler.cancel();
								dialog.cancel();
							}
						});
						builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								handler.cancel();
							}
						});
						mSslAlertDialog = builder.show();
					} else {
						// With no usable activity nothing can ask the user, so the load is
						// refused.
						handler.cancel();
					}
				} else {
					handler.proceed();
				}
			}
		} catch (DeliveryServicesException e) {
			m_logger.e(e.getMessage());
			m_logger.e("Error code: " + e.getErrorCode().toString());
			// This error code means the manager does not permit accepting the untrusted
			// certificate; the dialog then offers only OK, which cancels, and View Cert, with no
			// way to proceed.
			if (e.getErrorCode() == AsyncTaskStatus.StatusErrorUntrustedCertAcceptNotAllowed) { // error accept not allowed
				m_logger.d("onReceivedSslError - Error: " + error.getPrimaryError());
				Activity activity = getActivity();
				if (activity != null) {
					m_logger.d("onReceivedSslError - Error: " + error.getPrimaryError());
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle(com.tellelin.R.string.certNotTrustedDialogTitle);
					builder.setMessage(com.tellelin.R.string.certAcceptNotAllowedDialogMessage);
					builder.setIcon(android.R.drawable.ic_dialog_alert);
					builder.setPositiveButton(com.tellelin.R.string.strOk, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							handler.cancel();
							dialog.cancel();
						}
					});
					builder.setNeutralButton(R.string.strViewCert, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showSslCertificateOnError(view, handler, error);
						}
					});
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							handler.cancel();
						}
					});
					mSslAlertDialog = builder.show();
				} else {
					handler.cancel();
				}
			}
			handler.cancel();
		}
	}

	/**
	 * Displays SSL error(s) dialog.
	 *
	 * @param view
	 *            The WebView that is initiating the callback.
	 * @param handler
	 *            An SslErrorHandler object that will handle the user's
	 *            response.
	 * @param error
	 *            The SSL error object.
	 */
	protected void showSslCertificateOnError(final WebView view, final SslErrorHandler handler, final SslError error) {
		Activity activity = getActivity();
		if (activity != null) {
			final SslCertificate certificate = error.getCertificate();
			View certificateView = null;
			try {
				m_logger.d("Calling reflection field for mX509Certificate");
				// The X509 certificate is read from a private field of the platform SslCertificate
				// by reflection so the view can show more detail; if the field is absent or
				// unreadable, certificateView stays null and the fallback below inflates the view
				// without it.
				Field mX509CertField = certificate.getClass().getDeclaredField("mX509Certificate"); 
				mX509CertField.setAccessible(true);
				final X509Certificate x509Certificate = (X509Certificate) mX509CertField.get(certificate);	
				certificateView = CtxSslCertificate.inflateCertificateView(activity, certificate, x509Certificate);			
			} catch (NoSuchFieldException e) {			
				m_logger.d("Field not found");
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			if(certificateView == null){
				certificateView = CtxSslCertificate.inflateCertificateView(activity, certificate, null);
			}
	
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.certNotTrustedDialogTitle);
			builder.setView(certificateView);
			// The icon is picked from the SSL error and the inflated view rather than fixed.
			builder.setIcon(CtxSslCertificate.getIcon(error, activity, certificateView));
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// since invalid cert accept not allowed error handled in the onReceivedSslError method if code flows to this step then no need to check whether invalid cert accept allowed or not
					onReceivedSslError(view, handler, error);
				}
			});
			builder.setNeutralButton(R.string.page_info_view, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showPageInfo(view, handler, error);
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Dismissing behaves like OK: it returns to the SSL warning, where the handler
					// is finally answered.
					onReceivedSslError(view, handler, error);
				}
			});
			mCertAlert = builder.show();
		}
	}

	/**
	 * Shows the address of the page that raised the SSL error; both OK and dismissing go back to
	 * the certificate view, so the user always returns through it to the SSL warning.
	 */
	protected void showPageInfo(final WebView view, final SslErrorHandler handler, final SslError error) {
		Activity activity = getActivity();
		if (activity != null) {
			View pageInfoView = LayoutInflater.from(
					new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog)).inflate(
					R.layout.page_info, null);
	
			String url = error.getUrl() == null ? "" : error.getUrl();
			String parsedUrl = url;
			if (!TextUtils.isEmpty(url)) {
				try {
					URL urlToParse = new URL(url);
					StringBuilder sb = new StringBuilder(urlToParse.getProtocol());
					sb.append("://");
					sb.append(urlToParse.getHost());
					if (!TextUtils.isEmpty(urlToParse.getPath())) {
						sb.append(urlToParse.getPath());
					}
					parsedUrl = sb.toString();
				} catch (MalformedURLException e) {
					parsedUrl = "";
				}
			}
			((TextView) pageInfoView.findViewById(R.id.address)).setText(parsedUrl);
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.page_info);
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setView(pageInfoView);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showSslCertificateOnError(view, handler, error);
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showSslCertificateOnError(view, handler, error);
				}
			});
			mPageInfo = builder.show();
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Returning false lets the WebView load http and https itself, as well as anything without
		// a scheme. Other schemes are sent out as an ACTION_VIEW intent, and true is returned only
		// if an activity was started, so an unhandled scheme falls back to the WebView.
		Uri uri = Uri.parse(url);

		if (uri != null && !TextUtils.isEmpty(uri.getScheme())) {
			String scheme = uri.getScheme();
			if (HTTP_SCHEME.equalsIgnoreCase(scheme) || HTTPS_SCHEME.equalsIgnoreCase(scheme)) {
				return false;
			} else {
				// Non-web schemes are handed to other apps
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);				
				return startActivity(intent);
			}
		}
		return false;
	}

	/**
	 * Reports whether the intent was launched: false when there is no usable activity or when no
	 * app handles the intent, the latter swallowed by the empty catch.
	 */
	private boolean startActivity(Intent intent) {
		boolean activityFound = false;
		try {
			if (getActivity() != null) {
				getActivity().startActivity(intent);
				activityFound = true;
			}
		} catch (ActivityNotFoundException e) {			
		}

		return activityFound;
	}

	/**
	 * Dismisses the last SSL warning, certificate view and page-info dialog if any were shown.
	 */
	public void clean() {
		if (mSslAlertDialog != null) {
			mSslAlertDialog.dismiss();
		}
		if (mCertAlert != null) {
			mCertAlert.dismiss();
		}
		if (mPageInfo != null) {
			mPageInfo.dismiss();
		}
	}

	@Override
	public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, final String host, final String realm) {
		final Activity activity = this.getActivity();
		if (activity != null) {
			m_logger.d("onReceivedHttpAuthRequest displaying auth dialog");

			// The prompt is the sign-in string, the host and, when given, the realm in quotes;
			// host h and realm R give the sign-in text followed by h "R".
			StringBuilder msg = new StringBuilder(activity.getString(R.string.signInWebView)).append(" ").append(host);
			if (!TextUtils.isEmpty(realm)) {
				msg.append(" \"").append(realm).append("\"");
			}

			// The gatherer returns the two entered fields under the keys CollectFirstEditText and
			// CollectSecondEditText, which are passed to proceed as username and password;
			// cancelling answers the handler with cancel.
			UIBuilderCallback builderCallback = new UIBuilderCallback() {

				@Override
				public void onPositiveButton(HashMap<String, String> results) {
					handler.proceed(results.get("CollectFirstEditText"), results.get("CollectSecondEditText"));
				}

				@Override
				public void onCancel() {
					handler.cancel();
				}

			};

			CredentialsGatherer.collectUserInputOnUIThread(activity,
					R.string.signInButtonWebView,
					2,
					null, null, 10, msg.toString(), false,
					R.string.strConnect, R.string.strCancel, builderCallback, null);

		} else {
			m_logger.d("onReceivedHttpAuthRequest activity is finishing");
			// Without a live activity the challenge cannot be shown, so it is refused.
			handler.cancel();
		}
	}

	@Override
	public void onReceivedClientCertRequest(WebView view, ClientCertRequestHandler handler, String host_and_port) {
		// When callbacks were cleared, the current activity from ActivitiesManager is adopted if
		// it implements the callback interface and kept for later requests. If none is found,
		// calling through the null field throws and the catch cancels the request, as it does for
		// any failure in the callback.
		try {
			if (mCallbacks == null) {
				final Activity activityIfAvailable = ActivitiesManager.getInstance().getActivityIfAvailable();
				if (activityIfAvailable instanceof IWebViewClientCallbacks) {
					mCallbacks = (IWebViewClientCallbacks) activityIfAvailable;
				}
			}
			mCallbacks.onReceivedClientCertRequest(view, handler, host_and_port);
		} catch (Exception e1) {
			e1.printStackTrace();
			handler.cancel();
		}
	}

	@Override
	public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
		// Same lookup and fallback as the handler-based variant above, for the ClientCertRequest
		// form; any failure cancels the request.
		try {
			if (mCallbacks == null) {
				final Activity activityIfAvailable = ActivitiesManager.getInstance().getActivityIfAvailable();
				if (activityIfAvailable instanceof IWebViewClientCallbacks) {
					mCallbacks = (IWebViewClientCallbacks) activityIfAvailable;
				}
			}
			mCallbacks.onReceivedClientCertRequest(view, request);
		} catch (Exception e1) {
			e1.printStackTrace();
			request.cancel();
		}
	}

}
