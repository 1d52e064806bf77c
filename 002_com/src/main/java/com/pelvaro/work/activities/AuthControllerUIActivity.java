/*
 * Runs the online sign-in screen, showing a numeric PIN fragment or a multi-field credential
 * fragment in one container, handing the entered values to the shared presenter singleton, and
 * moving on to SignInActivity, OfflineAuthActivity or an app exit depending on the result. It
 * talks to an auth controller through a Messenger taken from the launching intent. On each intent
 * it sends that controller its main-thread Handler and itself, and later sends reset-PIN or exit
 * messages; the controller replies on that Handler. A volatile state field with four values
 * decides what resume, stop and back do. The presenter's view is set to this activity in onCreate
 * and onResume and set to null in onPause and on several exit paths.
 */
package com.pelvaro.work.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pelvaro.work.UICallbackActivity;
import com.pelvaro.work.activities.params.SignInActivityParams;
import com.pelvaro.work.authcontroller.AuthManagerSingleton;
import com.pelvaro.work.authcontroller.AuthToUIData;
import com.pelvaro.work.authcontroller.AuthToUIResult;
import com.pelvaro.work.authcontroller.Constants;
import com.pelvaro.work.authcontroller.UiToAuthData;
import com.pelvaro.work.authmanager.MDMEnrollActivity;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.activities.FTUActivity;
import com.pelvaro.work.common.activities.LauncherActivity;
import com.pelvaro.work.common.permissions.PermissionUtil;
import com.pelvaro.work.customviews.CustomDialog;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.fragments.AuthFragment;
import com.pelvaro.work.fragments.NumericPinFragment;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.presenters.impl.AuthControllerPresenterImpl;
import com.pelvaro.work.profile.UserInputData;
import com.pelvaro.work.security.EntropySecretVault;
import com.pelvaro.work.security.GenericSecretVault;
import com.pelvaro.work.shareddevice.SharedDevice;
import com.pelvaro.work.util.DeviceUtils;
import com.pelvaro.work.views.IAuthView;
import com.pelvaro.work.x1fragments.AuthFragments;
import com.pelvaro.work.xmhl.WorkspaceUtility;
import com.tellelin.R;
import com.tellelin.Util;
import com.tellelin.android.util.Utils;
import com.tellelin.samsungmdm.be.BulkEnrollmentUtils;

/**
 * Implements the view the presenter drives, plus the callbacks its numeric PIN fragment and
 * multi-field fragment use to return what the user typed, tapped or sent.
 */
