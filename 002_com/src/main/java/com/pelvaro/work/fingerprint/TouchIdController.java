/*
 * Runs one fingerprint authentication bound to a Cipher and turns the platform callbacks into the
 * four TouchIdControllerCallback events. startAuth wraps the Cipher and starts listening only if
 * TouchIDHelper reports usable hardware; on success the same Cipher is handed back and listening
 * stops. Unrecognized fingers are counted in a static counter that all instances share, which
 * TouchIDHelper also reads and resets. Reaching MAX_ATTEMPT_COUNT is reported as too many
 * attempts. stopListening marks the cancellation as self-made, so the error the platform sends for
 * it is ignored.
 */
package com.pelvaro.work.fingerprint;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

import com.pelvaro.work.analytics.AnalyticsHelper;
import com.pelvaro.work.log.Logger;
import com.tellelin.R;

import javax.crypto.Cipher;

@TargetApi(Build.VERSION_CODES.M)
public class TouchIdController extends FingerprintManager.AuthenticationCallback
{
	private static final Logger logger = Logger.getLogger(TouchIdController.class.getSimpleName());
	public static final int MAX_ATTEMPT_COUNT = 3;
	/**
	 * Starts at 1, not 0, so with MAX_ATTEMPT_COUNT at 3 the third unrecognized finger is the one
	 * that hits the limit. Being static, the count carries across controller instances until it is
	 * reset.
	 */
	private static int numberOfFingerPrintAttempts = 1;
    private Context mContext;
	private TouchIdControllerCallback mTouchIdControllerCallback;
	private CancellationSignal mCancellationSignal;
	/**
	 * True from stopListening until the next startListening; while it is set,
	 * onAuthenticationError ignores every error.
	 */
	private boolean mSelfCancelled;
	private FingerprintManager mFingerprintManager;
	/**
	 * Set by the first unrecognized finger and not cleared within this instance. It separates a
	 * lockout caused by this session's failures from a lockout already in place.
	 */
	private boolean isAuthFailedByUser = false;

	public interface TouchIdControllerCallback
	{
		void onAuthenticated(Cipher cipher);

		void onAuthenticationError(String errorMessage);

		void onFingerprintSensorLocked();

		void onTooManyAuthenticationAttempts(int errorCode, CharSequence errString);
	}

	public TouchIdController(Context context, TouchIdControllerCallback callback)
	{
		this.mContext = context;
		this.mTouchIdControllerCallback = callback;
		mFingerprintManager = (FingerprintManager) mContext.getSystemService(Context.FINGERPRINT_SERVICE);
	}

	/**
	 * Start listening for fingerprint events.
	 */
	private void startListening(FingerprintManager.CryptoObject cryptoObject)throws SecurityException
	{

		// When fingerprints are unsupported this returns without any callback, so the caller
		// receives no event at all.
		if (!TouchIDHelper.isFingerPrintAuthSupported(mContext))
		{
			logger.w("No biometric hardware on this device");
			return;
		}

		// A fresh signal is created for each session because a cancelled CancellationSignal stays
		// cancelled.
		mCancellationSignal = new CancellationSignal();
		mSelfCancelled = false;
		// A null handler makes the platform deliver these callbacks on the main looper.
		mFingerprintManager.authenticate(cryptoObject, mCancellationSignal, 0 /* flags */, this,
				null /* handler */);
	}

	/**
	 * Stop listening for fingerprint events.
	 */
	protected void stopListening()
	{
		// The null check makes repeated calls, or a call before any start, do nothing.
		if (mCancellationSignal != null)
		{
			mSelfCancelled = true;
			mCancellationSignal.cancel();
			mCancellationSignal = null;
		}
	}

	/**
	 * @param errorCode An integer identifying the error message
	 * @param errString A human-readable error string that can be shown in UI
	 */
	@Override
	public void onAuthenticationError(int errorCode, CharSequence errString)
	{
		if (!mSelfCancelled)
		{
			logger.d("TouchID ::onAuthenticationError called with Message ID " + errorCode + ":" + errString);
			// A lockout that follows this session's own failures is reported as too many attempts;
			// otherwise the sensor was already locked. Every other error goes through showError.
			if (errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT)
			{
				if (isAuthFailedByUser)
				{
					mTouchIdControllerCallback.onTooManyAuthenticationAttempts(errorCode, errString);
				}
				else
				{
					mTouchIdControllerCallback.onFingerprintSensorLocked();
				}
			}
			else
			{
				AnalyticsHelper.sendCustomEvent("Authentication", "TouchIDFailed");
				showError(errString.toString());
			}
		}
	}

	/**
	 * @param helpCode An integer identifying the error message
	 * @param helpString A human-readable string that can be shown in UI
	 */
	@Override
	public void onAuthenticationHelp(int helpCode, CharSequence helpString)
	{
		logger.i("TouchID :: onAuthenticationHelp called with Message ID " + helpCode + ":" + helpString);
		// Help hints are sent to the same onAuthenticationError callback as real errors, so the UI
		// shows both the same way.
		showError(helpString.toString());
	}

	/**
	 * Called when a fingerprint is valid but not recognized.
	 */
	@Override
	public void onAuthenticationFailed()
	{
		logger.i("TouchID :: Fingerprint Not recognized");
		isAuthFailedByUser = true;
		// Trace from the initial 1: the first failure sees 1 < 3 and moves the counter to 2, and
		// the second moves it to 3. The third sees 3 >= 3 and reports a lockout with the
		// too-many-attempts text. The counter then stays at 3 until it is reset.
		if(isMaxLimitReached())
		{
			logger.i("TouchID :: Internal Max attempt count reached");
			AnalyticsHelper.sendCustomEvent("Authentication", "TouchIDMaxAttemptsReached");
			mTouchIdControllerCallback.onTooManyAuthenticationAttempts(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, mContext.getResources().getString(R.string.fingerprint_too_many_attempts_error));
		}
		else
		{
			++numberOfFingerPrintAttempts;
			showError(mContext.getResources().getString(R.string.fingerprint_not_recognized));
		}

		// Sent on both branches, so at the limit two analytics events are recorded.
		AnalyticsHelper.sendCustomEvent("Authentication", "TouchIDFailed");
	}

	/**
	 * Called when a fingerprint is recognized.
	 *
	 * @param result An object containing authentication-related data
	 */
	@Override
	public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result)
	{
		logger.i("TouchID :: Fingerprint auth success");
		// The CryptoObject here wraps the Cipher that was passed to startAuth.
		Cipher cipher = result.getCryptoObject().getCipher();
		mTouchIdControllerCallback.onAuthenticated(cipher);
		AnalyticsHelper.sendCustomEvent("Authentication", "TouchIDSuccess");
		// Stopping after the callback marks the session as self-cancelled, so any later error from
		// it is dropped.
		stopListening();
	}

	private void showError(String message)
	{
		logger.i("TouchID:: Fingerprint Authentication failed with Error :: " + message);
		mTouchIdControllerCallback.onAuthenticationError(message);
	}
	protected void startAuth(Cipher mCipher)throws Exception
	{
		startListening(new FingerprintManager.CryptoObject(mCipher));
	}

	/**
	 * TouchIDHelper also reads this to withhold fingerprint sign-in once the limit is reached.
	 */
	protected static boolean isMaxLimitReached()
	{
		return numberOfFingerPrintAttempts >= MAX_ATTEMPT_COUNT;
	}

	protected static void resetFingerPrintAttempts()
	{
		numberOfFingerPrintAttempts = 1;
	}


}
