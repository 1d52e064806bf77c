package com.pelvaro.work;

import android.content.Intent;

/**
 * An Abstract Activity class which derives from UICallbackActivity.
 * This class also ensures that appropriate authentication is acquired before proceeding for regular user initiated
 * activity launches and resumes.
 * User interactions are forwarded to the auth handler so that the inactivity timeout can be enforced.
 */

public abstract class AuthControlledUICallbackActivity extends UICallbackActivity {

	private AuthControllerActivityHandler m_AuthHandler = null;
	
    protected void initializeAuthHandler(int actionFlags) {
    	// Must be called before the first onResume for its auth check to run; a null handler is
    	// skipped everywhere.
    	this.m_AuthHandler = new AuthControllerActivityHandler(getApplicationContext(), actionFlags);
    }
	
	public void onResume() {
		super.onResume();
		if(m_AuthHandler!=null)
			this.m_AuthHandler.onResume(this);
    }
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The superclass handles the result first; the handler then sees every result code.
		super.onActivityResult(requestCode, resultCode, data);
		if(m_AuthHandler!=null)
			this.m_AuthHandler.onActivityResult(this, requestCode, resultCode, data);
	}
	
	public void onPause() {
	    super.onPause();
	    if(m_AuthHandler!=null) {
	    	 m_AuthHandler.onPause();
	    }
	}
	
	public void onUserInteraction(){			
		super.onUserInteraction();
		// Each touch reaches the auth handler so the inactivity timeout is measured from the last
		// interaction.
		setUserTouchedForInactivityTimer();
	 }
	
	protected void setUserTouchedForInactivityTimer() {
		if(m_AuthHandler!=null) {
			 m_AuthHandler.onUserInteraction();
		}
	 }
}
