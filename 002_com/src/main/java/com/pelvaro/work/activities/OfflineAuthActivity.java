/*
 * Hosts the offline sign-in screens and relays what the user enters to the shared
 * AuthControllerPresenterImpl singleton. onCreate reads the screen data and an optional Messenger
 * from the launching intent. Each onResume registers this activity as the presenter's view and
 * asks it which screen to show; the presenter answers through the show*Fragment callbacks. Entered
 * credentials go to validate, which runs doAuth on a background thread, and the outcome comes back
 * through onValidationComplete. That method either shows an error in the current fragment or sets
 * a result intent and finishes. A back press posts a runnable that cancels the pending auth
 * through the Messenger and finishes with a BackPressed result.
 */
package com.pelvaro.work.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pelvaro.work.UICallbackActivity;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventHandler;
import com.pelvaro.work.authcontroller.AuthToUIData;
import com.pelvaro.work.authcontroller.UiToAuthData;
import com.pelvaro.work.customviews.CustomDialog;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.fingerprint.FingerprintAuthFragment;
import com.pelvaro.work.fingerprint.TouchIDHelper;
import com.pelvaro.work.fragments.AuthFragment;
import com.pelvaro.work.fragments.NumericPinFragment;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.presenters.impl.AuthControllerPresenterImpl;
import com.pelvaro.work.shareddevice.SharedDevice;
import com.pelvaro.work.shareddevice.SharedDeviceLogoffHelper;
import com.pelvaro.work.util.DeviceUtils;
import com.pelvaro.work.views.IAuthView;
import com.pelvaro.work.x1fragments.AuthFragments;
import com.tellelin.R;
import com.tellelin.android.util.Utils;

