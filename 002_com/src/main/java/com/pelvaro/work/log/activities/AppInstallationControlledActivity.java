package com.pelvaro.work.log.activities;

import android.content.Intent;
import android.widget.Toast;

import com.pelvaro.work.AuthControlledUICallbackActivity;
import com.pelvaro.work.util.PackageManagerUtils;
import com.tellelin.R;

/**
 * A UI activity which needs to act on delete app during user interaction 
 */
public class AppInstallationControlledActivity extends AuthControlledUICallbackActivity {

	private String m_packageName = 	null;
	
	/**
	 * It should be called as early as possible after onCreate.
	 * All activity which needs to act on delete app while in User interaction, should call it.
	 * @param packageName
	 */
	protected void initializeAppPackageName(String packageName) {
		m_packageName = packageName;
	}
	
	@Override
	/**
	 * Sub-class should call base implementation of this method.
	 */
	public void onResume() {
		checkIfActivityIsValid();
		super.onResume();
	}
	
	@Override
	/**
	 * Sub-class should call base implementation of this method.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		checkIfActivityIsValid();
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onStop() {
		super.onStop();
        }

	/**
	 * Can be called from any where in the implementation if needs to check whether
	 * activity is valid or needs to close it immediately.
	 * It should be called as soon as possible so that consequent action can be stopped.
	 */
	protected void checkIfActivityIsValid(){		
		// With no package name set the check is skipped, so the activity never closes itself.
		if(m_packageName != null){
			if (!PackageManagerUtils.isInstalledinDevice( this, m_packageName) ) {
				/**
				 * show message and finish this activity.
				 */
				Toast.makeText(this, R.string.strApplicationRemovedMessage, Toast.LENGTH_SHORT).show();
				// finish() only schedules closing; code after this call still runs, so callers
				// that must stop should check isFinishing().
				finish();
			}
		}		
	}
}
