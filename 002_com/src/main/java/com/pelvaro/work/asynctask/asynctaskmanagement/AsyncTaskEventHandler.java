package com.pelvaro.work.asynctask.asynctaskmanagement;

import android.app.Activity;
import android.content.DialogInterface;

import com.pelvaro.work.gui.ProgressDialogUtil;

/**
 * This class <br>
 * - Shows a progress dialog when a async task begins; cancelling the dialog cancels the task.
 * - Shows the task's progress message in the dialog.
 * - Hides the progress dialog when the async task ends.
 * The twin of AsyncTaskEventHandlerWithoutProgressDialog for screens without a spinner view.
 **/
public class AsyncTaskEventHandler implements AsyncTaskEventSinks.UIEventSink {

	protected AsyncTaskEventSinks.AsyncTaskCancelCallback m_currentAsyncTaskCancelCallback;

	private boolean m_bTaskRunning = false;

	private final Activity m_activity;

	private ProgressDialogUtil.TransparentProgressDialog m_progressDialog;

	public AsyncTaskEventHandler(final Activity activity) {
		m_activity = activity;
	}

	@Override
	public void onAysncTaskPreExecute(final Object caller, final AsyncTaskEventSinks.AsyncTaskCancelCallback asyncTaskCancelCallback, final boolean shouldShowUI) {
		m_currentAsyncTaskCancelCallback = asyncTaskCancelCallback;
		m_bTaskRunning = true;
		if (m_activity == null || m_activity.isFinishing() || !shouldShowUI) {
			return;
		}
		if (m_progressDialog != null && m_progressDialog.isShowing()) {
			return;
		}
		m_progressDialog = ProgressDialogUtil.createProgressDialog(m_activity, m_activity.getLayoutInflater(), null,
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						cancelAsyncTask();
					}
				}, asyncTaskCancelCallback != null, false);
		m_progressDialog.show();
	}

	/** Hides the progress dialog */
	@Override
	public void dismiss() {
		m_bTaskRunning = false;
		if (m_progressDialog != null && m_progressDialog.isShowing()
				&& m_activity != null && !m_activity.isFinishing()) {
			m_progressDialog.dismiss();
		}
		m_progressDialog = null;
	}

	public void cancelAsyncTask() {
		if (m_bTaskRunning) {
			dismiss();
			if (m_currentAsyncTaskCancelCallback != null) {
				m_currentAsyncTaskCancelCallback.onCancelled();
			}
		}
	}

	@Override
	public void onUpdateDataProgessValue(Integer progressValue) {
		// Only a spinner is shown: progress values are not displayed.
	}

	@Override
	public void onDataAsyncTaskCancelRequest() {
		cancelAsyncTask();
	}

	@Override
	public void onUpdateProgressMessage(String message) {
		if (m_progressDialog != null) {
			m_progressDialog.setMessage(message);
		}
	}
}
