package com.pelvaro.work;

import android.app.Activity;
import android.content.Intent;

import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;

/**
 * The bridge that lets a background thread reach the screen in front: it gets the visible
 * activity, starts an activity and blocks until its result, launches an activity, or runs a piece
 * of UI work on the UI thread and blocks until that work reports completion.
 */
public interface IUIActivityCallback {

    /**
     * @return the activity when it is safe to use from a background thread, else null
     */
    Activity getVisibleActivity();

    /**
     * Starts the activity for a result and blocks the calling (background) thread until the result
     * code arrives.
     */
    int startActivityAndWaitForResult(Intent intent) throws DeliveryServicesException;

    /** Starts the activity on the UI thread without waiting. */
    void launchActivity(Intent intent) throws DeliveryServicesException;

    /**
     * Runs the runnable on the UI thread and blocks the calling thread until the runnable calls
     * {@link IUIActivityThreadRunnable.IUIActivityThreadRunnableCallback#notifyBackgroundThreadOnCompletion()}.
     */
    void runOnUiThread(IUIActivityThreadRunnable runnable) throws DeliveryServicesException;
}
