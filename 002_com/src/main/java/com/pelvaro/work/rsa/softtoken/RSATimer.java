/*
 * Drives passcode updates by chaining one-shot Timer tasks a second apart: each task posts to a
 * Handler, where generateRSAOtp asks RSAPasscodeGenerator for the OTP and passes it to the
 * callback. The next tick is scheduled only after a callback that returns true, so an exception or
 * a false result ends the chain; Close sets m_closed and cancels the timer.
 */
package com.pelvaro.work.rsa.softtoken;

import android.content.Context;
import android.os.Handler;

import com.rsa.securidlib.Otp;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.SecurIDLibException;

import java.util.Timer;
import java.util.TimerTask;

public class RSATimer
{
    private static final int TIMER_MILLISEC = 1000;

    private String m_pin;

    private Timer m_showDefaultPassCodeTimer;

    private Handler m_handler;

    private RSATimerCallback m_rsaTimerCallback;

    private RSAPasscodeGenerator m_passcodeGenerator = null;

    /**
     * Checked on the handler side because a runnable posted just before Close can still run
     * afterwards.
     */
    private volatile boolean m_closed = false;


    private class GeneratePassCodeTask extends TimerTask
    {
        @Override
        public void run()
        {
            m_handler.post(new Runnable()
            {
                public void run()
                {
                    generateRSAOtp();
                }
            });

        }
    }

    public RSATimer(Context context, RSATimerCallback rsaTimerCallback, String pin) throws InvalidParameterException, SecurIDLibException {

        this.m_rsaTimerCallback = rsaTimerCallback;
        this.m_passcodeGenerator = new RSAPasscodeGenerator(context);
        this.m_pin = pin;
        m_showDefaultPassCodeTimer = new Timer("ShowDefaultPasscodeTimer", false);
        // The no-argument Handler binds to the calling thread's Looper, so the callbacks run
        // there, the UI thread when built from an Activity.
        m_handler = new Handler();
        // The first passcode appears only after this one-second delay.
        m_showDefaultPassCodeTimer.schedule(new GeneratePassCodeTask(), TIMER_MILLISEC);
    }

    void generateRSAOtp()
    {
        Otp otp = null;
        if(m_closed)
        {
            return;
        }
        try
        {
            otp = m_passcodeGenerator.getOtp(m_pin);
            if(m_rsaTimerCallback.onPasscodeChange(otp.getOtp(),otp.getTimeRemaining()) == true)
            {
                // Each tick is scheduled one second after the previous one finished, not at a
                // fixed rate.
                m_showDefaultPassCodeTimer.schedule(new GeneratePassCodeTask(), TIMER_MILLISEC);
            }
        }
        catch (com.rsa.securidlib.exceptions.InvalidPinException e)
        {
            m_rsaTimerCallback.onPasscodeError(12);
        }
        catch (com.rsa.securidlib.exceptions.InvalidPinLengthException e)
        {
            m_rsaTimerCallback.onPasscodeError(13);
        }
        catch (com.rsa.securidlib.exceptions.InvalidParameterException e)
        {
            m_rsaTimerCallback.onPasscodeError(14);
        }
        catch (com.rsa.securidlib.exceptions.ExpiredTokenException e)
        {
            m_rsaTimerCallback.onPasscodeError(15);
        }
        catch (com.rsa.securidlib.exceptions.SecurIDLibException e)
        {
            // Any SecurIDLibException not matched above reports 11, and no further tick is
            // scheduled.
            m_rsaTimerCallback.onPasscodeError(11);
        }
    }

    public void Close()
    {
        m_closed = true;
        if(m_showDefaultPassCodeTimer != null)
        {
            m_showDefaultPassCodeTimer.cancel();
        }
    }

}
