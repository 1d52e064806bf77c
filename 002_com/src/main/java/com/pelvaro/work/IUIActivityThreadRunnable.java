package com.pelvaro.work;

/**
 * UI work handed to {@link IUIActivityCallback#runOnUiThread(IUIActivityThreadRunnable)}. It runs on
 * the UI thread and must call the callback when done, which wakes the waiting background thread.
 */
public interface IUIActivityThreadRunnable {

    interface IUIActivityThreadRunnableCallback {
        void notifyBackgroundThreadOnCompletion();
    }

    void run(IUIActivityCallback uiCallback, IUIActivityThreadRunnableCallback callback);
}