public class AuthControllerUIActivity
		extends UICallbackActivity
		implements IAuthView,
		NumericPinFragment.INumericPinFragmentCallbacks,
		AuthFragments.PassLoginInformation {
	private static final Logger m_logger =
			Logger.getLogger(AuthControllerUIActivity.class.getSimpleName());
	/**
	 * Fragment tags used to look up the current screen. getAuthFragment checks them in the order
	 * declared. Nothing in this class adds a fragment under AUTH_FRAGMENT_TAG; it is only looked
	 * up.
	 */
	private static final String AUTH_FRAGMENT_TAG = "authFragment";
	private static final String NUMERIC_UNIQUE_KEY_FRAGMENT_TAG = "numericPasswordFetchFragment";
	private static final String MULTIPLE_FIELD_AUTHENTICATION_FRAGMENT_TAG =
			"multipleFieldAuthenticationFragment";


	private Context m_context;
	/**
	 * Username and known-password flag taken from the intent. They are passed into every
	 * AuthToUIData and new multi-field fragment built here.
	 */
	private String m_knownUsername = null;
	private boolean m_hasKnownPassword = false;
	private AuthControllerPresenterImpl m_AuthControllerPresenter = null;
	/**
	 * Messenger to the auth controller, read from the intent extras. When it is null, every send
	 * in this class is skipped, so reset and cancel requests only change local state.
	 */
	private Messenger m_ACHandler;
	private Handler m_UIHandler;
	/**
	 * -1 means the intent gave no profile; onCreate resolves it through
	 * WorkUtils.getModifiedProfileId before starting offline sign-in.
	 */
	private int m_profileRowId = -1;
	/**
	 * Set only on the pre-FTU back path, read once in onPause to pick the reverse fade animation,
	 * then cleared.
	 */
	private boolean m_isBackPressed = false;
	/**
	 * Built on each onResume that draws the screen. Later retries (retry dialog, end of the
	 * Charlotte error PIN step) redraw from it instead of rebuilding from the fields.
	 */
	private AuthToUIData m_onlineAuthData;
	/**
	 * Starts from the intent's ordinal and is then overwritten by each show fragment call that is
	 * not a Charlotte error. validate and onStop both branch on it.
	 */
	private AuthToUIData.DisplayMode m_displayMode;
	private DSClientExecutionContext m_DSEContext;
	/**
	 * Copied from the last UiToAuthData in onValidationComplete. The error dialog listeners and
	 * the OfflineAuthActivity payload read them afterwards.
	 */
	private boolean m_ReturnResult;
	private SignInActivity.SignInMode m_RequestedAuthType;
	private String m_CallingPackage;
	private int m_OfflinePasswordMinLength;
	private int m_MAMLegacyMaxAttemptsAllowed = 0;
	/**
	 * Attempt limit from the intent; -1 turns off the exhausted-attempts checks in
	 * showErrorDialog, and 0 is the default when the key is missing.
	 */
	private int m_NumberOfAttemptsAllowed = 0;
	private boolean m_ShowErrorForLastAttempt = true;
	private String m_errorString;
	private String m_textCredentialLabel = null;
	private UserInputData userInputData = null;
	/**
	 * Volatile because the retry thread started from the connection-error dialog writes it, while
	 * lifecycle methods read it on the main thread.
	 */
	private volatile AuthenticationState m_AuthenticationState = AuthenticationState.AUTHENTICATION_NOT_STARTED;
	/**
	 * Set when the controller posts MESSAGE_ID_AUTH_FINISHED. A validation result with no status
	 * navigates only while this is true, and it is cleared on new intents and after use.
	 */
	private boolean receivedAuthFinishedMsgFromAM = false;
	/**
	 * Static, so every instance and any outside reader share it. Each flow clears it, and only a
	 * successful PIN check in NUMERIC_PIN_AND_TOKEN mode sets it to true.
	 */
	public static boolean showOTP = false;
	/**
	 * 15000 ms, so the app exits 15 seconds after a stop unless onResume or onDestroy removes the
	 * pending runnable first.
	 */
	private final int AUTH_TIMEOUT = 15000;
	/**
	 * Set when the user sends the log, so the stop caused by leaving to send it does not arm the
	 * timer or exit. Cleared on the next resume.
	 */
	private boolean mSendingLog = false;

	/**
	 * Created during field initialisation, so it uses the looper of the thread that builds the
	 * activity, normally the main thread.
	 */
	private Handler mAuthCancelHandler = new Handler();
	/**
	 * Timeout action. It first tells the controller to exit and clears the stored credentials,
	 * then logs the shared auth manager off, then clears the task and exits.
	 */
	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			m_logger.d("Executing auth cancel runnable.");
			cancelExistingAuth();
			AuthManagerSingleton.get().logOff();
			cleanStackAndExitApp();
		}
	};

	private enum AuthenticationState {
		AUTHENTICATION_NOT_STARTED,
		AUTHENTICATING,
		AUTHENTICATION_FINISHED,
		AUTHENTICATION_ERROR
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		m_logger.i("onCreate");

		// Marks the whole window and its children as not important for autofill on Oreo and later,
		// so autofill services skip the credential fields.
		if (Util.ATLEAST_OREO) {
			getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
		}
		// Zero-touch input data. It is later attached to a new multi-field fragment, but only
		// before FTU completes.
		if (getIntent() != null && getIntent().getExtras() != null) {
			userInputData = (UserInputData) getIntent().getExtras().getParcelable("zero_touch_input_data");
		}
		// A non-null saved state means the system recreated this activity. Instead of rebuilding
		// the screen, it restarts at the launcher in a cleared task and stops here, before the
		// Handler and presenter are set up.
		if (savedInstanceState != null) {
			m_logger.i("AuthControllerUIActivity restarted. Going back to Launcher Activity");

			Intent backToLauncher = new Intent(this, LauncherActivity.class);
			backToLauncher.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(backToLauncher);
			finish();
			return;
		}

		// Main-looper handler passed to the controller by processIntentBundle. It must exist
		// before that call, because the bundle step sends this very object.
		m_UIHandler = new Handler(Looper.getMainLooper()) {

			@Override
			public void handleMessage(Message message) {

				switch (message.what) {
					// Forced reset: the presenter treats it like a cancelled reset dialog. A
					// user-initiated reset is sent on to the presenter's forgot-PIN handling.
					case Constants.MESSAGE_ID_AUTH_CONTROLLER_RESET_PIN_FORCED:
						m_logger.d("Received " + "MESSAGE_ID_AUTH_CONTROLLER_RESET_PIN_FORCED" + " message");
						m_AuthControllerPresenter.onResetDialogCanceled();
						break;

					case Constants.MESSAGE_ID_AUTH_CONTROLLER_RESET_PIN_USER_INITIATED:
						m_logger.d("Received " + "MESSAGE_ID_AUTH_CONTROLLER_RESET_PIN_USER_INITIATED" + " message");
						m_AuthControllerPresenter.onForgotWorxPinClicked();
						break;
					// Clears credentials and detaches the view. When message.obj carries text it
					// is shown in an alert, and both the button and cancelling finish the
					// activity; otherwise the activity finishes at once.
					case Constants.MESSAGE_ID_AUTH_CONTROLLER_EXIT_IMMEDIATELY:
						m_logger.i("Received " + "MESSAGE_ID_AUTH_CONTROLLER_EXIT_IMMEDIATELY" + " message");

						m_AuthControllerPresenter.clearCredentials();
						m_AuthControllerPresenter.setAuthView(null);
						if (message.obj != null) {

							CustomDialog.CustomDialogListener listener = new CustomDialog.CustomDialogListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}

								@Override
								public void onDialogCanceled() {
									finish();
								}
							};
							Utils.displayAlertInAgent(AuthControllerUIActivity.this, (String) message.obj, listener);
						} else {
							finish();
						}
						break;

					case Constants.MESSAGE_ID_AUTH_CONTROLLER_EXIT:
						m_logger.d("Received " + "MESSAGE_ID_AUTH_CONTROLLER_EXIT" + " message");
						m_AuthControllerPresenter.clearCredentials();
						break;

					// Records the finish for onValidationComplete. It finishes right away in three
					// cases: FTU complete with SignInActivity.LAUNCHED_FROM_SIGN_IN_ACTIVITY equal
					// to 0; FTU pending with multi-mode on, device management optional and no
					// reset-PIN flow; or a workspace-mode API call in progress. Otherwise the
					// activity stays, so the validation result can move to the next screen.
					case Constants.MESSAGE_ID_AUTH_FINISHED:
						m_logger.i("Received AuthFinished message.");
						receivedAuthFinishedMsgFromAM = true;
						boolean isFTUComplete = WorkUtils.isFtuComplete(m_context);
						boolean isLauncedFromSignIn = (SignInActivity.LAUNCHED_FROM_SIGN_IN_ACTIVITY == 0);
						boolean isMultiModeEnabled = WorkUtils.isMultiModeEnabled(m_context);
						boolean isDeviceManagementNotObligatory = !WorkUtils.isDeviceManagementObligatory(m_context);
						boolean isResetpinFromAMFlow = m_AuthControllerPresenter.isResetPinFlow();
						boolean isWorkspaceModeApiInProgress = WorkspaceUtility.isWorkspaceModeApiInProgress();
						if ((isFTUComplete && isLauncedFromSignIn)
								|| (!isFTUComplete && isMultiModeEnabled && isDeviceManagementNotObligatory && !isResetpinFromAMFlow)
								|| isWorkspaceModeApiInProgress) {
							m_logger.d("Finishing AuthControllerUiActivity");
							// if flow is from reset pin, reset the flag and release pointer to view in presenter
							m_AuthControllerPresenter.setResetPinFlow(false);
							m_AuthControllerPresenter.setAuthView(null);
							finish();
						}
						break;

					// Failure is only logged; error display comes through onValidationComplete or
					// the exception paths.
					case Constants.MESSAGE_ID_AUTH_FAILED:
						m_logger.i("Received MESSAGE_ID_AUTH_FAILED message");
						break;

					default:
						super.handleMessage(message);
						break;
				}
			}
		};

		// Runs after the handler exists and before the presenter is fetched; processIntentBundle
		// uses neither m_context nor the presenter.
		processIntentBundle(getIntent().getExtras());
		requestWindowFeature(Window.FEATURE_NO_TITLE);//remove title bar
		setContentView(R.layout.background_screen);
		// Wraps this activity and the app context. It is later passed in when cached credentials
		// are extracted, and it supplies the visible activity for the offline-auth launch.
		m_DSEContext = new DSClientExecutionContext(this, getApplicationContext());

		m_context = getApplicationContext();
		m_AuthControllerPresenter = AuthControllerPresenterImpl.getInstance();
		m_AuthControllerPresenter.setAuthView(this);
		// With FTU done, user entropy enabled, the entropy vault closed and the secure hub signed
		// in, online sign-in is skipped. The activity opens SignInActivity in OFFLINE_ONLY mode,
		// tells the controller to exit and finishes. If resolving the profile throws, the error is
		// only logged and the online screen carries on.
		if (WorkUtils.isFtuComplete(this)
				&& GenericSecretVault.getUserEntropyEnabled(this)
				&& !EntropySecretVault.isOpen()
				&& WorkUtils.isSecureHubSignedIn(this)) {
			m_logger.i("UE is on and cookie is not sync, now start offline auth");
			try {
				if (m_profileRowId == -1) {
					m_profileRowId = WorkUtils.getModifiedProfileId(m_profileRowId);
				}
				Intent intent = SignInActivity.getLaunchIntent(this,
						new SignInActivityParams(
								m_profileRowId,
								false,
								SignInActivity.SignInMode.OFFLINE_ONLY,
								10011));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				// Runs after the offline sign-in is started, so the controller is told to exit
				// only once the replacement screen is already launching.
				cancelExistingAuth();
				finish();
			} catch (DeliveryServicesException e) {
				m_logger.e("error in getting valid profile row id", e);
			}
		}

	}

	/**
	 * Copies the intent extras into fields and then hands the controller its callback handler.
	 * When the bundle is null the fields keep their previous values, and only the display mode
	 * falls back to PASSWORD_ONLY.
	 */
	private void processIntentBundle(Bundle intentBundle) {

		m_logger.i("processIntentBundle");

		Bundle theBundle = null;
		int displayModeOrdinal = AuthToUIData.DisplayMode.PASSWORD_ONLY.ordinal();
        showOTP = false;

        if (intentBundle != null) {
			theBundle = intentBundle;
			m_knownUsername = theBundle.getString("AuthControllerRequestKnownUser");
			m_hasKnownPassword = theBundle.getBoolean("AuthControllerRequestKnownPasswordFlag");
			m_ACHandler = theBundle.getParcelable("X1AuthControllerHandlerObject");
			// getInt returns 0 when the key is missing, so a bundle without it selects the first
			// DisplayMode value, not the PASSWORD_ONLY default above.
			displayModeOrdinal = theBundle.getInt("AuthControllerDisplayModeOrdinal");
			m_profileRowId = theBundle.getInt("AuthControllerProfileId", -1);
			m_MAMLegacyMaxAttemptsAllowed = theBundle.getInt("AuthControllermamLegacyMaxAttemptsAllowed");
			m_NumberOfAttemptsAllowed = theBundle.getInt("AuthControllermamNumAttemptsAllowed");
			// getBoolean returns false when the key is missing, which replaces the field's initial
			// true whenever a bundle is present.
			m_ShowErrorForLastAttempt = theBundle.getBoolean("AuthControllerShowErrorForLastAttempt");
			m_errorString = theBundle.getString("AuthControllerErrorString");
			m_textCredentialLabel = theBundle.getString("AuthControllerTextCredentialLabel");
		}


		// Guards the array index. A negative or too-large ordinal, for example -1, falls back to
		// PASSWORD_ONLY instead of throwing.
		if (displayModeOrdinal >= 0
				&& displayModeOrdinal < AuthToUIData.DisplayMode.values().length) {
			m_displayMode = AuthToUIData.DisplayMode.values()[displayModeOrdinal];
		} else {
			m_displayMode = AuthToUIData.DisplayMode.PASSWORD_ONLY;
		}

		m_logger.d("processIntentBundle : displayMode = " + m_displayMode);

		// Sends two messages in order: first the UI handler, then this activity under the literal
		// code 99. A RemoteException on either is printed and the screen still loads.
		if (m_ACHandler != null) {
			Message uiHandlerMessage = Message.obtain();
			uiHandlerMessage.what = Constants.MESSAGE_ID_AUTH_CONTROLLER_UI_HANDLER;
			uiHandlerMessage.obj = m_UIHandler;
			try {
				m_ACHandler.send(uiHandlerMessage);
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			Message activityMessage = Message.obtain();
			activityMessage.what = 99;
			activityMessage.obj = this;
			try {
				m_ACHandler.send(activityMessage);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}


	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		m_logger.i("onNewIntent");
		// Resets state for the new request, so onResume redraws the screen and a finish message
		// from the earlier request cannot trigger navigation.
		m_AuthenticationState = AuthenticationState.AUTHENTICATION_NOT_STARTED;
		receivedAuthFinishedMsgFromAM = false;

		processIntentBundle(intent.getExtras());

	}

	@Override
	public void onResume() {
		super.onResume();
		m_logger.i("onResume");

		// Returning within the timeout cancels the pending exit runnable armed in onStop.
		mAuthCancelHandler.removeCallbacks(mRunnable);
		m_AuthControllerPresenter.setAuthView(this);
		PermissionUtil permissionUtil = new PermissionUtil();
		// Without the required permissions nothing is drawn here and the log-send flag is left as
		// it was.
		if (permissionUtil.isRequiredPermissionsGranted(this)) {
			// While validation is running the screen is not redrawn, so the spinner and the typed
			// fields survive a pause and resume.
			if (m_AuthenticationState != AuthenticationState.AUTHENTICATING) {
				if (!WorkUtils.isFtuComplete(getApplicationContext())) {
					WorkUtils.printInstrumentationPerfData("X1PerfInstruFTU04");
					overridePendingTransition(R.animator.activity_fade_in_animation, R.animator.activity_fade_out_animation);
				}

				// The two AuthToUIData values differ only in their final flag, which is true when
				// the presenter needs the PIN for a Charlotte error first.
				if (m_AuthControllerPresenter.collectWorxPinForCharlotteError(m_profileRowId)) {
					m_onlineAuthData = new AuthToUIData(m_displayMode, m_knownUsername, m_hasKnownPassword, m_profileRowId, true, null, m_knownUsername, m_ShowErrorForLastAttempt, m_NumberOfAttemptsAllowed, m_MAMLegacyMaxAttemptsAllowed, m_errorString, true);
					collectWorxPinForCharlotteError();
				} else {
					m_onlineAuthData = new AuthToUIData(m_displayMode, m_knownUsername, m_hasKnownPassword, m_profileRowId, true, null, m_knownUsername, m_ShowErrorForLastAttempt, m_NumberOfAttemptsAllowed, m_MAMLegacyMaxAttemptsAllowed, m_errorString, false);
					showScreen(m_onlineAuthData);
				}
				hideSpinner();
			}
			mSendingLog = false;

			// In a reset-PIN flow with no error from the intent, stale errors on a multi-field
			// screen are cleared.
			if (m_AuthControllerPresenter.isResetPinFlow() && getAuthFragment() instanceof AuthFragments && m_errorString == null) {
				((AuthFragments) getAuthFragment()).clearErrors();
			}
		}


	}

	private void collectWorxPinForCharlotteError() {
		// A null error text shows the initial PIN prompt; handlesWorxPinEnteredForCharlotteError
		// passes the failure text here instead.
		m_AuthControllerPresenter.showScreenCollectWorxPinForCharlotteError(null);
	}

	@Override
	protected void onPause() {
		super.onPause();
		m_logger.i("onPause");

		// Animation overrides apply only before FTU completes and only when no validation is
		// running; a back press picks the reverse fade.
		if (m_AuthenticationState != AuthenticationState.AUTHENTICATING) {

			if (!WorkUtils.isFtuComplete(getApplicationContext())) {
				if (m_isBackPressed) {
					overridePendingTransition(R.animator.activity_fade_back_in_animation, R.animator.activity_fade_back_out_animation);
				} else {
					overridePendingTransition(R.animator.activity_fade_in_animation, R.animator.activity_fade_out_animation);
				}
			}

			m_isBackPressed = false;
			hideSpinner();

			// On API 26 phones in landscape, hide the soft keyboard while the numeric PIN screen is shown.
			FragmentManager fm = getSupportFragmentManager();
			if (!DeviceUtils.isTablet() && Build.VERSION.SDK_INT == Build.VERSION_CODES.O && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && fm.findFragmentByTag(NUMERIC_UNIQUE_KEY_FRAGMENT_TAG) != null) {
				m_logger.d("CXM-48276: API=26 and landscape view - hide keyboard");
				// The hidden EditText supplies the window token used to close the keyboard for the
				// numeric PIN screen.
				EditText dummyEditText = (EditText) findViewById(R.id.hiddenEditText);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(dummyEditText.getWindowToken(), 0);
			}
		}//state is not authenticating
		// The view is detached on every pause, even mid-validation, so presenter calls made while
		// paused do not reach this activity.
		if (m_AuthControllerPresenter != null) {
			m_AuthControllerPresenter.setAuthView(null);
		}

	}

	@Override
	protected void onStop() {
		m_logger.i("onStop");

		// The timeout or exit runs only after first-time use, when no auth is in flight, no log
		// is being sent and the activity is not finishing. An error state is reset to not-started,
		// so a later stop is handled the same way.
		if (WorkUtils.isFtuComplete(getApplicationContext()) && (m_AuthenticationState == AuthenticationState.AUTHENTICATION_NOT_STARTED || m_AuthenticationState == AuthenticationState.AUTHENTICATION_ERROR) && !mSendingLog && !isFinishing()) {
			m_AuthenticationState = AuthenticationState.AUTHENTICATION_NOT_STARTED;
			m_logger.d("Display mode: " + m_displayMode);
			// Chooses between exiting now and arming the timer. For example, PASSWORD_AND_TOKEN
			// with an empty password calls onBackPressed; since the state is not AUTHENTICATING
			// and FTU is complete, that cancels the auth and exits the app.
			switch (m_displayMode) {
				case PASSWORD_AND_TOKEN:
				case PASSCODE_AND_TOKEN:
					if (m_AuthControllerPresenter.isPasswordEmpty()) {
						m_logger.d("Cancelling auth");
						onBackPressed();
					} else {
						m_logger.d("Starting auth cancel timer. cancelling auth");
						mAuthCancelHandler.postDelayed(mRunnable, AUTH_TIMEOUT);
					}
					break;
				case TEXT_CREDENTIAL_ONLY:
				case TOKEN_ONLY:
					m_logger.d("Starting auth cancel timer. cancelling auth");
					mAuthCancelHandler.postDelayed(mRunnable, AUTH_TIMEOUT);
					break;
				// When the multi-field fragment is current, the PIN was already accepted and the
				// token is pending, so the timer is armed. While still on the PIN screen, the app
				// exits at once.
				case NUMERIC_PIN_AND_TOKEN:
					if (getAuthFragment() instanceof AuthFragments) {
						m_logger.d("Starting auth cancel timer. cancelling auth");
						mAuthCancelHandler.postDelayed(mRunnable, AUTH_TIMEOUT);
					} else {
						m_logger.d("Cancelling auth");
						onBackPressed();
					}

					break;
				// Every other mode, PASSWORD_ONLY included, exits as soon as the activity stops.
				default:
					m_logger.d("Cancelling auth");
					onBackPressed();
					break;
			}
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		m_logger.i("AuthControllerUIActivity : onDestroy ");
		// Removes a pending exit, so the timer cannot fire after this instance is gone.
		mAuthCancelHandler.removeCallbacks(mRunnable);
		super.onDestroy();
	}

	/**
	 * Delegates drawing to the presenter for online auth, passing resetPinHandler so any reset
	 * dialog it raises comes back here.
	 */
	public void showScreen(AuthToUIData onlineAuthData) {
		m_AuthControllerPresenter.showScreen(onlineAuthData, AuthControllerPresenterImpl.DO_ONLINE_AUTH, resetPinHandler);
	}

	/**
	 * Both the button and cancelling start a forced reset, not a user-initiated one, and clear the
	 * stored PIN and entropy key.
	 */
	public CustomDialog.CustomDialogListener resetPinHandler = new CustomDialog.CustomDialogListener() {
		@Override
		public void onDialogCanceled() {
			initiateResetFlow(false, true);
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			initiateResetFlow(false, true);
		}
	};

	@Override
	public void showAlphaNumericFragment(AuthToUIData.DisplayMode displayMode, Bitmap snippet, boolean pwdPolicy, boolean snippetPolicy, String username, boolean hasKnownPassword, String errorMessage, String linkText, int displayId) {
		// Overload for non-Charlotte callers; it passes false for isCharlotteError.
		showAlphaNumericFragment(displayMode, snippet, pwdPolicy, snippetPolicy, username, hasKnownPassword, errorMessage, linkText, displayId, false);
	}

	@Override
	public void showAlphaNumericFragment(AuthToUIData.DisplayMode displayMode, Bitmap snippet, boolean pwdPolicy, boolean snippetPolicy, String username, boolean hasKnownPassword, String errorMessage, String linkText, int displayId, boolean isCharlotteError) {
		// For a Charlotte error the stored mode is kept, so once the PIN step succeeds, validation
		// and onStop still use the original mode.
		if (!isCharlotteError) {
			m_logger.d5("Updating display mode as it is not a Charlotte error.");
			m_displayMode = displayMode;
		}

		m_logger.i("showMultiLineAuthenticationFragment called with displayMode = " + m_displayMode);
		FragmentManager fm = getSupportFragmentManager();
		AuthFragments fragment = (AuthFragments) fm.findFragmentByTag(MULTIPLE_FIELD_AUTHENTICATION_FRAGMENT_TAG);

		// A visible multi-field fragment is updated in place. Otherwise a new one replaces the
		// container contents, and it carries the text-credential label only in
		// TEXT_CREDENTIAL_ONLY mode.
		if (fragment != null && fragment.isVisible()) {
			fragment.setDisplayMode(displayMode);
			fragment.setUsername(username);
			fragment.setHasKnownPassword(hasKnownPassword);
			fragment.setInfoText(displayId);
			fragment.getArguments().putBoolean("charlotteError", isCharlotteError);
			if (m_displayMode == AuthToUIData.DisplayMode.TEXT_CREDENTIAL_ONLY && m_textCredentialLabel != null) {
				fragment.setTextCredentialLabel(m_textCredentialLabel);
			}
			fragment.adjustDisplay(displayMode);
			// Fields are cleared only when the presenter asks, so a redraw can keep what was
			// typed.
			if (m_AuthControllerPresenter.isResetFieldsNeeded()) {
				fragment.resetFields();
			}
			if (errorMessage != null && !errorMessage.isEmpty()) {
				fragment.showError(errorMessage, linkText);
			}
			// The AD password change dialog appears only in the update-in-place path, when the
			// link text is one Utils recognises.
			if (errorMessage != null && !errorMessage.isEmpty() && Utils.isADPasswordChangeMessage(linkText, this)) {
				showADPasswordChangeDialog(linkText);
			}
		} else {
			if (m_displayMode == AuthToUIData.DisplayMode.TEXT_CREDENTIAL_ONLY && m_textCredentialLabel != null) {
				fragment = AuthFragments.newInstance(username, hasKnownPassword, null, displayMode, errorMessage, m_profileRowId, displayId, m_textCredentialLabel);
			} else {
				fragment = AuthFragments.newInstance(username, hasKnownPassword, null, displayMode, errorMessage, m_profileRowId, displayId);
			}
			fragment.getArguments().putBoolean("charlotteError", isCharlotteError);

			// Zero-touch data is passed to the fragment only before FTU completes.
			if (userInputData != null && !WorkUtils.isFtuComplete(this)) {
				fragment.getArguments().putParcelable("zero_touch_input_data", userInputData);
			}
			// commitAllowingStateLoss lets the swap go through even after state was saved, such as
			// when a presenter callback arrives late.
			fm.beginTransaction().replace(R.id.container, fragment, MULTIPLE_FIELD_AUTHENTICATION_FRAGMENT_TAG).commitAllowingStateLoss();
		}
	}

	@Override
	public void showNumericFragment(AuthToUIData.DisplayMode displayMode, int maxOfflineLength, int displayId, String errorMessage, String linktext) {
		// Overload for non-Charlotte callers; it passes false for isCharlotteError.
		showNumericFragment(displayMode, maxOfflineLength, displayId, errorMessage, linktext, false);
	}

	@Override
	public void showNumericFragment(AuthToUIData.DisplayMode displayMode, int maxOfflineLength, int displayId, String errorString, String linktext, boolean isCharlotteError) {

		if (!isCharlotteError) {
			m_logger.d5("Updating display mode as it is not a Charlotte error.");
			m_displayMode = displayMode;
		}

		m_logger.i("showNumericFragment called with display mode = " + m_displayMode);
		FragmentManager fm = getSupportFragmentManager();

		NumericPinFragment fragment = (NumericPinFragment) fm.findFragmentByTag(NUMERIC_UNIQUE_KEY_FRAGMENT_TAG);
		// A visible PIN fragment is reset and reused. Otherwise the back stack is popped at once,
		// so the replace below acts on the base screen.
		if (fragment != null && fragment.isVisible()) {
			fragment.reset();
			fragment.getArguments().putBoolean("charlotteError", isCharlotteError);

			if (errorString != null && !errorString.isEmpty()) {
				fragment.showError(errorString, linktext);
			}
		} else {
			fm.popBackStackImmediate();

			Fragment numericFragment = NumericPinFragment.newInstance(maxOfflineLength, displayId, errorString, linktext, false, m_profileRowId);
			numericFragment.getArguments().putBoolean("charlotteError", isCharlotteError);

			fm.beginTransaction().replace(R.id.container, numericFragment, NUMERIC_UNIQUE_KEY_FRAGMENT_TAG).commitAllowingStateLoss();
		}

		// Unlike the multi-field variant, the AD password change check runs whether the fragment
		// was reused or created.
		if (errorString != null && !errorString.isEmpty() && Utils.isADPasswordChangeMessage(linktext, this)) {
			showADPasswordChangeDialog(linktext);
		}
	}

	/**
	 * Callers pass the link text as the message. With workspace enabled a fixed prompt and OK
	 * button are used instead. Tapping the button starts a user-initiated reset that keeps the
	 * stored credentials and shows the spinner; cancelling does nothing.
	 */
	private void showADPasswordChangeDialog(String errorMessage) {
		m_logger.d5("Showing AD password change dialog.");
		int buttonText = R.string.try_again_button;
		String errorDialogMessage = errorMessage;

		if (WorkUtils.isWorkspaceEnabled(getApplicationContext())) {
			errorDialogMessage = getString(R.string.frontdoor_enter_password_to_authenticate);
			buttonText = R.string.ok;
		}

		Utils.showCustomAlert(AuthControllerUIActivity.this, errorDialogMessage, null, buttonText, -1, -1, -1, new CustomDialog.CustomDialogListener() {
					@Override
					public void onDialogCanceled() {
					}

					@Override
					public void onClick(DialogInterface dialog, int which) {
						onForgotWorxPinClicked(false);
						showSpinner();
					}
				},
				false);
	}

	@Override
	public void showError(final int textId) {

		// The dialog title is always the no-internet string, and the body comes from textId.
		// Dismissing it re-enables the multi-field inputs.
		Utils.displayAlertWithTitleInAgent(AuthControllerUIActivity.this, getApplicationContext().getString(R.string.noInternet), m_context.getString(textId), errorDialogListener);
	}

	/**
	 * Only the button re-enables the fields; cancelling the dialog leaves them as they were.
	 */
	private CustomDialog.CustomDialogListener errorDialogListener = new CustomDialog.CustomDialogListener() {

		@Override
		public void onDialogCanceled() {

		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			FragmentManager fm = getSupportFragmentManager();
			AuthFragments fragment = (AuthFragments) fm.findFragmentByTag(MULTIPLE_FIELD_AUTHENTICATION_FRAGMENT_TAG);
			fragment.reEnableFields();
		}
	};

	//This is the password entered by user in numeric screen
	@Override
	public void onNumericPinEntered(String password, boolean isCharlotteError) {
		// Three routes. A Charlotte error verifies the PIN and returns to the original screen.
		// NUMERIC_PIN_AND_TOKEN checks the PIN against the cached AD credentials and then asks for
		// the token. Any other mode validates at once with the PIN as the passcode.
		if (isCharlotteError) {
			handlesWorxPinEnteredForCharlotteError(password);
		} else if (m_displayMode == AuthToUIData.DisplayMode.NUMERIC_PIN_AND_TOKEN) {
			try {
				// showOTP stays false while the PIN is checked and turns true only if extraction
				// succeeds. On failure the error screen is shown and the method returns.
				showOTP = false;
				showSpinner();
				m_AuthControllerPresenter.extractCachedAdCredentials(m_DSEContext, password);
				hideSpinner();
			} catch (DeliveryServicesException e) {
				showAuthFragmentWithError(e);
				return;
			}
			showOTP = true;
			FragmentManager fm = getSupportFragmentManager();
			AuthFragments fragment = (AuthFragments) fm.findFragmentByTag(MULTIPLE_FIELD_AUTHENTICATION_FRAGMENT_TAG);

			// The token step reuses a visible multi-field fragment, or creates one with the
			// known-password flag set, the verified PIN and the OTP-only message.
			if (fragment != null && fragment.isVisible()) {
				fragment.setDisplayMode(m_displayMode);
				fragment.setHasKnownPassword(true);
				fragment.adjustDisplay(m_displayMode);
				// Set fOfflinePin field reference
				fragment.setOfflinePin(password);
			} else {
				fragment = AuthFragments.newInstance(m_knownUsername, true, password, m_displayMode, null, m_profileRowId, R.string.strOTPOnlyMsg);
				fm.beginTransaction().replace(R.id.container, fragment, MULTIPLE_FIELD_AUTHENTICATION_FRAGMENT_TAG).commitAllowingStateLoss();
			}
		} else {
			validate(null, m_knownUsername, null, null, password);
		}
	}

	/**
	 * Checks the PIN by extracting the cached AD credentials. On success it clears the presenter's
	 * Charlotte flag and redraws the saved online screen. On failure it asks for the PIN again
	 * with the error text.
	 */
	private void handlesWorxPinEnteredForCharlotteError(String password) {
		m_logger.d("Handle PIN entered for Charlotte error.");
		try {
			showSpinner();
			m_AuthControllerPresenter.extractCachedAdCredentials(m_DSEContext, password);
			hideSpinner();
			m_AuthControllerPresenter.setIsCharlotteError(false);
			showScreen(m_onlineAuthData);
		} catch (DeliveryServicesException e) {
			String errorString = ((AuthToUIResult) e.getErrorInfo()).getErrorText();
			m_AuthControllerPresenter.showScreenCollectWorxPinForCharlotteError(errorString);
		}

	}

	@Override
	public void onForgotWorxPinClicked(boolean clearWorxPwdAndEntropyKey) {
		// A tap on reset is user-initiated; whether to clear credentials is up to the caller.
		initiateResetFlow(true, clearWorxPwdAndEntropyKey);
	}

	/**
	 * Marks the presenter as in a reset flow even without a Messenger. The state is reset and
	 * credentials optionally cleared only after a successful send; a RemoteException leaves both
	 * as they were.
	 */
	private void initiateResetFlow(boolean isResetPinTapped, boolean clearWorxPwdAndEntropyKey) {
		m_logger.d("Initiating the reset flow.");
		m_AuthControllerPresenter.setResetPinFlow(true);
		showOTP = false;

		if (m_ACHandler != null) {
			m_logger.d("Sending reset pin message to UiAuthRequirementsFulfiller");
			Message msg = Message.obtain();

			if (isResetPinTapped) {
				msg.what = Constants.MESSAGE_ID_AUTH_CONTROLLER_RESET_PIN_USER_INITIATED;
			} else {
				msg.what = Constants.MESSAGE_ID_AUTH_CONTROLLER_RESET_PIN_FORCED;
			}

			try {
				m_ACHandler.send(msg);
				m_AuthenticationState = AuthenticationState.AUTHENTICATION_NOT_STARTED;
				if (clearWorxPwdAndEntropyKey) {
					m_AuthControllerPresenter.clearCredentials();
				}
			} catch (RemoteException e) {
				m_logger.e("Couldn't send reset pin message to UiAuthRequirementsFulfiller!", e);
			}
		}
	}

	@Override
	public void onSendWorxHomeLog() {
		// Keeps the stop caused by leaving to send the log from arming the timer or exiting.
		mSendingLog = true;
	}

	/**
	 * Tells the controller to exit. The state is reset and credentials cleared only when the send
	 * succeeds; without a Messenger only showOTP is cleared.
	 */
	private void cancelExistingAuth() {
		m_logger.i("Cancelling existing auth");
		showOTP = false;
		if (m_ACHandler != null) {
			Message msg = Message.obtain();
			msg.what = Constants.MESSAGE_ID_AUTH_CONTROLLER_EXIT;
			try {
				m_ACHandler.send(msg);
				m_AuthenticationState = AuthenticationState.AUTHENTICATION_NOT_STARTED;
				m_AuthControllerPresenter.clearCredentials();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	//This is the password entered by user in multifield screen.
	@Override
	public void sendCredentials(String domain, String username, String password, String token, final String fpasscodeString, boolean isCharlotteError) {
		// For a Charlotte error the multi-field fragment is removed first and the PIN check is
		// posted to the main looper, so it runs on a later turn after the removal is scheduled.
		// Otherwise everything goes to validate.
		m_logger.d("Sending credentials, is Charlotte error? " + isCharlotteError);
		if (isCharlotteError) {
			FragmentManager fm = getSupportFragmentManager();
			AuthFragments fragment = (AuthFragments) fm.findFragmentByTag(MULTIPLE_FIELD_AUTHENTICATION_FRAGMENT_TAG);
			if (fragment != null) {
				fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
			}
			new Handler().post(new Runnable() {
				public void run() {
					handlesWorxPinEnteredForCharlotteError(fpasscodeString);
				}
			});
		} else {
			validate(domain, username, password, token, fpasscodeString);
		}
	}

	/**
	 * Shows the spinner and marks the state AUTHENTICATING before any work, so lifecycle callbacks
	 * leave the screen alone. For passcode and PIN modes the real password is looked up from the
	 * cached AD store first; for example, NUMERIC_PIN_ONLY arrives with a null password and only
	 * the PIN. A DeliveryServicesException moves to the error display and ERROR state.
	 */
	private void validate(String domain, String username, String password, String token, String fpasscodeString) {

		m_logger.d("validating user entered credentials");
		showOTP = false;

		showSpinner();
		m_AuthenticationState = AuthenticationState.AUTHENTICATING;
		String mpinString = fpasscodeString;
		try {

			m_AuthControllerPresenter.initAuth(m_DSEContext.getApplicationContext());

			switch (m_displayMode) {
				case PASSCODE_ONLY:
				case NUMERIC_PIN_ONLY:
				case PASSCODE_AND_TOKEN:
				case NUMERIC_PIN_AND_TOKEN:
					//For username and pin based auth, need to obtain the password which was earlier saved in the AD store,
					//given a username and pin as keys.
					password = m_AuthControllerPresenter.extractCachedAdCredentials(m_DSEContext, mpinString);
					break;
				default:
					break;
			}

			m_AuthControllerPresenter.validateAndSendOnlineCredentials(m_displayMode, username, password, token, this, m_ACHandler);

		} catch (DeliveryServicesException e) {
			showAuthFragmentWithError(e);
		}
	}

	/**
	 * Runs when a credential lookup fails. It hides the spinner and marks the state ERROR, so
	 * onStop may exit or arm the timer later.
	 */
	private void showAuthFragmentWithError(DeliveryServicesException e) {
		hideSpinner();
		m_AuthenticationState = AuthenticationState.AUTHENTICATION_ERROR;
		AsyncTaskStatus errorCode = ((AuthToUIResult) e.getErrorInfo()).getErrorCode();
		m_logger.d("Exception while retrieving password from pin " + errorCode);

		// On max offline retries the presenter handles the lockout. The fragment then shows a
		// re-enroll or reset message, chosen by whether the auth is cert-only, in its numeric or
		// alphanumeric wording.
		if (errorCode == AsyncTaskStatus.StatusOfflinePasswordMaxRetriesReached) {
			m_AuthControllerPresenter.handleOfflinePasswordMaxRetriesReached();
			AuthFragment mf = getAuthFragment();
			if (mf instanceof NumericPinFragment) {
				((NumericPinFragment) mf).onMaxOfflineAttemptReach(m_AuthControllerPresenter.isCertOnlyAuth() ? getString(R.string.strOfflineNumericPwdMaxAttemptsReachedReEnroll) : getString(R.string.strOfflineNumericPwdMaxAttemptsReachedReset), m_AuthControllerPresenter.getLinkText());
			} else {
				((AuthFragments) mf).onMaxOfflineAttemptReach(m_AuthControllerPresenter.isCertOnlyAuth() ? getString(R.string.strOfflineAlphaNumericPwdMaxAttemptsReachedReEnroll) : getString(R.string.strOfflineAlphaNumericPwdMaxAttemptsReachedReset), m_AuthControllerPresenter.getLinkText());
			}
		} else {
			String errorString = ((AuthToUIResult) e.getErrorInfo()).getErrorText();
			String linktext = ((AuthToUIResult) e.getErrorInfo()).getLinkText();
			int offlinePasswordDisplayPolicy = ((AuthToUIResult) e.getErrorInfo()).getOfflinePasswordMinLength();
			int dialogMessage = ((AuthToUIResult) e.getErrorInfo()).getDisplayStringResId();

			// In NUMERIC_PIN_AND_TOKEN the token screen may be showing, so a fresh PIN fragment
			// replaces it with the error. Other modes show the error on the current fragment.
			if (m_AuthControllerPresenter.isCurrentDisplayModeNumeric()) {
				if (m_displayMode == AuthToUIData.DisplayMode.NUMERIC_PIN_AND_TOKEN) {
					FragmentManager fm = getSupportFragmentManager();
					fm.popBackStackImmediate();
					Fragment fragment = NumericPinFragment.newInstance(offlinePasswordDisplayPolicy, dialogMessage, errorString, linktext, false, m_profileRowId);
					fm.beginTransaction().replace(R.id.container, fragment, NUMERIC_UNIQUE_KEY_FRAGMENT_TAG).commitAllowingStateLoss();
				} else {
					((NumericPinFragment) getAuthFragment()).showError(errorString, linktext);
				}
			} else {
				((AuthFragments) getAuthFragment()).showError(errorString, linktext);
			}

			if (errorString != null && !errorString.isEmpty() && Utils.isADPasswordChangeMessage(linktext, this)) {
				showADPasswordChangeDialog(linktext);
			}
		}
	}

	@Override
	public void onValidationComplete(UiToAuthData uiToAuthData) {

		m_logger.i("onValidationComplete called ");

		// A result that arrives after finishing is ignored, so it cannot start a second screen.
		if (isFinishing()) {
			return;
		}

		m_logger.i("this is not finishing...");

		hideSpinner();
		m_AuthenticationState = AuthenticationState.AUTHENTICATION_FINISHED;

		final Intent intent = new Intent(AuthControllerUIActivity.this, SignInActivity.class);

		// Saves the request details that the error dialog listeners and the offline-auth payload
		// read later.
		if (uiToAuthData != null) {
			m_ReturnResult = uiToAuthData.getReturnResult();
			m_RequestedAuthType = uiToAuthData.getRequestedAuthenticationType();
			m_CallingPackage = uiToAuthData.getCallingPackage();
			m_OfflinePasswordMinLength = uiToAuthData.getOfflinePasswordMinLength();
		}
		if (uiToAuthData != null && uiToAuthData.getDeliveryServicesResult() != null) {
			m_logger.d("Handling exception: " + uiToAuthData.getDeliveryServicesResult().asyncTaskResult);
			switch (uiToAuthData.getDeliveryServicesResult().asyncTaskResult) {
				// Success finishes first and then forwards to SignInActivity: the result intent
				// as-is when a result is expected, or with CLEAR_TOP added when not.
				case StatusSuccess:
					if (uiToAuthData.getReturnResult()) {
						finish();
						intent.putExtra("OnlineAuthSuccessWithResult", uiToAuthData.getResultIntent());
						startActivity(intent);
					} else {
						finish();
						uiToAuthData.getResultIntent().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("OnlineAuthSuccessWithIntent", uiToAuthData.getResultIntent());
						startActivity(intent);
					}
					break;
				// These failures show the retry dialog. The switch-mode-to-online flag counts as
				// invalid saved credentials, which exempts the failure from the exhausted-attempts
				// checks.
				case StatusAGAuthenticationFailed:
				case StatusSFFormsReceived:
				case StatusSFUpdateCredentials:
					final AsyncTaskStatus status = uiToAuthData.getDeliveryServicesResult().getStatus();
					final Intent resultIntent = uiToAuthData.getResultIntent();
					final boolean invalidSavedCredentials = uiToAuthData.getSwitchModeToOnline();
					final int numberOfAttemptsDone = uiToAuthData.getNumberOfAttemptsDone();
					final String errorString = uiToAuthData.getErrorString();
					showErrorDialog(status, resultIntent, invalidSavedCredentials, numberOfAttemptsDone, errorString);

					break;

				case StatusErrorDeviceStatusWiped:
					break;
				case StatusAccountTemporarilyLocked:
					showErrorDialog(uiToAuthData.getDeliveryServicesResult().getStatus(), uiToAuthData.getResultIntent(),
							false, uiToAuthData.getNumberOfAttemptsDone(), uiToAuthData.getErrorString());
					break;
				// A new or changed offline password is needed. The reset flag is cleared; callers
				// that expect a result are simply finished, and the others are forwarded to
				// SignInActivity.
				case StatusOfflinePasswordExpired:
				case StatusOfflinePasswordChangeRequired:
				case StatusOfflinePasswordDoesNotExist:
				case StatusOfflinePasswordCreationRequired:
					m_AuthControllerPresenter.setResetPinFlow(false);
					if (uiToAuthData.getReturnResult()) {
						m_logger.i("Need to create new WorxPin. Finishing AuthControllerUIActivity.");
						finish();
					} else {
						m_logger.i("start OFFLINE_PASSWORD_CREATION_ACTIVITY");
						finish();
						intent.putExtra("OnlineAuthSuccessWithIntent", uiToAuthData.getResultIntent());
						startActivity(intent);
					}
					break;
				case StatusDSAuthFailed:
					m_logger.i("StatusDSAuthFailed received. This probably means we cancelled the auth");
					break;
				case StatusSSLCertificateMismatchError:
				case StatusIOException:
					m_logger.i("StatusSSLCertificateMismatchError or StatusIOException received. This probably means we will show error to user");
					showErrorDialog(uiToAuthData.getDeliveryServicesResult().getStatus(), uiToAuthData.getResultIntent(), false,
							uiToAuthData.getNumberOfAttemptsDone(), uiToAuthData.getErrorString());
					break;

				// OfflineAuthActivity is started from the currently visible activity, so request
				// code 10002 reports back there, not to this activity, which finishes. Its data
				// has no username and no error text.
				case StatusExistingOfflinePasswordPromptNeeded:
					Intent offlineAuthIntent = new Intent(AuthControllerUIActivity.this, OfflineAuthActivity.class);
					offlineAuthIntent.putExtra("OfflineAuthData", new AuthToUIData(m_displayMode, null, false, m_profileRowId, m_ReturnResult, m_RequestedAuthType, m_CallingPackage, m_ShowErrorForLastAttempt, m_NumberOfAttemptsAllowed, m_MAMLegacyMaxAttemptsAllowed, null, false));
					m_DSEContext.getUICallback().getVisibleActivity().startActivityForResult(offlineAuthIntent, 10002);
					finish();
					break;

				default:
					showErrorDialog(uiToAuthData.getDeliveryServicesResult().getStatus(), uiToAuthData.getResultIntent(), false,
							uiToAuthData.getNumberOfAttemptsDone(), uiToAuthData.getErrorString());

			}
		} else {

			// With no status, navigation happens only after the controller's finish message.
			// Otherwise this result is ignored, and the message handler may already have finished
			// the activity.
			if (receivedAuthFinishedMsgFromAM) {
				m_logger.d("No exception received, and we got a message from AM ");

				// Computed before the reset flag is cleared on the next line, because it reads
				// that flag.
				boolean shouldFinishActivity = m_AuthControllerPresenter.isResetPinFlow() && !m_AuthControllerPresenter.isPinCreationRequired() && !m_ReturnResult;
				m_AuthControllerPresenter.setResetPinFlow(false);
				m_AuthControllerPresenter.setAuthView(null);
				receivedAuthFinishedMsgFromAM = false;

				if (uiToAuthData.getReturnResult()) {
					// The only difference is order: in a finished reset flow the activity finishes
					// before starting SignInActivity, otherwise after.
					if (shouldFinishActivity) {
						finish();
						intent.putExtra("OnlineAuthSuccessWithResult", uiToAuthData.getResultIntent());
						startActivity(intent);
					} else {
						intent.putExtra("OnlineAuthSuccessWithResult", uiToAuthData.getResultIntent());
						startActivity(intent);
						finish();
					}

				} else {
					finish();
					uiToAuthData.getResultIntent().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("OnlineAuthSuccessWithIntent", uiToAuthData.getResultIntent());
					startActivity(intent);
				}
			}
		}
	}

	/**
	 * The dialog is skipped when showing an error on the last attempt is turned off, the limit is
	 * not -1, the attempts done reach the limit, the saved credentials are not marked invalid and
	 * the status is not an IO error. For example, limit 3 and 3 attempts done runs the cancel
	 * action at once with no dialog.
	 */
	private void showErrorDialog(final AsyncTaskStatus status, final Intent resultIntent, final boolean invalidSavedCredentials, final int numberOfAttemptsDone, final String errorString) {

		m_logger.d5("Showing error dialog for " + status.name());
		boolean showErrorDialog = true;
		CustomDialog.CustomDialogListener listener;
		String errorTitle = null;
		if (!m_ShowErrorForLastAttempt && Integer.valueOf(m_NumberOfAttemptsAllowed) != null && m_NumberOfAttemptsAllowed != -1 && numberOfAttemptsDone >= m_NumberOfAttemptsAllowed && !invalidSavedCredentials && status != AsyncTaskStatus.StatusIOException) {
			showErrorDialog = false;
		}

		// After a connection or certificate error, both actions cancel the auth and retry on a
		// worker thread. A certificate mismatch logs off and marks the state AUTHENTICATING.
		// Shared devices check out instead of restarting online auth.
		if (status == AsyncTaskStatus.StatusIOException || status == AsyncTaskStatus.StatusSSLCertificateMismatchError) {
			errorTitle = getString(R.string.titleSSLConnectionFailed);

			listener = new CustomDialog.CustomDialogListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					cancelExistingAuth();

					new Thread(new Runnable() {
						@Override
						public void run() {
							if (status == AsyncTaskStatus.StatusSSLCertificateMismatchError) {
								m_AuthControllerPresenter.logOff();
								m_AuthenticationState = AuthenticationState.AUTHENTICATING;
							}

							if (SharedDevice.getStatus(AuthControllerUIActivity.this) != SharedDevice.STATUS_NOT_SHARED) {
								m_AuthControllerPresenter.sharedDeviceCheckout();
							} else {
								m_AuthControllerPresenter.doAuth(AuthControllerPresenterImpl.DO_ONLINE_AUTH, null, null);
							}
						}
					}).start();

					// The button finishes only for non-certificate errors on an unshared device.
					// Cancelling finishes for any non-certificate error.
					if (status != AsyncTaskStatus.StatusSSLCertificateMismatchError
							&& SharedDevice.getStatus(AuthControllerUIActivity.this) == SharedDevice.STATUS_NOT_SHARED) {
						finish();
					}
				}

				@Override
				public void onDialogCanceled() {
					cancelExistingAuth();

					new Thread(new Runnable() {
						@Override
						public void run() {
							if (status == AsyncTaskStatus.StatusSSLCertificateMismatchError) {
								m_AuthControllerPresenter.logOff();
								m_AuthenticationState = AuthenticationState.AUTHENTICATING;
							}

							if (SharedDevice.getStatus(AuthControllerUIActivity.this) != SharedDevice.STATUS_NOT_SHARED) {
								m_AuthControllerPresenter.sharedDeviceCheckout();
							} else {
								m_AuthControllerPresenter.doAuth(AuthControllerPresenterImpl.DO_ONLINE_AUTH, null, null);
							}
						}
					}).start();

					if (status != AsyncTaskStatus.StatusSSLCertificateMismatchError) {
						finish();
					}
				}

			};
		} else {

			// Both actions follow one rule. An offline-only request with a result and a calling
			// package gets the result intent back through SignInActivity. Exhausted attempts
			// return a status result if one is expected, then finish. Otherwise the saved online
			// screen is redrawn; for example, limit 3 with 2 attempts done retries.
			listener = new CustomDialog.CustomDialogListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					Intent intent = new Intent(AuthControllerUIActivity.this, SignInActivity.class);
					if (m_ReturnResult && m_RequestedAuthType == SignInActivity.SignInMode.OFFLINE_ONLY
							&& !TextUtils.isEmpty(m_CallingPackage)) {
						intent.putExtra("OnlineAuthSuccessWithResult", resultIntent);
						startActivity(intent);
						finish();
					} else if (Integer.valueOf(m_NumberOfAttemptsAllowed) != null && m_NumberOfAttemptsAllowed != -1 && numberOfAttemptsDone >= m_NumberOfAttemptsAllowed && !invalidSavedCredentials) {
						if (m_ReturnResult) {
							intent.putExtra("OnlineAuthSuccessWithResult", SignInActivity.getResultIntent(status, numberOfAttemptsDone));
							startActivity(intent);
						}

						finish();
					} else {
						showScreen(m_onlineAuthData);
					}
				}

				@Override
				public void onDialogCanceled() {
					Intent intent = new Intent(AuthControllerUIActivity.this, SignInActivity.class);
					if (m_ReturnResult && m_RequestedAuthType == SignInActivity.SignInMode.OFFLINE_ONLY
							&& !TextUtils.isEmpty(m_CallingPackage)) {
						intent.putExtra("OnlineAuthSuccessWithResult", resultIntent);
						startActivity(intent);
						finish();
					} else if (Integer.valueOf(m_NumberOfAttemptsAllowed) != null && m_NumberOfAttemptsAllowed != -1 && numberOfAttemptsDone >= m_NumberOfAttemptsAllowed && !invalidSavedCredentials) {
						if (m_ReturnResult) {
							intent.putExtra("OnlineAuthSuccessWithResult", SignInActivity.getResultIntent(status, numberOfAttemptsDone));
							startActivity(intent);
						}

						finish();
					} else {
						showScreen(m_onlineAuthData);
					}
				}
			};
		}

		if (showErrorDialog) {
			// The report dialog gets both the activity and the listener, so retry and cancel go
			// through the branches above.
			Utils.showReportDialogWithRetry(AuthControllerUIActivity.this, this, errorString, errorTitle, m_profileRowId, listener);
		} else {
			listener.onDialogCanceled();
		}
	}

	@Override
	public void showSpinner() {
		m_logger.i("showSpinner");
		// Forwards to whichever fragment getAuthFragment finds; with none, nothing happens.
		AuthFragment mf = getAuthFragment();
		if (mf != null) {
			mf.onAsyncTaskPreExecute();
		}
	}

	@Override
	public void hideSpinner() {
		m_logger.i("hideSpinner");
		// Forwards to whichever fragment getAuthFragment finds; with none, nothing happens.
		AuthFragment mf = getAuthFragment();
		if (mf != null) {
			mf.onAsyncTaskDismiss();
		}
	}

	/**
	 * The first two tags count only when the fragment is visible. The multi-field lookup is
	 * returned as it is, so it may be hidden or null.
	 */
	public AuthFragment getAuthFragment() {
		AuthFragment mf;
		FragmentManager fm = getSupportFragmentManager();

		mf = (AuthFragment) (fm.findFragmentByTag(AUTH_FRAGMENT_TAG));
		if (mf != null && mf.isVisible()) {
			return mf;
		}

		mf = (AuthFragment) (fm.findFragmentByTag(NUMERIC_UNIQUE_KEY_FRAGMENT_TAG));
		if (mf != null && mf.isVisible()) {
			return mf;
		}

		return (AuthFragment) (fm.findFragmentByTag(MULTIPLE_FIELD_AUTHENTICATION_FRAGMENT_TAG));
	}

	@Override
	public void onBackPressed() {

		// Back is ignored while bulk enrollment is pending.
		if (BulkEnrollmentUtils.isEnrollmentPending()) {
			return;
		}

		// During validation the task only goes to the background, so the request keeps running.
		// After FTU, back cancels and exits the app. Before FTU it cancels, resets FTU and opens
		// FTUActivity in a cleared task, which also removes this activity.
		if (m_AuthenticationState == AuthenticationState.AUTHENTICATING) {
			m_logger.d("Back button pressed, move task to back");
			moveTaskToBack(true);
		} else if (WorkUtils.isFtuComplete(getApplicationContext())) {
			m_logger.i("Back button pressed, exit the app");
			cancelExistingAuth();
			cleanStackAndExitApp();
		} else {
			Intent intent = new Intent(AuthControllerUIActivity.this, FTUActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

			m_logger.i("Back button pressed, go back to FTUActivity");
			cancelExistingAuth();
			m_isBackPressed = true;
			WorkUtils.startOverFromFTU(this);
			startActivity(intent);
		}
	}

	public void showKeyboard(View v) {
		FragmentManager fm = getSupportFragmentManager();
		// Acts only while the numeric PIN fragment exists; the hidden EditText receives the input.
		if (fm.findFragmentByTag(NUMERIC_UNIQUE_KEY_FRAGMENT_TAG) == null) {
			return;
		}
		EditText dummyEditText = (EditText) findViewById(R.id.hiddenEditText);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// On API 26 phones in landscape the full-screen extract UI is turned off and the keyboard
		// is forced open. Other devices ask for it implicitly.
		if (!DeviceUtils.isTablet() && Build.VERSION.SDK_INT == Build.VERSION_CODES.O && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			m_logger.d("CXM-48276: API=26 and landscape view - show keyboard");
			dummyEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
			imm.showSoftInput(dummyEditText, 2);
		} else {
			imm.showSoftInput(dummyEditText, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	public void cleanStackAndExitApp() {
		// Exits through MDMEnrollActivity, passing the exit extra in a cleared task, then finishes
		// this activity too.
		Intent backIntent = new Intent(AuthControllerUIActivity.this, MDMEnrollActivity.class);
		//Clear all other activity and current activity from back stack
		backIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		backIntent.putExtra("exit the app", true);
		this.startActivity(backIntent);

		this.finish();
	}

	@Override
	public boolean isAuthViewFinishing() {
		// Lets the presenter check whether its view is closing before it calls back.
		return isFinishing();
	}

	@Override
	public void showFingerprintFragment(AuthToUIData.DisplayMode displayMode) {
		// Intentionally does nothing here: online auth has no fingerprint screen.
		m_logger.d("Finger Print is not Supported for Online Auth  ");
	}

	//Returns whether the presenter is in the reset PIN flow
	public boolean isResetPinFlow() {
		// The presenter is null when the activity is restored and onCreate returns early, and
		// before onCreate runs; both report no reset flow.
		if(m_AuthControllerPresenter == null){
			return false;
		} else {
			return m_AuthControllerPresenter.isResetPinFlow();
		}
	}

	/**
	 * Sends one message at a time by locking the shared Messenger. A missing Messenger drops the
	 * message, and any send error is printed and ignored.
	 */
	public void sendMessage(Message message) {
		if (m_ACHandler != null) {
			try {
				synchronized (m_ACHandler) {
					m_ACHandler.send(message);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}
}
