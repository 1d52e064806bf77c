/*
 * Base for drawer activities that hand authentication lifecycle events to an
 * AuthControllerActivityHandler. Subclasses must call initializeAuthHandler to create it; until
 * they do, it stays null and resume, result, pause and interaction events are not forwarded. On
 * resume a set selectiveWipe flag takes priority: the whole FileConn preferences file is cleared
 * and re-enrollment starts instead of the handler's resume.
 */
package com.pelvaro.work.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.pelvaro.work.AuthControllerActivityHandler;
import com.pelvaro.work.DrawerUICallbackActivity;
import com.tellelin.enroll.EnrollClient;

public class AuthControlledSlidingActivity extends DrawerUICallbackActivity {

    private AuthControllerActivityHandler m_AuthHandler = null;
    protected void initializeAuthHandler(int controllerType){
         m_AuthHandler = new AuthControllerActivityHandler(getApplicationContext(), controllerType);
    }

    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences prefs = getSharedPreferences("FileConn", Context.MODE_PRIVATE);
        if (prefs.getBoolean("selectiveWipe", false)) {
            // Selective wipe occured so we will assume the user is not logged on and we start the enrollment process
            prefs.edit().clear().apply();
            EnrollClient.startReEnrollment(this);
        } else if(m_AuthHandler != null) {
            m_AuthHandler.onResume(this);
        }

    }

    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        if(m_AuthHandler != null) {
            m_AuthHandler.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    public void onPause () {
        super.onPause();
        if (m_AuthHandler != null) {
            m_AuthHandler.onPause();
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Each touch resets the handler's inactivity timer.
        setUserTouchedForInactivityTimer();
    }

    protected void setUserTouchedForInactivityTimer() {
        if (m_AuthHandler != null) {
            m_AuthHandler.onUserInteraction();
        }
    }


}
