/*
 * Drives the dialogs shown while an app is downloaded or handed to an MDM install, and passes
 * general async task events to an AsyncTaskEventHandler. When a task starts, onAysncTaskPreExecute
 * forwards the event and stores the task's cancel callback. onDownloadStarting and onMdmAppInstall
 * then hide that handler's UI and build a fresh non-cancelable dialog through
 * configureProgressDialog. Progress values go to the dialog's progress bar, and
 * onDownloadCompleted closes the dialog and brings back the handler's UI with the stored callback.
 * The dialog buttons and onDataAsyncTaskCancelRequest all cancel through that same stored
 * callback.
 */
package com.pelvaro.work.appmanagement;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ProgressBar;

import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventHandler;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.customviews.CustomDialog;
import com.pelvaro.work.database.Dao.Application;
import com.pelvaro.work.xmhl.WorkspaceUtility;
import com.tellelin.R;
import com.tellelin.android.util.Utils;

/**
 * Implements the UI event sink so a task can report its start, progress and cancel requests here.
 * The dialog fields are replaced each time configureProgressDialog runs.
 */
public class AppInstallerUIHandler  implements AsyncTaskEventSinks.UIEventSink {

    Activity m_activity = null;
    private CustomDialog m_downloadCustomDialog;
    private ProgressBar m_downloadProgressBar;
    AsyncTaskEventHandler m_asyncTaskEventHandler;
    /**
     * Cancel callback of the most recently started task, kept so the dialog buttons and the
     * restored task UI cancel the same task; null until onAysncTaskPreExecute runs.
     */
    AsyncTaskEventSinks.AsyncTaskCancelCallback m_currentAsyncTaskCancelCallback;

    public AppInstallerUIHandler(Activity activity) {
        m_activity = activity;
        m_asyncTaskEventHandler = new AsyncTaskEventHandler(activity);
    }

    @Override
    public void onAysncTaskPreExecute(Object data,
                                      AsyncTaskEventSinks.AsyncTaskCancelCallback cancelCallback, boolean isCancellable) {
    	m_asyncTaskEventHandler.onAysncTaskPreExecute(data, cancelCallback, isCancellable);

        m_currentAsyncTaskCancelCallback = cancelCallback;

        // A download dialog left from an earlier task is closed, so only the handler's UI for the
        // new task stays visible.
        if(m_downloadCustomDialog != null) {
            m_downloadCustomDialog.dismiss();
        }
    }

    @Override
    public void onUpdateProgressMessage(String message) {
    }

    public void onDownloadStarting(final Application application) {
    	// The generic task UI is hidden first so the download dialog is the only one on screen.
    	m_asyncTaskEventHandler.dismiss();

        configureProgressDialog(application);

        // configureProgressDialog has already called show, so this check normally finds the dialog
        // showing and skips a second show.
        if(!m_downloadCustomDialog.isShowing()) {
            m_downloadCustomDialog.show();
        }
    }

    /**
     * The status argument is not read; success and failure both close the dialog the same way.
     */
    public void onDownloadCompleted(boolean status) {
        dismissDownloadDialog();

        // Brings back the handler's UI as cancellable, with the stored callback, so the task can
        // still be cancelled after the download ends; skipped when no task has started.
        if(m_currentAsyncTaskCancelCallback != null) {
        	m_asyncTaskEventHandler.onAysncTaskPreExecute(null, m_currentAsyncTaskCancelCallback, true);
        }
    }

    public void onMdmAppInstall(final Application application){
    	m_asyncTaskEventHandler.dismiss();

        configureProgressDialog(application);

        if(!m_downloadCustomDialog.isShowing()) {
            m_downloadCustomDialog.show();
        }

    }
    @Override
    public void onUpdateDataProgessValue(Integer progressValue) {

        // Values are dropped while the bar is missing or hidden, for example before
        // configureProgressDialog runs. With the max set to 100, a value of 40 fills 40 percent of
        // the bar.
        if(m_downloadProgressBar != null && m_downloadProgressBar.isShown()) {
            m_downloadProgressBar.setProgress(progressValue);
        }
    }

