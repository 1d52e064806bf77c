/*
 * Shows the post-provisioning layout and, as soon as it is created, hands the starting intent to
 * PostProvisioningCoroutine to run the follow-up operations.
 */
package com.pelvaro.work.common.activities;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.widget.ImageView;

import com.pelvaro.work.log.Logger;
import com.tellelin.R;
import com.tellelin.configuration.PostProvisioningCoroutine;

public class ProvisioningSuccessActivity extends Activity {

    private static final Logger logger = Logger
            .getLogger(ProvisioningSuccessActivity.class.getSimpleName());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.d("ProvisioningSuccessActivity created");
        setContentView(R.layout.post_provision);
        // Started from onCreate, so it runs once per activity instance, not on each resume.
        new PostProvisioningCoroutine(this).performPostProvisioningOperations(getIntent());
    }

    @Override
    public void onResume() {
        super.onResume();
        ImageView spinnerView = findViewById(R.id.spinner_progress_view);
        // The animation is restarted on every resume, and the cast requires an AnimationDrawable
        // background.
        AnimationDrawable frameAnimation = (AnimationDrawable) spinnerView.getBackground();
        frameAnimation.start();
    }
}