public class OfflineAuthActivity extends UICallbackActivity implements
		IAuthView,
		NumericPinFragment.INumericPinFragmentCallbacks,
		AuthFragments.PassLoginInformation,
		FingerprintAuthFragment.ITouchFragmentCallbacks
{
	/**
	 * The fragment tags are the only link between calls: showNumericFragment, getAuthFragment,
	 * showKeyboard and onPause all look fragments up by these tags, so a fragment added under
	 * another tag would be invisible to them.
	 */
	private static final String NUMERIC_UNIQUE_KEY_FRAGMENT_TAG = "numericPasswordFetchFragment";
	private static final String MULTIPLE_FIELD_AUTHENTICATION_FRAGMENT_TAG = "multipleFieldAuthenticationFragment";
	private static final String FP_FRAGMENT_TAG = "fingerPrintFragment";
	private static final Logger m_logger = Logger.getLogger(OfflineAuthActivity.class.getSimpleName());
	/**
	 * -1 means no profile is known; it stays -1 when the intent carries no AuthToUIData, and
	 * signonNewSharedUser then does nothing.
	 */
	private int m_profileRowId = -1;
    /**
     * Optional channel back to whoever started the offline auth; when null, cancelExistingAuth
     * sends nothing and doAuth receives false for its messenger flag.
     */
    private Messenger m_AuthMessenger = null;
    private AuthControllerPresenterImpl m_AuthControllerPresenter = null;
	/**
	 * Records the mode from the most recent show*Fragment call; the alphanumeric path uses it to
	 * update a visible fragment in place.
	 */
	private AuthToUIData.DisplayMode m_displayMode;
	private AuthToUIData m_offlineAuthData;

	/**
	 * Created during field initialisation, so it binds to the looper of the thread building the
	 * activity, and the posted runnable runs there rather than inside the calling frame.
	 */
	private Handler mAuthCancelHandler = new Handler();

	/**
	 * Posted by both back paths; onResume removes any pending copy, so returning to the foreground
	 * before it runs keeps the activity alive.
	 */
	private Runnable mRunnable = new Runnable () {
		@Override
		public void run() {
			m_logger.d("Executing auth cancel runnable.");
			// The cancel message must go out before finishing so the waiting controller is
			// released rather than left expecting a result.
			cancelExistingAuth();
			cleanStackAndExitApp();
		}
	};

	/**
	 * Handed to the presenter in showScreen; both cancelling and clicking the dialog take the same
	 * path, so dismissing it cannot skip the follow-up.
	 */
	CustomDialog.CustomDialogListener customDialogListener = new CustomDialog.CustomDialogListener() {
		@Override
		public void onDialogCanceled() {
			// Shared devices switch to a new user; other devices start the PIN reset without the
			// network check that the forgot-PIN button applies.
			if (SharedDevice.isXMESharedDevice(OfflineAuthActivity.this)) {
				m_logger.d("OfflinePassword max attempts reached for XME Shared Device");
				signonNewSharedUser();
			} else {

				// Start reset password flow
				m_logger.d("OfflinePassword max attempts reached.");
				resetPinFromOfflineAuth(false);
			}
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (SharedDevice.isXMESharedDevice(OfflineAuthActivity.this)) {
				m_logger.d("OfflinePassword max attempts reached for XME Shared Device");
				signonNewSharedUser();
			} else {

				// Start reset password flow
				m_logger.d("OfflinePassword max attempts reached.");
				resetPinFromOfflineAuth(false);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		m_logger.i("onCreate called");
		// requestWindowFeature must come before setContentView, otherwise the platform throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.background_screen);
		Intent i = getIntent();
		Bundle bundle = i.getExtras();

		m_AuthControllerPresenter = AuthControllerPresenterImpl.getInstance();
		m_AuthControllerPresenter.setAuthView(this);

		if (bundle != null) {
			m_logger.d("getting data for ofline auth activity" + " : ");
			try {
				// A failed read is only logged, leaving m_offlineAuthData null, which later yields
				// profile id -1 and a null screen request to the presenter.
				m_offlineAuthData = (AuthToUIData) i.getParcelableExtra("OfflineAuthData");
			} catch (Exception ex) {
				m_logger.e("Error in getParcel" + " : ", ex);
			}
			// The Messenger is optional; its absence changes which extras the result intents
			// carry.
			if (bundle.getParcelable("X1AuthControllerHandlerObject") != null) {
				m_AuthMessenger = (Messenger)bundle.getParcelable("X1AuthControllerHandlerObject");

			} else {
				m_AuthMessenger = null;
			}

			m_profileRowId = m_offlineAuthData == null ? -1 : m_offlineAuthData.getProfileRowId();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		m_logger.i("onResume called");

		// Re-fetched in case it is null, and the view is registered again on every resume, because
		// successful validation sets the presenter's view to null.
		if (m_AuthControllerPresenter == null) {
			m_AuthControllerPresenter = AuthControllerPresenterImpl.getInstance();
		}
		m_AuthControllerPresenter.setAuthView(this);

		// Asks the presenter on every resume, so the screen shown is decided again after rotation
		// or after returning from another activity.
		showScreen(m_offlineAuthData);
		mAuthCancelHandler.removeCallbacks(mRunnable);
		overridePendingTransition(R.animator.activity_fade_in_animation, R.animator.activity_fade_out_animation);
	}

	@Override
	protected void onPause() {
		super.onPause();
		m_logger.i("onPause called");

		// CXM-48276: on API 26 phones in landscape, hide the numeric keypad when pausing.
		FragmentManager fragmentManager = getSupportFragmentManager();
		// Only on phones running API 26 in landscape, and only while the numeric fragment exists,
		// is the keyboard hidden explicitly before pausing; it matches the forced show in
		// showKeyboard.
		if (!DeviceUtils.isTablet() && Build.VERSION.SDK_INT == Build.VERSION_CODES.O && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE &&
				fragmentManager.findFragmentByTag(NUMERIC_UNIQUE_KEY_FRAGMENT_TAG) != null) {
			m_logger.d("CXM-48276: API=26 and landscape view - hide keyboard");

			EditText hiddenEditText = (EditText) findViewById(R.id.hiddenEditText);
			InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(hiddenEditText.getWindowToken(), 0);
		}

		overridePendingTransition(R.animator.activity_fade_in_animation, R.animator.activity_fade_out_animation);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the fingerprint attempt count so a later instance starts again from zero.
		TouchIDHelper.resetFingerPrintAttempts();
		m_logger.i("onDestroy called");
	}

	/**
	 * Sends a Message with what = -1 to the controller; credentials are cleared only if the send
	 * succeeds, so a RemoteException leaves them in place.
	 */
	private void cancelExistingAuth() {
		m_logger.d("Cancelling existing auth");
		if (m_AuthMessenger != null) {
			Message exitMessage = Message.obtain();
			exitMessage.what = -1;
			try {
				m_AuthMessenger.send(exitMessage);
				m_AuthControllerPresenter.clearCredentials();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	private void cleanStackAndExitApp() {
		// The intent is not started here; it is returned as result data to the activity that
		// launched this one, with BackPressed marking the exit as a user cancel.
		Intent i = new Intent(this, SignInActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		//Set the return code on back key press.
		i.putExtra("BackPressed", true);
		setResult(RESULT_OK, i);
		finish();
	}

	public void showScreen(AuthToUIData authToUIData) {
		m_logger.d("showScreen called");
		// Always requests offline mode and passes the max-attempts dialog listener, so the
		// presenter can attach it to any error dialog it shows.
		m_AuthControllerPresenter.showScreen(authToUIData, AuthControllerPresenterImpl.DO_OFFLINE_AUTH, customDialogListener);
	}

	@Override
	public void showNumericFragment(AuthToUIData.DisplayMode displayMode, int passwordLength, int returnCode, String linkString, String username)
	{
		// Overload without the email-flow flag; it delegates with false.
		showNumericFragment(displayMode, passwordLength, returnCode, linkString, username, false);
	}

	@Override
	public void showNumericFragment(AuthToUIData.DisplayMode displayMode,
			int passwordLength, int returnCode, String linkString,
			String username, boolean useEmailFlow)
	{
		m_displayMode = displayMode;
		m_logger.i("showNumericFragment called");

		FragmentManager fragmentManager = getSupportFragmentManager();
		NumericPinFragment numPinFragment = (NumericPinFragment)fragmentManager.findFragmentByTag(NUMERIC_UNIQUE_KEY_FRAGMENT_TAG);
		// A numeric fragment that is already visible is reset and reused rather than replaced, so
		// the keypad does not flicker between attempts.
		boolean isNumericFragmentVisible = (numPinFragment != null && numPinFragment.isVisible());

		if(isNumericFragmentVisible)
		{
			m_logger.i("showNumericFragment called - updating existing fragment");
			numPinFragment.reset();
			Bundle args = numPinFragment.getArguments();
			args.putBoolean("charlotteError", useEmailFlow);
		}
		else
		{
			m_logger.i("showNumericFragment called - creating new fragment");
			// Pops the top back-stack entry first, then replaces the container content.
			// commitAllowingStateLoss lets the transaction run even after state was saved, where
			// commit would throw.
			fragmentManager.popBackStackImmediate();

			// Only the length, return code and profile id reach the new fragment; the display mode
			// is kept in m_displayMode.
			NumericPinFragment numericUniqueKeyFragment =
					NumericPinFragment.newInstance(passwordLength, returnCode, m_profileRowId);

			fragmentManager.beginTransaction().replace(R.id.container,numericUniqueKeyFragment, NUMERIC_UNIQUE_KEY_FRAGMENT_TAG).commitAllowingStateLoss();


		}

	}

	@Override
	public void showAlphaNumericFragment(AuthToUIData.DisplayMode displayMode, Bitmap bitmap, boolean hidePasswordHintChkBox,
			boolean useEmailFlow, String username, boolean hasKnownPassword, String errorString, String linkString,
			int noOfRetryAttempts) {
		// Overload without the flag; it delegates with charlotteError false.
		showAlphaNumericFragment(displayMode, bitmap, hidePasswordHintChkBox, useEmailFlow, username, hasKnownPassword, errorString, linkString, noOfRetryAttempts, false);

	}

	@Override
	public void showAlphaNumericFragment(AuthToUIData.DisplayMode displayMode, Bitmap bitmap, boolean hidePasswordHintChkBox,
			boolean useEmailFlow, String username, boolean hasKnownPassword, String errorString, String linkString,
			int noOfRetryAttempts, boolean charlotteError) {
		m_displayMode = displayMode;
		m_logger.i("showAlphaNumericFragment called with displayMode = " + m_displayMode);

		FragmentManager fragmentManager = getSupportFragmentManager();
		AuthFragments authFragment = (AuthFragments)fragmentManager
				.findFragmentByTag(MULTIPLE_FIELD_AUTHENTICATION_FRAGMENT_TAG);
		boolean isAlphaNumericPwdFragmentVisible = (authFragment != null && authFragment.isVisible());

		// Updates a visible fragment in place; the error text is shown only when it is non-null
		// and non-empty, so an empty string keeps any error already on screen.
		if (isAlphaNumericPwdFragmentVisible) {
			m_logger.i("showAlphaNumericFragment called. Updating existing fragmnet with displayMode = " + m_displayMode);
			authFragment.setDisplayMode(m_displayMode);
			authFragment.setUsername(username);
			authFragment.setHasKnownPassword(hasKnownPassword);
			authFragment.adjustDisplay(m_displayMode);
			Bundle args = authFragment.getArguments();
			args.putBoolean("charlotteError", charlotteError);

			if(errorString != null && !errorString.isEmpty()) {
				authFragment.showError(errorString, linkString);
			}
		} else {
			m_logger.i("showAlphaNumericFragment called. Creating new fragment with displayMode = " + m_displayMode);
			// A new fragment receives the error string through its arguments.
			AuthFragments multipleFieldAuthenticationFragment =
					AuthFragments.newInstance(username,
							hasKnownPassword, null, m_displayMode, errorString, m_profileRowId, noOfRetryAttempts);

			fragmentManager.beginTransaction()
			.replace(R.id.container, multipleFieldAuthenticationFragment,
					MULTIPLE_FIELD_AUTHENTICATION_FRAGMENT_TAG)
					.commitAllowingStateLoss();
		}


	}

	@Override
	public void showFingerprintFragment(AuthToUIData.DisplayMode displayMode) {
		m_logger.i("showFingerFragment called");

		// Uses the platform android.app FragmentManager, not the support one, so this tag lookup
		// is separate from the other two tags.
		android.app.FragmentManager fragmentManager = getFragmentManager();
		android.app.Fragment fptmpfrag = fragmentManager.findFragmentByTag(FP_FRAGMENT_TAG);
		boolean isFingerprintFragmentVisible = (fptmpfrag != null && fptmpfrag.isVisible());
		// Show the fingerprint dialog only if it is not already visible.
		if (!isFingerprintFragmentVisible) {
			FingerprintAuthFragment fpfragment = new FingerprintAuthFragment();
			fpfragment.setAuthViewDispayMode(displayMode);
			fpfragment.show(getFragmentManager(), FP_FRAGMENT_TAG);
		}
	}

	@Override
	public void onPinRetrieved() {
		m_logger.d("onPinRetrieved called");
		// Fingerprint success skips validate and lets the presenter finish the auth from the
		// stored credentials.
		m_AuthControllerPresenter.onFingerPrintValidate();
	}

	@Override
	public void navigateToPreviousView() {
		m_logger.d("onBackPressed called");
		// Same as onBackPressed: the cancel-and-exit runnable is posted rather than run inline.
		mAuthCancelHandler.post(mRunnable);
	}

	@Override
	public void resetRSAKeyAfterAuth() {
		m_AuthControllerPresenter.resetRSAKeyAfterAuth(true);
	}

	@Override
	public void onSendWorxHomeLog() {
	}

	@Override
	public void onNumericPinEntered(String pinEntered,
			boolean rememberPin)
	{
		m_logger.d("onNumericPinEntered called");
		// A numeric PIN travels as the pin argument with a null password; rememberPin is not
		// forwarded.
		validate(null, pinEntered);
	}

	public void validate(final String password, final String pin)
	{
		m_logger.d("validate called");
		// The spinner is shown on the UI thread before the work starts; it is hidden in
		// onValidationComplete.
		showSpinner();
		// Authenticate off the UI thread.
		new Thread()
		{
			public void run()
			{
				m_logger.d("doAuth called : " + m_AuthMessenger);
				// The third argument is true exactly when a Messenger was received. This thread
				// does not wait for the outcome; the result arrives later through
				// onValidationComplete.
				m_AuthControllerPresenter.doAuth(AuthControllerPresenterImpl.DO_OFFLINE_AUTH, password, pin, m_AuthMessenger != null, m_AuthMessenger);
			}
		}.start();
	}


	@Override
	public void onForgotWorxPinClicked(boolean showPwdHintText) {
		m_logger.d("onForgotWorxPinClicked called");

		resetPinFromOfflineAuth(true);
	}

	private void resetPinFromOfflineAuth(boolean checkForNetwork) {
		// Only the forgot-PIN button passes true; without a network it shows an error and stays on
		// screen. The max-attempts dialog passes false and always proceeds.
		if (checkForNetwork && !(Utils.isNetworkAvailable(getApplicationContext()))) {

			// Show the no internet connection error.
			m_logger.d("No Network to start reset pin flow");
			showError(R.string.noInternetConnection);
		} else {
			// Start reset password flow
			m_logger.d("Starting reset pin flow.");
			// Order matters: mark the reset flow, drop the stored offline password, log off, then
			// either start the online reset or return result code 1, and finish in both cases.
			m_AuthControllerPresenter.setResetPinFlow(true);
			/* Clear offline password */
			m_AuthControllerPresenter.clearOfflinePassword();
			m_AuthControllerPresenter.logOff();
			if (Utils.isNetworkAvailable(getApplicationContext())) {
				m_AuthControllerPresenter.onForgotWorxPinClicked();
			} else {
				// Result code 1 with no data tells the caller that no network was available to
				// start the reset.
				setResult(1);
			}
			finish();
		}
	}

	@Override
	public void showError(int resourceId) {
		Utils.displayAlertInAgent(this, getApplicationContext().getString(resourceId));
	}

	@Override
	public void showSpinner() {
		m_logger.i("showSpinner");
		// getAuthFragment can return a fragment that is not visible, so the spinner goes to
		// whichever auth fragment is registered under the known tags.
		getAuthFragment().onAsyncTaskPreExecute();
	}

	@Override
	public void hideSpinner() {
		m_logger.i("hideSpinner");
		// Tolerates having no auth fragment, for example when validation completes after the
		// fragments are gone.
		AuthFragment authFragment = getAuthFragment();
		if(authFragment != null)
		{
		authFragment.onAsyncTaskDismiss();
		}
	}

	@Override
	public void onValidationComplete(UiToAuthData uiAuthData) {
		m_logger.i("onValidationComplete called");
		// Ignored once finishing. A null uiAuthData or a null delivery result only hides the
		// spinner, leaving the activity open.
		if(!this.isFinishing())
		{
			m_logger.i("onValidationComplete - handle result ");
			hideSpinner();
			//go to previous view with this result information
			Intent returnIntent = new Intent(this, SignInActivity.class);
			if(uiAuthData != null)
			{
				if (uiAuthData.getDeliveryServicesResult() != null) {
					m_logger.d("Handling exception: " + uiAuthData.getDeliveryServicesResult().asyncTaskResult);
					switch (uiAuthData.getDeliveryServicesResult().asyncTaskResult) {
					// Invalid-password results keep the screen and show the error and link text
					// inside the current fragment.
					case StatusADPasswordOfflineValidationInvalid:
					case StatusOfflinePasswordInvalid:
						updateErrorText(uiAuthData);
						break;
					// All four statuses mean an offline password must be created next.
					// getReturnResult picks the extra key: OnlineAuthCreateOfflineAuth when true,
					// OnlineAuthSuccessWithIntent when false. The Messenger, when present, goes
					// back together with CertOnlyPinCreation set to true.
					case StatusOfflinePasswordExpired:
					case StatusOfflinePasswordChangeRequired:
					case StatusOfflinePasswordCreationRequired:
					case StatusOfflinePasswordDoesNotExist:
						// Offline password has to be created, so this is no longer the reset pin flow.
						m_AuthControllerPresenter.setResetPinFlow(false);
						if(uiAuthData.getReturnResult())
						{
							m_logger.i("start OFFLINE_PASSWORD_CREATION_ACTIVITY for result");
							returnIntent.putExtra("OnlineAuthCreateOfflineAuth", uiAuthData.getResultIntent());
							if(m_AuthMessenger != null)
							{
								m_logger.d("putting m_AuthMessenger in the return bundle" + m_AuthMessenger);
								returnIntent.putExtra("X1AuthControllerHandlerObject", m_AuthMessenger);
								returnIntent.putExtra("CertOnlyPinCreation", true);
							}
							this.setResult(RESULT_OK, returnIntent);
							this.finish();
							// Detached after finish so later presenter callbacks no longer reach
							// this activity; onResume re-registers if it comes back.
							m_AuthControllerPresenter.setAuthView(null);
						}
						else
						{
							m_logger.i("start OFFLINE_PASSWORD_CREATION_ACTIVITY");
							if(m_AuthMessenger != null)
							{
								m_logger.d("putting m_AuthMessenger in the return bundle" + m_AuthMessenger);
								returnIntent.putExtra("X1AuthControllerHandlerObject", m_AuthMessenger);
								returnIntent.putExtra("CertOnlyPinCreation", true);
							}
							returnIntent.putExtra("OnlineAuthSuccessWithIntent", uiAuthData.getResultIntent());
							this.setResult(RESULT_OK, returnIntent);
							this.finish();
							m_AuthControllerPresenter.setAuthView(null);
						}
						break;
					case StatusBadCredentials:
						updateErrorText(uiAuthData);
						break;
					// Success returns the presenter's intent. When no result is expected,
					// CLEAR_TOP is added to that same intent object before it is wrapped.
					case StatusSuccess:
						if(uiAuthData.getReturnResult())
						{
							returnIntent.putExtra("OnlineAuthSuccessWithResult", uiAuthData.getResultIntent());
						}
						else
						{
							uiAuthData.getResultIntent().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							returnIntent.putExtra("OnlineAuthSuccessWithIntent", uiAuthData.getResultIntent());
						}

						if(m_AuthMessenger != null)
						{
							m_logger.d("putting m_AuthMessenger in the return bundle" + m_AuthMessenger);
							returnIntent.putExtra("X1AuthControllerHandlerObject", m_AuthMessenger);
						}
						this.setResult(RESULT_OK, returnIntent);
						this.finish();
						m_AuthControllerPresenter.setAuthView(null);
						break;
					// The error text is shown first, then the max-attempts message. The fragment
					// type follows the presenter's numeric mode, and the string chosen depends on
					// whether the auth is cert-only, giving four possible messages.
					case StatusOfflinePasswordMaxRetriesReached:
						updateErrorText(uiAuthData);
						if(m_AuthControllerPresenter.isCurrentDisplayModeNumeric())
						{
							((NumericPinFragment)getAuthFragment()).onMaxOfflineAttemptReach(
									m_AuthControllerPresenter.isCertOnlyAuth() ? getString(R.string.strOfflineNumericPwdMaxAttemptsReachedReEnroll)
									: getString(R.string.strOfflineNumericPwdMaxAttemptsReachedReset)
									, m_AuthControllerPresenter.getLinkText());
						}
						else
						{
							((AuthFragments)getAuthFragment()).onMaxOfflineAttemptReach( m_AuthControllerPresenter.isCertOnlyAuth() ? getString(R.string.strOfflineAlphaNumericPwdMaxAttemptsReachedReEnroll)
									: getString(R.string.strOfflineAlphaNumericPwdMaxAttemptsReachedReset)
									, m_AuthControllerPresenter.getLinkText());
						}
						break;
					// An IO failure shows a report dialog whose dismissal retries online auth.
					case StatusIOException:
						m_logger.i("StatusIOException received.");
						showErrorDialog(uiAuthData.getDeliveryServicesResult().getStatus(), uiAuthData.getErrorString());
						break;
					default:
						m_logger.e("Unknown asynctask result: " + uiAuthData.getDeliveryServicesResult().asyncTaskResult);
						break;
					}
				}
			}
		}
	}

	/**
	 * Picks the fragment type by instanceof; anything not numeric is cast to AuthFragments, so
	 * only the two tagged fragment types are expected here.
	 */
	private void updateErrorText(UiToAuthData authToUIData) {
		String errorString = authToUIData.getErrorString();
		m_logger.d("Error Text is: " + errorString);
		String linkString = authToUIData.getLinkText();
		m_logger.d("Link text is: " + linkString);
		if(getAuthFragment() instanceof NumericPinFragment)
		{
			((NumericPinFragment)getAuthFragment()).showError(errorString, linkString);
		}
		else
		{
			((AuthFragments)getAuthFragment()).showError(errorString, linkString);
		}
	}

	private void showErrorDialog(AsyncTaskStatus result, String errorMessage) {
		// Acts only for StatusIOException; any other status shows nothing.
		if (result == AsyncTaskStatus.StatusIOException) {
			CustomDialog.CustomDialogListener customDialogListener = new CustomDialog.CustomDialogListener() {

				@Override
				public void onDialogCanceled() {
					// Both dismiss paths retry online auth with null credentials on a new thread,
					// so the network call stays off the UI thread.
					new Thread(new Runnable() {
						@Override
						public void run() {
							m_AuthControllerPresenter.doAuth(AuthControllerPresenterImpl.DO_ONLINE_AUTH, null, null);
						}
					}).start();
				}

				@Override
				public void onClick(DialogInterface dialog, int id) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							m_AuthControllerPresenter.doAuth(AuthControllerPresenterImpl.DO_ONLINE_AUTH, null, null);
						}
					}).start();
				}
			};

			Utils.showReportDialogWithRetry(OfflineAuthActivity.this, OfflineAuthActivity.this, errorMessage, m_profileRowId, customDialogListener);
		}
	}

	public AuthFragment getAuthFragment()
	{
		m_logger.d("getAuthFragment called");
		FragmentManager fragmentManager = getSupportFragmentManager();
		// Prefers a visible multi-field fragment; otherwise it returns the numeric one by tag,
		// which may be null or not visible.
		AuthFragment authFragment = (AuthFragment)fragmentManager.findFragmentByTag(MULTIPLE_FIELD_AUTHENTICATION_FRAGMENT_TAG);
		if(authFragment == null || !authFragment.isVisible())
		{
			authFragment = (AuthFragment)fragmentManager
					.findFragmentByTag(NUMERIC_UNIQUE_KEY_FRAGMENT_TAG);
		}
		return authFragment;
	}

	@Override
	public void sendCredentials(String username, String domain, String password, String oldPassword,
			String newPassword, boolean useEmailFlow) {
		m_logger.d("sendCredentials called");
		// password and newPassword become validate's password and pin arguments respectively.
		validate(password, newPassword);
	}

	@Override
	public void onBackPressed() {
		m_logger.d("onBackPressed called");
		mAuthCancelHandler.post(mRunnable);
	}

	public void showKeyboard(View view)
	{
		m_logger.d("showKeyboard called");
		FragmentManager fragmentManager = getSupportFragmentManager();
		AuthFragment authFragment = (AuthFragment)fragmentManager
				.findFragmentByTag(NUMERIC_UNIQUE_KEY_FRAGMENT_TAG);
		// Returns early when no numeric fragment exists; the alphanumeric screen handles its own
		// input.
		boolean isNumericFragmentVisible = (authFragment != null);

		if (!isNumericFragmentVisible) {
			return;
		}

		EditText hiddenEditText = (EditText) findViewById(R.id.hiddenEditText);
		// The hidden field is the keyboard's target for the numeric keypad, so it must be enabled
		// to receive input.
		hiddenEditText.setEnabled(true);

		InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		// CXM-48276: special keypad handling on API 26 phones in landscape
		if (!DeviceUtils.isTablet() && Build.VERSION.SDK_INT == Build.VERSION_CODES.O && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			m_logger.d("CXM-48276: API=26 and landscape view - show keyboard");

			hiddenEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 2);
			mgr.showSoftInput(hiddenEditText, InputMethodManager.SHOW_FORCED);
		} else {
			// Keep the soft keyboard visible
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			mgr.showSoftInput(hiddenEditText, InputMethodManager.SHOW_IMPLICIT);
		}

	}

	@Override
	public boolean isAuthViewFinishing() {
		// Lets the presenter check whether results can still be delivered to this view.
		return isFinishing();
	}

	/**
	 * Switches to a new shared device user, signing off the current profile.
	 */
	private void signonNewSharedUser()
	{
		m_logger.d("signonNewSharedUser - User opted to switch shared device user");
		// Without a profile id there is nothing to sign off, so the switch is skipped.
		if (m_profileRowId != -1) {
			m_logger.d("signonNewSharedUser - sign off profile ID: " + m_profileRowId);
			/* If we have offline password, remove it. User did not remember it. */
			if(m_AuthControllerPresenter != null)
			{
				m_AuthControllerPresenter.clearOfflinePassword();
			}
			// The event handler is bound to this activity, which is where the logoff helper
			// reports its progress; the final true is passed straight through to switchSharedUser.
			AsyncTaskEventHandler eventHandler = new AsyncTaskEventHandler(this);
			SharedDeviceLogoffHelper authDetailsUpdater = new SharedDeviceLogoffHelper();
			authDetailsUpdater.switchSharedUser(this, this.getApplicationContext(),eventHandler, m_profileRowId, true);
		}
	}

	/**
	 * Exposes the Messenger received in onCreate, which may be null.
	 */
	public Messenger getMessenger(){
		return m_AuthMessenger;
	}

}
