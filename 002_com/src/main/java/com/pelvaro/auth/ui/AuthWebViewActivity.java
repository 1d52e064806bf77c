package com.pelvaro.auth.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvaro.auth.AMUrl;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/*
 * Activity which hosts a single web view control.
 */
public class AuthWebViewActivity extends AppCompatActivity {


    // Seconds to wait for the activity to start.
    public static final int TIMEOUT_FOR_ACTIVITY_SETUP = 10;

    private volatile AuthWebViewHandler mWebViewManager;
    private LinearLayout m_rootLayout;
    private static final String TAG = "AuthWebViewActivity";
    private static final AtomicReference<Context> mContextRef = new AtomicReference<Context>();
    private static volatile CountDownLatch mLatch = new CountDownLatch(1);

    public AuthWebViewActivity() {
        mWebViewManager = new AuthWebViewHandler();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Gets called at the end of the Activity's onResume() method. We wait until then to do any UI work.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (m_rootLayout == null) {
            m_rootLayout = new LinearLayout(this);
            m_rootLayout.setBackgroundColor(Color.WHITE);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            m_rootLayout.setLayoutParams(layoutParams);
            setContentView(m_rootLayout);

            // Hand the layout and a UI thread handler to the web view handler
            mWebViewManager.setup(m_rootLayout, new Handler(getMainLooper()));

            // Set the activity instance in the global context.
            mContextRef.set(this);

            // Signal the waiting caller we are ready.
            mLatch.countDown();
        } else {
            // On later resumes, re-set the content
            setContentView(m_rootLayout);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mWebViewManager.cancel();
    }

    public static synchronized AuthWebViewActivity getActivity(Context context) {
        // Always reset the latch, this enables multiple calls to this API
        mContextRef.set(null);
        mLatch = new CountDownLatch(1);

        startDialogActivity(context, AuthWebViewActivity.class);
        try {

            while (mContextRef.get() == null) {
                // time out for 10 seconds.
                boolean signalled = mLatch.await(TIMEOUT_FOR_ACTIVITY_SETUP,
                        TimeUnit.SECONDS);
                if (!signalled) {
                    Log.i(TAG,
                            "Timeout Occurred for Activity to start");
                    return null;
                }
            }
            AuthWebViewActivity activity = (AuthWebViewActivity) mContextRef.get();

            if (null == activity) {
                Log.w(TAG, "Activity is null");
                return null;
            }
            return activity;
        } catch (InterruptedException ex) {
            ex.printStackTrace();
            Thread.currentThread().interrupt();
        }
        return null;
    }

    /**
     * Starts the specified activity class in a new task.
     */
    private static void startDialogActivity(Context currentContext, Class<?> activityClass) {
        try {
            Intent intent = new Intent(currentContext, activityClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            currentContext.startActivity(intent);
            // Do not block on this thread.
        } catch (Exception e) {
            Log.e(TAG, "Failed to start activity! Is it in the application manifest? " + e);
        }
    }

    public AuthWebViewManager.WebViewResponse authenticate(AuthWebViewManager.WebViewSslFailureCallback sslFailureCallback, AMUrl startUrl, String formEncodedPostData, String cancelButtonText) {
        try {
            return mWebViewManager.authenticate(sslFailureCallback, startUrl, formEncodedPostData, cancelButtonText);
        } finally {
            // Force the activity to exit in all cases.
            finish();
        }
    }

}
