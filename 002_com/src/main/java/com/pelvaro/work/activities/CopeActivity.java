/*
 * Shows the COPE layout and wires its single button to start log creation for a COPE device owner.
 * The fixed arguments are the MDM server type, 1, a display name, the com.tellelin package and an
 * empty string. Creation and stop are only logged.
 */
package com.pelvaro.work.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.pelvaro.work.ServerType;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.log.activities.CreateLogActivity;
import com.tellelin.R;

public class CopeActivity extends Activity {
    private Logger logger = Logger.getLogger(CopeActivity.class.getSimpleName());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.i("COPE activity created");
        setContentView(R.layout.activity_cope);

        Button createAndSend = (Button) findViewById(R.id.sendLogCopeDO);
        createAndSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // None of these arguments depend on activity state, so every click builds the same
                // intent.
                Intent intent = CreateLogActivity.getIntentForCopeDeviceOwner(CopeActivity.this, ServerType.MDM_TYPE, 1, "Citrix SecureHub", "com.tellelin", "");
                CopeActivity.this.startActivity(intent);
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        logger.i("COPE activity stopped");
    }
}