    @Override
    public void onDataAsyncTaskCancelRequest() {
        // Does nothing when no task has registered a cancel callback.
        if(m_currentAsyncTaskCancelCallback != null) {
            m_currentAsyncTaskCancelCallback.onCancelled();
        }
    }

    protected void configureProgressDialog(final Application application) {

        // The application context is captured so the listener can check workspace state and start
        // the launcher activity after the dialog is built.
        final Context appContext = m_activity.getApplicationContext();
    	CustomDialog.CustomDialogListener customDialogListener = new CustomDialog.CustomDialogListener() {

            @Override
            public void onClick(DialogInterface dialog, int buttonId) {
                switch(buttonId) {
                    case DialogInterface.BUTTON_POSITIVE:{
                        // In the enrolled workspace case the OK button opens the workspace
                        // launcher and leaves the dialog open and the task running; in any other
                        // case it closes the dialog and cancels like the negative button.
                        if (WorkUtils.isWorkspaceEnabled(appContext) && WorkUtils.isMDMEnrolled(appContext)) {
                            WorkspaceUtility workspaceUtility = new WorkspaceUtility();
                            Intent mdmIntent = workspaceUtility.getWorkspaceLauncherIntent(appContext);
                            // With no launcher intent, the click does nothing.
                            if (mdmIntent != null) {
                            appContext.startActivity(mdmIntent);
                            }
                        } else {
                            dialog.dismiss();
                            onDataAsyncTaskCancelRequest();
                        }

                    } break;
                    // The Cancel button closes the dialog and cancels the task through the stored
                    // callback.
                    case DialogInterface.BUTTON_NEGATIVE: {
                        dialog.dismiss();
                        onDataAsyncTaskCancelRequest();
                    } break;
                }
            }

            @Override
            public void onDialogCanceled() {
                // Nothing to do... we made this dialog not cancelable
            }
        };

        // Enrolled workspace: install notice text, an OK button only, and the default layout.
        // Otherwise: download text, a Cancel button only, and the progress layout.
        if (WorkUtils.isWorkspaceEnabled(appContext) && WorkUtils.isMDMEnrolled(appContext)) {
            m_downloadCustomDialog =
                    Utils.getCustomAlert(m_activity, application.m_fName,
                            m_activity.getResources().getString(R.string.mam_mdm_install_notice),
                            m_activity.getResources().getString(R.string.strOk),
                           null, null, -1,
                           CustomDialog.CUSTOM_DIALOG_LAYOUT_OPTION.DEFAULT_LAYOUT,
                            customDialogListener, false);
        } else {
            m_downloadCustomDialog =
                    Utils.getCustomAlert(m_activity, application.m_fName,
                            m_activity.getResources().getString(R.string.mam_strdownload), null, null,
                            m_activity.getResources().getString(R.string.strCancel), -1,
                            CustomDialog.CUSTOM_DIALOG_LAYOUT_OPTION.MAM_DOWNLOADING_PROGRESS_LAYOUT,
                            customDialogListener, false);
        }
        // The dialog can be closed only through its buttons, which is why onDialogCanceled has no
        // work to do.
        m_downloadCustomDialog.setCanceledOnTouchOutside(false);
        m_downloadCustomDialog.setCancelable(false);

        // The dialog is shown before its views are looked up, because a Dialog builds its content
        // view when it is first shown.
        m_downloadCustomDialog.show();

        m_downloadProgressBar = (ProgressBar) m_downloadCustomDialog.findViewById(R.id.mam_download_progress_bar);
        // The bar is reset to determinate with a max of 100, so the values from
        // onUpdateDataProgessValue are read as percentages.
        m_downloadProgressBar.setIndeterminate(false);
        m_downloadProgressBar.setMax(100);
    }

    private void dismissDownloadDialog() {
        // Does nothing when no dialog has been built yet or it is already closed.
        if (m_downloadCustomDialog != null && m_downloadCustomDialog.isShowing()) {
            m_downloadCustomDialog.dismiss();
        }
    }

	@Override
	public void dismiss() {
		// Closes both the download dialog and the handler's own task UI.
		dismissDownloadDialog();
    	m_asyncTaskEventHandler.dismiss();
	}

}
