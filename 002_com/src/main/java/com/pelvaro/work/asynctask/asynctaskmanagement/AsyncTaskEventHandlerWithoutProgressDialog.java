/*
 * Shows a frame-animated spinner in place of a placeholder view while an async task runs, and
 * restores the screen when the task ends or is cancelled. On start it records the cancel callback
 * and a running flag, swaps the placeholder for the spinner and any optional text or overlay
 * views, and removes the key listeners of editable fields in the root layout. dismiss reverses
 * this. cancelAsyncTask calls dismiss and then the stored callback, but only while the running
 * flag is set.
 */
package com.pelvaro.work.asynctask.asynctaskmanagement;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.text.method.KeyListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import androidx.fragment.app.FragmentManager;

import com.tellelin.R;

/**
 * This class <br>
 * - Shows progress spinner when a async task begins.
 * - Hides the progress spinner when a async task ends.
 **/
public class AsyncTaskEventHandlerWithoutProgressDialog implements AsyncTaskEventSinks.UIEventSink {

	/**
	 * Recorded on each start and invoked only through cancelAsyncTask.
	 */
	protected AsyncTaskEventSinks.AsyncTaskCancelCallback m_currentAsyncTaskCancelCallback;

	/**
	 * Set on every start, even when no UI is shown, so cancelAsyncTask still reaches the callback;
	 * dismiss clears it, so a second cancel does nothing.
	 */
	private boolean m_bTaskRunning = false;

	private Activity m_activity;
	private View mSpinnerView = null;
	private View mSpinnerTextView = null;
	private View mPlaceHolderView = null;
	private View mFullScreenOverlayView = null;

	private AnimationDrawable frameAnimation = null;
	private FragmentManager fragmentManager = null;
	/**
	 * Fields stripped of their key listener at start; dismiss restores them and empties the list.
	 */
	private final List<EditText> mDisabledEditTexts = new ArrayList<>();

	/**
	 * The spinner text view is optional, but a missing spinner or placeholder throws
	 * IllegalArgumentException.
	 */
	public AsyncTaskEventHandlerWithoutProgressDialog(final int spinnerTextViewId, final Activity activity, final int spinnerViewId, final int placeHolderViewId) {

		mSpinnerView = activity.findViewById(spinnerViewId);
		mSpinnerTextView = activity.findViewById(spinnerTextViewId);
		mPlaceHolderView = activity.findViewById(placeHolderViewId);
		if ((mSpinnerView == null) || (mPlaceHolderView == null)) {
			throw new IllegalArgumentException("Activity does not hold the given viewIds");
		}
		m_activity = activity;
	}

	/**
	 * The overlay is required here, and no spinner text view is looked up.
	 */
	public AsyncTaskEventHandlerWithoutProgressDialog(final Activity activity, final int spinnerViewId, final int placeHolderViewId, final int fullScreenOverlayId) {

		mSpinnerView = activity.findViewById(spinnerViewId);
		mPlaceHolderView = activity.findViewById(placeHolderViewId);
		mFullScreenOverlayView = activity.findViewById(fullScreenOverlayId);
		if ((mSpinnerView == null) || (mPlaceHolderView == null) || (mFullScreenOverlayView == null)) {
			throw new IllegalArgumentException("Activity does not hold the given viewIds");
		}
		m_activity = activity;
	}

	/**
	 * Looks up no views; only the activity and fragment manager are stored.
	 */
	public AsyncTaskEventHandlerWithoutProgressDialog(final Activity activity, final FragmentManager acquiredFragmentManager) {

		m_activity = activity;
		fragmentManager = acquiredFragmentManager;
	}

