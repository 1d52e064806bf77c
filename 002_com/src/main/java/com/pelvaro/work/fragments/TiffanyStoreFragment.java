/*
 * Hosts an app-store web page inside a WebView for a profile whose server type is MAM_TYPE or
 * MAM_MDM_TYPE. After onActivityCreated builds the WebView wrapper and shows a connecting spinner,
 * an AllInOneActivity host is asked to load the store, which comes back through loadIntoWebView
 * with a secure URL and headers. Page callbacks update and hide the spinner, client-certificate
 * requests are answered with the AG user certificate, and load errors go to showErrorMessageBox.
 * That method picks a dialog or tab switch by result status and may sign the user out or prompt a
 * new sign-in.
 */
package com.pelvaro.work.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ClientCertRequest;
import android.webkit.ClientCertRequestHandler;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.pelvaro.work.ActionBarFragmentUICallback;
import com.pelvaro.work.ServerType;
import com.pelvaro.work.activities.AllInOneActivity;
import com.pelvaro.work.activities.SignInActivity;
import com.pelvaro.work.activities.params.SignInActivityParams;
import com.pelvaro.work.analytics.AnalyticsHelper;
import com.pelvaro.work.authcontroller.AuthManagerSingleton;
import com.pelvaro.work.authcontroller.AuthManagerUtility;
import com.pelvaro.work.common.ClientCertificate;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.customviews.CustomDialog;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileController;
import com.pelvaro.work.profile.ProfileControllerConstants;
import com.pelvaro.work.util.DeviceUtils;
import com.pelvaro.work.util.httputilities.TiffanyStoreSecureUrl;
import com.pelvaro.work.webview.WebChromeClientBase;
import com.pelvaro.work.webview.WebViewBase;
import com.pelvaro.work.webview.WebViewClientBase;
import com.tellelin.R;
import com.tellelin.enroll.EnrollClient;

import java.net.URL;

