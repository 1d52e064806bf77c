/*
 * Runs one visit to the passcode screen: onCreate reads the PIN and starts an RSATimer, whose
 * callbacks write into the two text views, while onResume and onPause bracket the token-file
 * receiver. Leaving the screen closes the timer and finishes the activity, so a later visit starts
 * again from onCreate.
 */
package com.pelvaro.work.rsa.softtoken;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import com.pelvaro.work.broadcastreceiver.rsa.softoken.RSATokenFileBroadcastReceiver;
import com.tellelin.R;

/**
 * Shows the current passcode and the seconds remaining, refreshed every second by an RSATimer
 * built from the "Pin" intent extra. While shown, a token-file refresh builds the timer (and its
 * generator) again, so the code follows a newly imported token.
 */
public class RSAShowPinPasscodeActivity extends Activity implements RSATimerCallback, IRefreshRSASoftoken
{
    Context m_context;
    String m_pin;
    TextView m_tvPasscode = null;
    TextView m_tvTimeRemaining = null;
    RSATimer m_rsaTimer = null;
    /**
     * Built with this activity as its target, so a refresh broadcast can reach refreshRSASoftoken
     * while the receiver is registered.
     */
    RSATokenFileBroadcastReceiver m_refreshReceiver = new RSATokenFileBroadcastReceiver(this);


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        m_context = this;
        Intent i = getIntent();
        if(i != null)
        {
            // May be null if the extra is missing; it is passed to RSATimer unchanged on every
            // rebuild.
            m_pin = i.getStringExtra("Pin");
            showPasscodeView();
        }
        else
        {
            finish();
        }
    }

    @Override protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(RSATokenFileBroadcastReceiver.RSA_UNIQUE_ID_FILE_REFRESH_INTENT);
        // From API 33 a runtime receiver must state whether other apps may reach it;
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(m_refreshReceiver, filter, RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(m_refreshReceiver, filter);
    }

    @Override protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; closing the timer stops further ticks before
        // the activity finishes.
        unregisterReceiver(m_refreshReceiver);
        if(m_rsaTimer != null)
        {
            m_rsaTimer.Close();
        }
        finish();
    }

    private void showPasscodeView()
    {
        // Re-inflating on refresh gives fresh views, which are looked up before the timer is built
        // because both the error path below and the timer callbacks write to them.
        setContentView(R.layout.rsashowpasscode);

        m_tvPasscode = (TextView)findViewById(R.id.rsadefaultpasscodeTextViewTokenCode);
        m_tvTimeRemaining = (TextView)findViewById(R.id.rsadefaultpasscodeTextViewTimeRemaining);

        try
        {
            m_rsaTimer = new RSATimer(m_context, this, m_pin);
        }
        catch (com.rsa.securidlib.exceptions.InvalidParameterException e)
        {
            // On failure m_rsaTimer keeps its previous value, null or an already closed timer, so
            // no ticks follow.
            showRSAOtpError(R.string.strRSAPasscodeErr);
        }
        catch (com.rsa.securidlib.exceptions.SecurIDLibException e)
        {
            showRSAOtpError(R.string.strRSAPasscodeErr);
        }
    }

    void showRSAOtpError(int id)
    {
        m_tvPasscode.setText(id);
        m_tvTimeRemaining.setText("");
    }

    @Override
    public void refreshRSASoftoken()
    {
        if(m_rsaTimer != null)
        {
            // The old timer is closed first so that only one timer drives the views after the
            // rebuild.
            m_rsaTimer.Close();
        }
        showPasscodeView();
    }

//region implementation of RSATimerCallback

//These callbacks would update the UI only

    @Override
    public boolean onPasscodeChange(String code, int timeRemaining)
    {
        m_tvPasscode.setText(code);
        String sec_remaining = String.format(getResources().getString(R.string.strSecRemaining), timeRemaining);
        m_tvTimeRemaining.setText(sec_remaining);
        // Returning true makes RSATimer schedule the next one-second tick.
        return true;
    }

    @Override
    public void onPasscodeError(int errorCode)
    {
        m_tvPasscode.setText("");
        String error = "";
        switch (errorCode)
        {
            // These are the numbers RSATimer reports for each exception type; any other value
            // leaves the message empty.
            case 12:
                error = getResources().getString(R.string.strRSAInvalidPinErr);
                break;
            case 13:
                error = getResources().getString(R.string.strRSAInvalidPinLengthErr);
                break;
            case 14:
                error = getResources().getString(R.string.strRSAInvalidParameterErr);
                break;
            case 15:
                error = getResources().getString(R.string.strRSAExpiredTokenErr);
                break;
            case 11:
                error = getResources().getString(R.string.strRSAUnknownErr);
                break;
            default:
                break;
        }
        m_tvTimeRemaining.setText(error);
    }

//endregion implementation of RSATimerCallback
}
