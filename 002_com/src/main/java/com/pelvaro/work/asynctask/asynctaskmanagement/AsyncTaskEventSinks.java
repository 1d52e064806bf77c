package com.pelvaro.work.asynctask.asynctaskmanagement;

/**
 * The events an async task sends to the screen that started it (progress shown and hidden,
 * progress message and value), and the callback through which the screen cancels the task.
 */
public interface AsyncTaskEventSinks {

    interface AsyncTaskCancelCallback {
        void onCancelled();
    }

    interface UIEventSink {
        void onAysncTaskPreExecute(Object asyncTask, AsyncTaskCancelCallback cancelCallback, boolean showProgress);

        void dismiss();

        void onUpdateDataProgessValue(Integer newValue);

        void onDataAsyncTaskCancelRequest();

        void onUpdateProgressMessage(String progressMsg);
    }
}
