package com.pelvaro.work;

import android.content.Intent;

/**
 * An Activity class which derives from AppcompatActionBarActivityUICallback and implements IUIActivityCallback interface.
 * This class also ensures that appropriate authentication is acquired before proceeding for regular user initiated
 * activity launches and resumes.
 */

public class AuthControlledAppcompatActionBarActivityUICallback extends AppcompatActionBarActivityUICallback {

	private AuthControllerActivityHandler m_AuthHandler = null;
	
    protected void initializeAuthHandler(int actionFlags) {
    	// Until this runs, every lifecycle call below skips the auth handler.
    	this.m_AuthHandler = new AuthControllerActivityHandler(getApplicationContext(), actionFlags);
    }
	
	public void onResume() {
		super.onResume();
		if(m_AuthHandler!=null)
			this.m_AuthHandler.onResume(this);
    }
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The superclass runs first so a waiting startActivityAndWaitForResult is released; the
		// handler still sees every result, including that one.
		super.onActivityResult(requestCode, resultCode, data);
		if(m_AuthHandler!=null)
			this.m_AuthHandler.onActivityResult(this, requestCode, resultCode, data);
	}
	
	public void onStop() {
	    super.onStop();
	    if(m_AuthHandler!=null) {
	    	 // In this class the handler is notified on onStop, not onPause.
	    	 m_AuthHandler.onStop();
	    }
	}
	
}
