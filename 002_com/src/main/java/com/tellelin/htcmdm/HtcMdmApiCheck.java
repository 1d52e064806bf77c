package com.tellelin.htcmdm;

import com.pelvaro.work.log.Logger;

import java.lang.reflect.Method;

// checks once whether the HTC MDM interface is available, and then serves up the cached answer.

public class HtcMdmApiCheck {
	
	
	
	static Object syncObj = new Object();
	
	
	
	static Logger logger = Logger.getLogger("htcmdm."+(HtcMdmApiCheck.class.getSimpleName()));

	/**
	 * Both flags are read and written only inside the syncObj lock here.
	 */
	static volatile boolean checkDone = false;
	static volatile boolean haveFullHtcMdmIfaceAvailable = false; // initial value not needed, but available here

	

	public static boolean checkForHtcAPI() {
		synchronized(syncObj) { // only one thread performs the check
			if(checkDone) return (haveFullHtcMdmIfaceAvailable);
			// Set before probing, so a failed probe is never retried; every later call returns the
			// cached answer.
			checkDone = true;

			try {
				logger.d("checking for HTC MDM");
				
				// Looked up by name so this class still loads on devices without the HTC
				// interface.
				Class htcMdmIfaceClass = Class.forName("android.app.admin.HtcIfDevicePolicyManager");
				
				// the method itself is not used, but it has to be present for the interface to count as available.
				Method htcMdmIfaceGetMdmVersionMethod = htcMdmIfaceClass.getMethod("getEdmVersion");
				
				logger.i("HTC MDM found)");
				haveFullHtcMdmIfaceAvailable = true;
			}
			catch(ClassNotFoundException | NoClassDefFoundError ex) {
				logger.i("HTC MDM not found");
			}
			catch(NoSuchMethodException ex) {
				// the class is there, but without the version method
				logger.i("HTC MDM not found (no version)");
			}
			catch(Exception ex) {
				logger.i("HTC MDM not found"); // duplicate because confusing to have prior msg and punchline together
				logger.i("",ex); // the message will definitely be nice to have in this case
			}
			
			return (haveFullHtcMdmIfaceAvailable);
		}
	}
	


}
