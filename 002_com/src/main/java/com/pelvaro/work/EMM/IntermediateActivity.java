/*
 * Shows a spinner screen while a silent enrollment is completed from a string map passed in the
 * launching intent. onCreate takes the map from the intent, or from saved state after recreation,
 * and then opens the launcher if the map has a cameraPolicy entry, runs doPostEnroll otherwise, or
 * wipes and closes when there is no map. doPostEnroll passes the map's credentials to the server
 * enrollment's postEnroll on a background thread, which onStop interrupts. Back sends the user to
 * MDMEnrollActivity in a fresh task.
 */
package com.pelvaro.work.EMM;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;

import com.pelvaro.work.UICallbackActivity;
import com.pelvaro.work.Utils;
import com.pelvaro.work.authmanager.MDMEnrollActivity;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.activities.LauncherActivity;
import com.pelvaro.work.customviews.TopInfoCustom;
import com.pelvaro.work.enrollment.EnrollmentFactory;
import com.pelvaro.work.log.Logger;
import com.tellelin.R;
import com.tellelin.communication.KernelService;

import java.util.HashMap;
import java.util.Map;

public class IntermediateActivity extends UICallbackActivity {

    TopInfoCustom m_logotext;
    AnimationDrawable frameAnimation;
    Logger logger = Logger.getLogger(IntermediateActivity.class);
    Map<String, String> enrollmentMap = new HashMap<String, String>();
    /**
     * Key under which onSaveInstanceState stores the map and onCreate reads it back.
     */
    private final String ENROLLMENT_MAP = "enrollmentMap";
    /**
     * Worker started by doPostEnroll; onStop interrupts it when it exists.
     */
    private Thread thread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.d("OnCreate");
        setContentView(R.layout.add_account_activity);
        m_logotext = (TopInfoCustom) findViewById(R.id.logoText);
        m_logotext.setText(null);
        View spinnerImage = findViewById(R.id.spinner);
        // Cast assumes the spinner's background is an AnimationDrawable; onResume starts it and
        // onPause stops it.
        frameAnimation = (AnimationDrawable) spinnerImage.getBackground();

        // A null bundle means a first creation, so the map comes from the intent extra; after
        // recreation the copy saved in onSaveInstanceState is used.
        if (savedInstanceState == null) {
            enrollmentMap = (HashMap<String, String>) getIntent().getSerializableExtra(EMMUtil.SILENT_ENROLLMENT_MAP);
        } else {
            enrollmentMap = (HashMap<String, String>) savedInstanceState.getSerializable(ENROLLMENT_MAP);
        }
        if (enrollmentMap != null) {
            if (enrollmentMap.containsKey("cameraPolicy")) {
                logger.i("Accepted camera policy restriction");
                // When cameraPolicy is present, launch the launcher activity instead of continuing
                // with enrollment
                Intent intent= new Intent(this, LauncherActivity.class);
                // NEW_TASK with CLEAR_TASK clears the task that will hold LauncherActivity before
                // it starts.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else {
                doPostEnroll();
            }
        } else {
            logger.w("Enrollment Map is null. Wiping and going back to FTU");
            // Passing true asks the provider to clean the SD card as well; the activity then
            // closes.
            EMMProviderFactory.getEMMType(this).selectiveWipe(KernelService.shtp, this, true);
            finish();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        Utils.setupGreyStripIfTablet(IntermediateActivity.this, R.id.widthView);
        overridePendingTransition(R.animator.activity_fade_in_animation, R.animator.activity_fade_out_animation);
        frameAnimation.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(R.animator.activity_fade_in_animation, R.animator.activity_fade_out_animation);
        frameAnimation.stop();
    }

    public void doPostEnroll() {
        // Post-MAM enroll flag is cleared before the worker starts.
        WorkUtils.setPostMAMEnrollFlag(IntermediateActivity.this, false);
        thread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Values are read under the keys as stored: the domain comes from "token" and the
                // email from "pin"; a missing key gives null.
                String userName = enrollmentMap.get("user");
                String password = enrollmentMap.get("password");
                String domain = enrollmentMap.get("token");
                String email = enrollmentMap.get("pin");
                String cemAuthToken = enrollmentMap.get("cemAuthToken");
                logger.d("Starting post enrollment for : " + userName);
                // Interruption is checked once, before postEnroll; an interrupt from onStop that
                // arrives later does not stop this code.
                if (!thread.isInterrupted()) {
                    if (enrollmentMap.containsKey("AZURE_TOKEN")) {
                        logger.d("Starting post enrollment with azure flow: ");
                        // For azure the token is passed in the password field
                        password = enrollmentMap.get("AZURE_TOKEN");
                    } else {
                        logger.d("Starting post enrollment with user name password: ");
                    }

                    EnrollmentFactory.getServerEnrollment(IntermediateActivity.this).postEnroll(IntermediateActivity.this, userName, password, domain, email, cemAuthToken);
                }
            }
        });
        thread.start();
    }

    @Override
    protected void onSaveInstanceState(Bundle outstate) {
        // Saved so that a recreated activity reads the map back in onCreate instead of the intent
        // extra.
        outstate.putSerializable(ENROLLMENT_MAP, (HashMap<String, String>) enrollmentMap);
        super.onSaveInstanceState(outstate);
    }

    @Override
    protected void onStop() {
        if (thread != null) {
            // interrupt only sets the thread's flag; a postEnroll call that is already running
            // goes on unless it checks that flag itself.
            thread.interrupt();
        }
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, MDMEnrollActivity.class);
        // Starts MDMEnrollActivity in a cleared task and closes this screen, so back does not
        // return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("exit the app", true);
        startActivity(intent);
        finish();
    }
}
