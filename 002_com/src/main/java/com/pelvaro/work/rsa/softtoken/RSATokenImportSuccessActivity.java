/*
 * Runs after a successful import. It broadcasts a token refresh, then offers two buttons. One
 * closes the screen; the other opens RSAShowPinPasscodeActivity with DEFAULT_RSA_PIN as the "Pin"
 * extra and closes this screen.
 */
package com.pelvaro.work.rsa.softtoken;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pelvaro.work.broadcastreceiver.rsa.softoken.RSATokenFileBroadcastReceiver;
import com.tellelin.R;

public class RSATokenImportSuccessActivity extends Activity
{
    /**
     * Sent as the PIN when the user chooses to generate codes instead of entering one.
     */
    private static final String DEFAULT_RSA_PIN = "0000";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Notify RSATokenFileBroadcastReceiver on softoken import success
        RSATokenFileBroadcastReceiver.sendRSATokenFileRefreshBroadcast(this);
        showGeneratePinView();
    }

    View.OnClickListener m_generatePin = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            Intent intent = new Intent(RSATokenImportSuccessActivity.this, RSAShowPinPasscodeActivity.class);
            intent.putExtra("Pin", DEFAULT_RSA_PIN);
            startActivity(intent);
            // Finishing means Back from the code screen does not return here.
            finish();
        }
    };

    private void showGeneratePinView()
    {
        View v = null;
        setContentView(R.layout.tokenimportsuccess);

        v = findViewById(R.id.tokenimportButtonHavePin);
        v.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                finish();
            }
        });

        v = findViewById(R.id.tokenimportButtonGeneratePin);
        v.setOnClickListener(m_generatePin);
    }
}