public class TiffanyStoreFragment  extends ActionBarFragmentUICallback
																	implements WebViewClientBase.IWebViewClientCallbacks, WebChromeClientBase.IWebChromeClientCallbacks
{
	private static final Logger m_logger = Logger.getLogger(TiffanyStoreFragment.class);

	private WebView m_webView;
	private TextView m_spinner;
	private boolean m_isActivityCreated;
	private WebViewBase m_webViewBase;
	private WebViewClientTiffanyStore m_webViewClient;


	/**
	 * Packs the title string resource, the profile row id and the server type into the argument
	 * bundle; getProfileRowId later reads the row id back under the same key.
	 */
	public static TiffanyStoreFragment newInstance(int profileRowId,final ServerType type)
	{
		TiffanyStoreFragment fragment = new TiffanyStoreFragment();
		Bundle arguments = new Bundle();
		arguments.putInt("fragment_title_id", R.string.nav_menu_apps);
		arguments.putInt("accountDBRowIdIntentKey", profileRowId);
		arguments.putSerializable("server_type", type);
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Fails fast with an AssertionError for any other server type, before the screen view is
		// reported.
		if (this.mServerType != ServerType.MAM_TYPE && this.mServerType != ServerType.MAM_MDM_TYPE)
		{
			// this fragment should only be created for MAM devices
			throw new AssertionError();
		}

		AnalyticsHelper.sendScreenView("WorxStore");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_tiffany_store, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		m_logger.d("onActivityCreated()");

		super.onActivityCreated(savedInstanceState);
		// Stays true until onDestroy, which lets callers check through isActivityCreated whether
		// the WebView wrapper exists yet.
		m_isActivityCreated = true;
		CookieManager.setAcceptFileSchemeCookies(true);

		// Set up WebView
		m_webView = getView().findViewById(R.id.tiffany_store_webview);
		// The client subclass rewrites store.html URLs; WebViewBase wires it and this fragment's
		// client and chrome callbacks to the WebView.
		m_webViewClient = new WebViewClientTiffanyStore(getActivity(), this);
		m_webViewBase = new WebViewBase(m_webView, getActivity(), m_webViewClient, this, this);
		m_spinner = (TextView) getView().findViewById(R.id.tiffany_store_spinner);

		// Show spinner till webview loads
		showSpinner();

		// If this Fragment is hosted in AllInOneActivity, let that activity load the store now that the fragment is created
		if (mActivity instanceof AllInOneActivity)
		{
			m_logger.d("Loading URL in the web view of tiffany fragment");
			AllInOneActivity activity = (AllInOneActivity) mActivity;
			// Load is deferred to the host activity only here, after the views exist, because
			// loadIntoWebView needs m_webViewBase to be set.
			activity.loadStoreUrlIfPossible();
		}
	}

	/**
	 * Reports whether onActivityCreated has run and onDestroy has not run since.
	 */
	public boolean isActivityCreated()
	{
		return m_isActivityCreated;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		m_webViewBase.onResume();
	}

	@Override
	public void onDestroy()
	{
		m_webViewBase.onDestroy();
		m_isActivityCreated = false;
		super.onDestroy();
	}

	private int getProfileRowId()
	{
		// Returns -1 when the arguments have no row id.
		return this.getArguments().getInt("accountDBRowIdIntentKey", -1);
	}

	/**
	 * Requires onActivityCreated to have run, since m_webViewBase is only created there.
	 */
	public void loadIntoWebView(String url)
	{
		m_logger.d("load Secure Hub store into webView");

		// Prepare Store URL with its headers
		TiffanyStoreSecureUrl secureUrl = TiffanyStoreSecureUrl.getSecureUrl(this.getContext(), url);

		// Load URL into WebView
		m_webViewBase.load(secureUrl.getUrl(), secureUrl.getHeaders());
	}

	/**
	 * Stops the animation on the spinner's top compound drawable (index 1 is the top of left, top,
	 * right, bottom) before hiding the view.
	 */
	public void onStoreLoaded()
	{
		((AnimationDrawable) m_spinner.getCompoundDrawables()[1]).stop();
		this.dismissSpinner();
	}

	public void dismissSpinner()
	{
		if (m_spinner != null)
			m_spinner.setVisibility(View.GONE);
	}

	/**
	 * Does nothing before onActivityCreated has found the spinner view; otherwise shows the
	 * connecting text and starts the same top-drawable animation that onStoreLoaded stops.
	 */
	public void showSpinner()
	{
		if (m_spinner == null)
			return;

		m_spinner.setText(getResources().getString(R.string.storeConnecting));
		m_spinner.setVisibility(View.VISIBLE);
		((AnimationDrawable) m_spinner.getCompoundDrawables()[1]).start();
	}

	/**
	 * Only acts when hosted by AllInOneActivity: switches to the my-apps fragment, then launches
	 * sign-in in NOT_DEFINED mode if the cached logon status for the active store is false.
	 */
	private void showFavoritesTab()
	{
		if (!(mActivity instanceof  AllInOneActivity))
		{
			return;
		}

		((AllInOneActivity)mActivity).setMyAppsFragment();

		// check if user is logged in.
		boolean isAuthenticated = AuthManagerUtility.getCachedLogonStatus(AuthManagerSingleton.getActiveStoreId());
		m_logger.d("user is authenticated = "+ isAuthenticated);
		if(!isAuthenticated)
		{
			SignInActivityParams signInActivityParams = new SignInActivityParams(((AllInOneActivity)mActivity).getProfileId(), true, SignInActivity.SignInMode.NOT_DEFINED);

			// prompt user to log-in
			Intent signInIntent = SignInActivity.getLaunchIntent(mActivity, signInActivityParams);
			startActivity(signInIntent);
		}
	}

	// handle Error message dialog cancel buttons
	public void showErrorMessageBox(com.pelvaro.work.Result errorResult)
	{
		// Dispatch by status: null shows the generic retry dialog; a rejected certificate only
		// switches tabs; a wiped device does nothing; a certificate mismatch logs off in the
		// background and still shows the dialog below; any other status shows the dialog only.
		m_logger.i("showErrorMessageBox() : "+(errorResult != null ? errorResult.getStatus() : null));
		if (errorResult == null)
		{
			showErrorMessageGeneric();
			return;
		}
		// if the cert is rejected by user, then switch to favorite apps tab.
		else if(errorResult.asyncTaskResult == AsyncTaskStatus.StatusSSLCertificateRejected)
		{
			showFavoritesTab();
			return;
		}
		else if(errorResult.asyncTaskResult == AsyncTaskStatus.StatusErrorDeviceStatusWiped)
		{
			return;
		}
		else if(errorResult.getStatus() == AsyncTaskStatus.StatusSSLCertificateMismatchError)
		{
			// Log-off runs on a separate thread so the dialog is not held up by it; failures are
			// only logged.
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					DSClientExecutionContext dsClientExecutionContext = new DSClientExecutionContext((AllInOneActivity) mActivity,mActivity.getApplicationContext());
					try {
						ProfileController.getInstance(mActivity.getApplicationContext(),((AllInOneActivity)mActivity).getProfileId()).doOperation(dsClientExecutionContext, ProfileControllerConstants.LOG_OFF);
					}
					catch (DeliveryServicesException e)
					{
						m_logger.e("DeliveryServicesException : ",e);
					}

				}
			});
			t.start();

		}

		final CustomDialog.CustomDialogListener customDialogListener  = new CustomDialog.CustomDialogListener() {



			@Override
			public void onDialogCanceled()
			{
				// For a certificate mismatch, canceling starts an ONLINE_ONLY sign-in with request
				// code 10000 and then switches to the favorites tab.
				if(errorResult.getStatus() == AsyncTaskStatus.StatusSSLCertificateMismatchError)
				{
                    SignInActivityParams signInActivityParams = new SignInActivityParams(((AllInOneActivity)mActivity).getProfileId(),true,SignInActivity.SignInMode.ONLINE_ONLY);
                    Intent signInIntent = SignInActivity.getLaunchIntent(mActivity, signInActivityParams);
					startActivityForResult(signInIntent,10000);
                    showFavoritesTab();
				}
				else
				{
                    showFavoritesTab();
                }
            }

			@Override
			public void onClick(DialogInterface dialog, int buttonIndex) {
				// OK on a mismatch starts an ONLINE_ONLY sign-in without a result; a missing
				// profile starts re-enrollment; every other status switches to the favorites tab.
				if (errorResult.getStatus() == AsyncTaskStatus.StatusSSLCertificateMismatchError) {
					SignInActivityParams signInActivityParams = new SignInActivityParams(((AllInOneActivity) mActivity).getProfileId(), true, SignInActivity.SignInMode.ONLINE_ONLY);
					Intent signInIntent = SignInActivity.getLaunchIntent(mActivity, signInActivityParams);
					startActivity(signInIntent);
					showFavoritesTab();
				} else if (errorResult.getStatus() == AsyncTaskStatus.StatusProfileNotFound) {
					m_logger.i("Profile has been deleted, showing FTU screen");
					EnrollClient.startReEnrollment(mActivity);
				}
				else
                {
                    showFavoritesTab();
                }
			}};

		// Title stays null unless the error text equals the no-connection string or the status is
		// a certificate mismatch; getErrorString is read again for the message.
		String errorTitle = null;
		if(errorResult.getErrorString(mActivity) != null && errorResult.getErrorString(mActivity).equals(getString(R.string.noInternetConnection)))
			errorTitle = getString(R.string.noInternet);
		else if(errorResult.getStatus() == AsyncTaskStatus.StatusSSLCertificateMismatchError)
			errorTitle = getString(R.string.titleSSLConnectionFailed);
		CustomDialog errorDialog = new CustomDialog(getActivity(), errorTitle, errorResult.getErrorString(mActivity), R.string.strOk, -1, -1, -1, customDialogListener, false);
		// setCancelable(true) is only called for statuses other than a certificate mismatch.
		if(errorResult.getStatus() != AsyncTaskStatus.StatusSSLCertificateMismatchError)
			errorDialog.setCancelable(true);
		errorDialog.setCanceledOnTouchOutside(false);
		// Routing dialog cancel into onDialogCanceled makes a back-key cancel take the same path
		// as the listener's own cancel handling.
		errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				customDialogListener.onDialogCanceled();
			}
		});
		errorDialog.show();
	}

	/**
	 * Used when no result is available; offers try-again and cancel buttons.
	 */
	private void showErrorMessageGeneric()
	{
		final  CustomDialog.CustomDialogListener customDialogListener  = new CustomDialog.CustomDialogListener() {
			@Override
			public void onClick(DialogInterface dialog, int buttonIndex) {
				// The listener takes no action for the positive try-again button; any other button
				// switches to the favorites tab.
				if( buttonIndex != DialogInterface.BUTTON_POSITIVE)
				{
					showFavoritesTab();
				}

			}

			@Override
			public void onDialogCanceled() {
				showFavoritesTab();
			}};

		String title = getResources().getString(R.string.storeErrorTitle);
		String message = getResources().getString(R.string.storeErrorMsg);

		CustomDialog errorDialog = new CustomDialog(getActivity(), title, message, R.string.try_again_button, -1, R.string.cancel, -1, customDialogListener, true);
		errorDialog.setCancelable(true);
		errorDialog.setCanceledOnTouchOutside(false);
		errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				customDialogListener.onDialogCanceled();
			}
		});
		errorDialog.show();

	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		// Moves the spinner text from connecting to loading once the page begins loading.
		m_spinner.setText(getResources().getString(R.string.storeLoading));
	}

	@Override
	public void onPageFinished(WebView view, String url)
	{
		// remove the spinning progress bar for old versions of the server
		if (!WorkUtils.isServerMidasOrNewer())
		{
			m_spinner.setVisibility(View.GONE);
		}

		// give the focus to the web view if it doesn't have it yet
		if (view.getParent() != null && !view.hasFocus())
		{
			// Focus is only requested while the WebView is still attached to a parent and does not
			// already have focus.
			view.requestFocus(View.FOCUS_DOWN|View.FOCUS_UP);
		}
	}

	// Supplies the AG user certificate when the web site asks for a client certificate.
	@Override
	public void onReceivedClientCertRequest(WebView view, ClientCertRequestHandler handler, String host_and_port)
	{
		// This overload and the ClientCertRequest one below follow the same rule: proceed only
		// when a certificate with a private key was found, otherwise cancel so the request does
		// not hang.
		m_logger.d("onReceivedClientCertRequest (3), host_and_port="+host_and_port);
		// supply cert to the caller.
		ClientCertificate clientCertificate = null;
		try
		{
			clientCertificate = TellelinHelper.getAGUserCertificate(mActivity);
		}
		catch (DeliveryServicesException e)
		{
			// A lookup failure is only logged; the null certificate then leads to cancel below.
			m_logger.e("AG User Certificate not found (3): " + e.getMessage());
		}
		if (clientCertificate != null && clientCertificate.getPrivateKey() != null)
		{
			handler.proceed(clientCertificate.getPrivateKey(), clientCertificate.getCertificateChain());
		}
		else
		{
			handler.cancel();
		}
	}

	@Override
	public void onReceivedClientCertRequest(WebView view, ClientCertRequest clientCertRequest)
	{
		m_logger.d("onReceivedClientCertRequest (2)");

		// supply cert to the caller.
		ClientCertificate clientCertificate = null;
		try
		{
			clientCertificate = TellelinHelper.getAGUserCertificate(mActivity);
		}
		catch (DeliveryServicesException e)
		{
			m_logger.e("AG User Certificate not found (2): " + e.getMessage());
		}
		// A certificate without a private key is treated the same as no certificate.
		if(clientCertificate != null && clientCertificate.getPrivateKey() != null)
		{
			clientCertRequest.proceed(clientCertificate.getPrivateKey(), clientCertificate.getCertificateChain());
		}
		else
		{
			clientCertRequest.cancel();
		}
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress)
	{
	}

	/**
	 * Returns false without starting anything when the host activity is null or finishing;
	 * otherwise starts the chooser with request code 99 and returns true.
	 */
	@Override
	public boolean startFileChooserActivityForResult(String[] acceptTypes, String capture, int requestCodeForWebView)
	{
		Activity hostActivity = getActivity();
		Boolean bResult = false;
		if (hostActivity != null && ! hostActivity.isFinishing() )
		{
			Intent fileChooserIntent = WebChromeClientBase.getFileChooserIntent(hostActivity, acceptTypes, capture);
			// request code for the file chooser
			startActivityForResult(fileChooserIntent, 99);
			bResult = true;
		}

		return bResult;
	}

	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
	{
		FragmentActivity hostActivity = getActivity();
		if (hostActivity == null)
		{
			return;
		}

		// downloads are not supported
		Toast.makeText(hostActivity, getString(R.string.downloadNotSupportedToast), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}

	//--------------------------------------------------------------------------------
	//
	// WebViewClientTiffanyStore subclass
	//
	public static class WebViewClientTiffanyStore extends WebViewClientBase
	{
		public WebViewClientTiffanyStore(Activity hostActivity, IWebViewClientCallbacks callbacks)
		{
			super(hostActivity, callbacks);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			try
			{
				URL urlObj = new URL(url);

				String protocol = urlObj.getProtocol();
				// Only http and https URLs are considered for the rewrite; any other scheme goes
				// straight to the base class.
				if (protocol != null && ("http".equals(protocol) || "https".equals(protocol)))
				{
					if (urlObj.getFile() != null && urlObj.getFile().endsWith("store.html"))
					{
						String typeStr = null;
						if (DeviceUtils.isTablet())
						{
							typeStr = "other";
						}
						else
						{
							typeStr = "phone";
						}

						// add the source, type and re-load the URL
						String modifiedUrl = urlObj + "?src=wk&type=" + typeStr ;
						m_logger.d( "modifiedUrl = " + modifiedUrl);
						view.loadUrl(modifiedUrl);
						return true; // indicates that we have handled the URL in the application
					}
				}
			}
			catch (Exception e)
			{
				// ignore
			}

			return super.shouldOverrideUrlLoading( view, url );
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			// Only adds logging before the base class handles the error.
			m_logger.d( "onReceivedError(), errorCode=" + errorCode + ", description=" + description + ", failingUrl=" + failingUrl );
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}
}
