package com.pelvaro.auth.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvaro.auth.R;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

// The AuthDialogActivity deals with the OS context, for example the long wait in getActivity when the OS is
// starting the activity (it takes time). And the disassociation of a Context from an activity if the user moves
// on and away from the current activity. Ideally all the UI-related, context-related to the OS-related stuff
// will be in here so none of the other dialog interface stuff (AuthDialog, DialogBuilder) has to worry about it.

public class AuthDialogActivity extends AppCompatActivity {

    private static final String TAG = "AuthDialogActivity";
    public interface CancelListener {
        void onActivityCancelled();
    }

    /**
     * This is in seconds, and it is how long getActivity waits for the launched activity to reach
     * onPostResume.
     */
    public static final int TIMEOUT_FOR_ACTIVITY_SETUP = 10;

    /**
     * Static so getActivity can wait for the instance that the OS creates. It holds the most
     * recently resumed instance, or null once that instance is destroyed.
     */
    private static final AtomicReference<Context> mContextRef = new AtomicReference<>();
    /**
     * Replaced for every launch in getActivity. Volatile so that onPostResume counts down the
     * current latch.
     */
    private static volatile CountDownLatch mLatch = new CountDownLatch(1);
    private volatile boolean mActive = false;

    private ProgressDialog m_progress;
    private volatile CancelListener mCancelListener;

    public void setCancelListener(CancelListener listener) {
        mCancelListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // The reference is set before countDown, so the woken thread finds it non-null.
        mContextRef.set(this);
        mLatch.countDown();

        Log.i(TAG, "onPostResume");
        mActive = true;
    }

    @Override
    protected void onPause() {
        mActive = false;

        super.onPause();

        Log.i(TAG, "onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();

        Log.i(TAG, "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Once cleared, the next getActivity launches a fresh activity instead of reusing this
        // one.
        mContextRef.set(null);

        // Make sure the progress spinner is dismissed and we don't leak a window.
        hideProgressSpinner();

        // if the user has tapped the back button, the CancelListener will be notified so the
        // waiting AuthDialog is released.
        if(mCancelListener != null) {
            mCancelListener.onActivityCancelled();
        }

        this.finish();
        Log.i(TAG, "onStop");
    }

    // The getActivity method has to deal with OS stuff (activity creation...)
    public static synchronized AuthDialogActivity getActivity(Context context) {
        AuthDialogActivity mActivity = (AuthDialogActivity) mContextRef.get();
        if (mActivity != null && mActivity.mActive) {
            return mActivity;
        }
        mContextRef.set(null);

        // Since we are going to launch an Activity we set up a CountDownLatch for a reasonable period
        // we allow for the activity to be created.
        // If we timeout we return null.
        mLatch = new CountDownLatch(1);

        startDialogActivity(context, AuthDialogActivity.class);

        if (mContextRef.get() == null) {
            try {
                if (!mLatch.await(TIMEOUT_FOR_ACTIVITY_SETUP, TimeUnit.SECONDS)) {
                    Log.i(TAG, "Timeout Occurred for Activity to start");
                    return null;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                return null;
            }
        }

        mActivity = (AuthDialogActivity) mContextRef.get();
        if (mActivity == null) {
            // There has not been an activity created yet.
            Log.w(TAG, "Activity is null");
            return null;
        }

        return mActivity;
    }

    public static void startDialogActivity(Context context, Class<?> activityClass) {
        try {
            Intent hostIntent = new Intent(context, activityClass);
            // Required when the context is not an Activity, such as an application context.
            hostIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(hostIntent);
        } catch (Exception e) {
            // A failed start is only logged. The caller then sees getActivity time out and return
            // null.
            Log.e("AuthMan", "Failed to start activity! Is it in the application manifest? " + e);
        }
    }

    protected void showProgressSpinner() {
        // Any spinner already shown is dismissed first, so only one is ever referenced.
        hideProgressSpinnerWithCheck();
        m_progress = new ProgressDialog(this, R.style.AuthManSpinnerDialogTheme);
        try {
            // This show throws BadTokenException when the activity window cannot take a dialog.
            // That exception is ignored here.
            m_progress.show();
        }
        catch (WindowManager.BadTokenException badTokenException1) {
            // ignored
        }
        m_progress.setCancelable(false);
        m_progress.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
        try {
            m_progress.show();
        }
        catch (WindowManager.BadTokenException badTokenException2) {
            // ignored
        }
    }

    protected void hideProgressSpinner() {
        if( ( m_progress != null ) && ( m_progress.isShowing() ) )
            m_progress.dismiss();
    }

    // Dismiss only while the current activity is still alive.
    protected void hideProgressSpinnerWithCheck() {
        // Also requires that the stored activity is not finishing. Otherwise the spinner is left
        // as it is.
        if( ( m_progress != null ) && ( m_progress.isShowing() ) &&
                ( mContextRef.get() != null ) && ( !((Activity) mContextRef.get()).isFinishing() ) )
            m_progress.dismiss();
    }

}
