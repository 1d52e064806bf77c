package com.pelvaro.work.common.asynctasks;

import android.content.Context;
import android.content.Intent;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.asynctask.BaseAsyncTask;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.common.LaunchIntentClient;
import com.pelvaro.work.common.asynctasks.params.LaunchIntentTaskParams;
import com.pelvaro.work.common.asynctasks.results.LaunchIntentTaskResult;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;

/**
 * AsyncTask wrapper that builds a launch intent in the background and then returns it to the callback.
 */
public class LaunchIntentTask extends BaseAsyncTask<LaunchIntentTaskParams, Void, LaunchIntentTaskResult> {
    private final static Logger m_logger = Logger.getLogger(LaunchIntentTask.class);
    public static final String HANDLE_NETWORK_DISCOVERY_EXCEPTION = "handleNetworkDiscoveryException";

    /**
     * Set by the exception callback during getLaunchIntent and never reset, so it covers one run
     * only; AsyncTask allows one execution per instance anyway.
     */
    private boolean handleNetworkDiscoveryException;
    private AsyncTaskEventSinks.UIEventSink m_uiCallback;
    private LaunchIntentTaskCallback m_completionCallback;

    /**
     * The function used to report the result of the AsyncTask operation.
     */
    public interface LaunchIntentTaskCallback {
        /**
         * The callback which gets called after the launch intent is built.
         * @param result details of the launch intent build task.
         */
        void onLaunchIntentBuildSucceeded(LaunchIntentTaskResult result);

        /**
         * The callback which gets called if the launch intent build encounters an issue.
         * @param result details of the launch intent build task.
         */
        void onLaunchIntentBuildFailed(LaunchIntentTaskResult result);

        /**
         * The callback which gets called if launch intent build is cancelled.
         */
        void onLaunchIntentBuildCanceled();
    }

    /**
     * Create the launchIntent AsyncTask
     * @param parentActivity the parent activity workflow to inherit callbacks from
     * @param context the context to use for server communication
     * @param uiCallback the events to notify the ui with
     * @param callback the callback to notify with the result of the AsyncTask
     */
    public LaunchIntentTask(IUIActivityCallback parentActivity, Context context, AsyncTaskEventSinks.UIEventSink uiCallback,
                            LaunchIntentTaskCallback callback) {
        super(parentActivity, context);
        m_uiCallback = uiCallback;
        m_completionCallback = callback;
    }

    @Override
    protected void onPreExecute() {
        m_logger.d("onPreExecute");
        if (m_uiCallback != null) {
            // Cancelling from the UI reports cancellation here directly, because the completion
            // callback gets nothing from onCancelled below.
            m_uiCallback.onAysncTaskPreExecute(this, new AsyncTaskEventSinks.AsyncTaskCancelCallback() {
                @Override
                public void onCancelled() {
                    notifyOnCancel(true);
                    m_completionCallback.onLaunchIntentBuildCanceled();
                }
                // show the user that we are processing information
            }, true);
        }
    }

    @Override
    protected LaunchIntentTaskResult doInBackground(LaunchIntentTaskParams... params) {
        m_logger.d("doInBackground");
        LaunchIntentTaskResult result = new LaunchIntentTaskResult();
        // Stays StatusErrorOther if the task was cancelled or no intent was built, so those cases
        // reach onLaunchIntentBuildFailed.
        result.setStatus(AsyncTaskStatus.StatusErrorOther);

        if (!isCancelled()) {
            // Only the first parameter is used, and at least one must be passed.
            LaunchIntentTaskParams taskParams = params[0];
            Intent intent = LaunchIntentClient.getLaunchIntent(taskParams.getContext(),
                taskParams.getIntent(), true, new LaunchIntentClient.GetLaunchIntentCallback() {
                    @Override
                    public void handleException(Exception exception) {
                        m_logger.i("Handling exception while fetching Launch Intent");
                        handleNetworkDiscoveryException = true;
                    }
                });

            if (intent != null) {
                // A reported exception still returns the intent, flagged with the extra. The
                // status makes onPostExecute treat this as a failure, so the caller can handle it
                // with the intent in hand.
                if (handleNetworkDiscoveryException) {
                    result.setStatus(AsyncTaskStatus.StatusSSLCertificateRejected);
                    intent.putExtra(HANDLE_NETWORK_DISCOVERY_EXCEPTION, true);
                }

                else {
                    result.setStatus(AsyncTaskStatus.StatusSuccess);
                }
                result.setIntent(intent);
            }
        } else {
            m_logger.d("Launchintent task has been cancelled");
        }

        return result;
    }

    @Override
    protected void onPostExecute(LaunchIntentTaskResult result) {
        m_logger.d("onPostExecute");
        // AsyncTask calls this only when the task was not cancelled. Every status other than
        // StatusSuccess, including StatusSSLCertificateRejected, counts as failure, and the
        // completion callback must not be null.
        if (result.asyncTaskResult != AsyncTaskStatus.StatusSuccess) {
            m_completionCallback.onLaunchIntentBuildFailed(result);
        } else {
            m_completionCallback.onLaunchIntentBuildSucceeded(result);
        }
    }

    @Override
    protected void onCancelled(LaunchIntentTaskResult result) {
        super.onCancelled(result);
    }
}