	@Override
	public void onAysncTaskPreExecute(final Object caller, final AsyncTaskEventSinks.AsyncTaskCancelCallback asyncTaskCancelCallback, final boolean shouldShowUI) {
		// Recorded before the early returns below so that cancelling still works when the activity
		// is finishing or shouldShowUI is false.
		m_currentAsyncTaskCancelCallback = asyncTaskCancelCallback;
		m_bTaskRunning = true;
		if (m_activity.isFinishing()) {
			// Ignore this call, since the activity is going to die soon.
			return;
		}
		if (shouldShowUI == false) {
			return;
		}
		// A visible running animation means the UI is already shown, so the start is not repeated.
		if (frameAnimation != null && frameAnimation.isVisible()) {
			/*
			 * To avoid multiple progressbar animation calls, check if already visible, return
			 */
			return;
		}

		mPlaceHolderView.setVisibility(View.GONE);
		mSpinnerView.setVisibility(View.VISIBLE);

		if (mSpinnerTextView != null) {
			mSpinnerTextView.setVisibility(View.VISIBLE);
		}

		if (mFullScreenOverlayView != null) {
			mFullScreenOverlayView.setVisibility(View.VISIBLE);
		}

		mSpinnerView.setBackgroundResource(R.drawable.spinner_animation);
		// The cast relies on the spinner_animation resource inflating to an AnimationDrawable.
		frameAnimation = (AnimationDrawable) mSpinnerView.getBackground();
		frameAnimation.start();
		// Disable all the text fields when progress view is displayed
		final ViewGroup layout = (ViewGroup) m_activity.findViewById(android.R.id.content);
		// The first child of the content frame is the activity's root layout; getTouchables
		// returns its touchable descendants.
		final ViewGroup viewGroup = (ViewGroup) layout.getChildAt(0);
		for (final View v : viewGroup.getTouchables()) {
			if (v instanceof EditText) {
				EditText editText = (EditText) v;
				final KeyListener keyListener = editText.getKeyListener();

				// The tag keeps the original listener for dismiss, replacing any earlier tag; a
				// null listener makes the field read-only.
				v.setTag(keyListener);
				editText.setKeyListener(null);
				mDisabledEditTexts.add(editText);
			}
		}
	}

	private void onAsyncTaskCancelRequest() {
		m_bTaskRunning = false;
		if (m_currentAsyncTaskCancelCallback != null) {
			m_currentAsyncTaskCancelCallback.onCancelled();
		}
	}

	/** Hides the spinner and shows the placeholder view again */
	@Override
	public void dismiss() {
		m_bTaskRunning = false;
		// When finishing, the fields stay disabled and the list is not cleared.
		if (m_activity.isFinishing()) {
			// Ignore this call, since the activity is going to die soon.
			return;
		}

		// Re-enable the text fields disabled while the progress view was displayed
		for (final EditText editText : mDisabledEditTexts) {
			// Fields whose tag was replaced or was never a listener are left read-only.
			if (editText.getTag() instanceof KeyListener) {
				editText.setKeyListener((KeyListener) editText.getTag());
			}
		}
		mDisabledEditTexts.clear();

		if (mSpinnerView != null) {
			mSpinnerView.setVisibility(View.GONE);
		}
		if (mSpinnerTextView != null) {
			mSpinnerTextView.setVisibility(View.GONE);
		}
		if (mPlaceHolderView != null) {
			mPlaceHolderView.setVisibility(View.VISIBLE);
		}
		if (mFullScreenOverlayView != null) {
			mFullScreenOverlayView.setVisibility(View.GONE);
		}
	}

	/**
	 * dismiss runs first, so the UI is restored before the callback runs.
	 */
	public void cancelAsyncTask() {
		if (m_bTaskRunning) {
			dismiss();
			onAsyncTaskCancelRequest();
		}
	}

	/**
	 * Progress values are ignored because this handler shows no progress bar.
	 */
	@Override
	public void onUpdateDataProgessValue(Integer progressValue) {
			return;
	}

	@Override
	public void onDataAsyncTaskCancelRequest() {
	}

	@Override
	public void onUpdateProgressMessage(String message) {
	}
}
