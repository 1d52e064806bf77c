/*
 * Imports a VPN profile from a location off the UI thread and reports progress through an
 * IImportOperationCB. processImport signals the start and launches one AsyncTask; its background
 * step fetches at most MAX_PROFILE_SIZE bytes through FileRetriever.getFile, decodes them to text
 * with a name from getFileNameFromUrl, and hands both to IVpnService.ImportProfile. mExitMessage
 * is written on the background thread and read in onPostExecute, which passes the result and
 * message to ImportEndCB. Each instance holds a single task, so it can run at most one import.
 */
package com.cisco.anyconnect.vpn.android.service.helpers.uri;

import android.content.Context;
import android.os.AsyncTask;
import android.os.RemoteException;

import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.service.IVpnService;
import com.cisco.anyconnect.vpn.android.service.helpers.uri.FileRetriever.FileResultCode;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.android.util.AppLog.Severity;

import java.util.HashMap;

public class ProfileImporter {
	private static final String ENTITY_NAME = "ProfileImporter";
	private static final int MAX_PROFILE_SIZE= 256000; // 256kb
	
	
	private IImportOperationCB mCallback;
	private Context mContext;
	private IVpnService mVpnService;
	private String mExitMessage;
	/**
	 * Created once per importer; AsyncTask.execute throws IllegalStateException if called a second
	 * time on the same task.
	 */
	private final ProcessImportAsynchTask mProcessImportTask;
	
	public ProfileImporter(IImportOperationCB cb, Context context, IVpnService vpnService) {
		
		mCallback = cb;
		mContext = context;
		mVpnService = vpnService;
		
		if(null == cb || null == context || null == vpnService)
			throw new IllegalArgumentException("Null arg(s) passed to ProfileImporter");
		
		mProcessImportTask = new ProcessImportAsynchTask();
	}
	
	/**
	 * Returns true once the task is started, not when the import succeeds; the outcome arrives
	 * later through ImportEndCB. scheme.toString() passes the lowercase constant name, for example
	 * "https".
	 */
	public boolean processImport(String location, FileRetriever.SupportedURISchemes scheme) {
		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "processImport");
		if(null == location) {
			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "null location parameter.");
			return false;
		}
		
		mCallback.ImportStartCB(UITranslator.getString(2131427602));

		
		// Move network operations (in particular importProfile()) off of UI thread.
		mProcessImportTask.execute(location, scheme.toString());
		
		return true;
	}
	
	/**
	 * Send profile to service to be imported into persistant storage.
	 * @param fileLocation - path/url where profile resides.
	 * @param uriScheme - URI scheme of the location.
	 * @return true if the service imported the profile, false otherwise.
	 */
	private boolean importProfile(String fileLocation, String uriScheme) {
		
		byte[] profileBytes = null;
		
		try {
			profileBytes = FileRetriever.getFile(fileLocation, uriScheme, mContext, mCallback, MAX_PROFILE_SIZE);
		} catch (FileRetriever.FileRetrieverException e) {
			
			// Only these three codes set a message; failure_generic leaves mExitMessage null so
			// onPostExecute supplies the general failure text.
			if(FileResultCode.failure_file_not_found == e.getResult())
				mExitMessage = UITranslator.getString(2131427740);
			else if(FileResultCode.failure_file_too_big == e.getResult())
				mExitMessage = UITranslator.getString(2131427741);
			else if(FileResultCode.failure_invalid_uri == e.getResult())
				mExitMessage = UITranslator.getString(2131427696);
			
			return false;
		}
		
		if(null == profileBytes) {
			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "failed to get profile bytes");
			return false;
		}
		
		// get file contents as String
		String contentString = new String(profileBytes);
		// get the name of the profile for display purposes.
		String profileName = FileRetriever.getFileNameFromUrl(fileLocation, uriScheme);
		
		// A missing name is only logged; the profile is still sent to the service with a null
		// name.
		if(null == profileName)
			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "unable to get profile name");
		
		try {
			return mVpnService.ImportProfile(profileName, contentString);
		} catch (RemoteException e) {
			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "RemoteException thrown in ImportProfile", e);
			return false;
		}
	}
	
	public void Cancel () {
		// cancel(false) does not interrupt a running import; once cancelled, AsyncTask skips
		// onPostExecute, so ImportEndCB is not called.
		mProcessImportTask.cancel(false);
	}
	
	private class ProcessImportAsynchTask extends AsyncTask<String, Void, Boolean> {

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Boolean doInBackground(String... params) {
			AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "doInBackground()");
			// Expects exactly the location and scheme name sent by processImport; success holds
			// the location.
			if(2 != params.length) {
				AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Invalid number of arguments.");
				return false;
			}
			String success = params[0];
			if(success == null) {
				AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "location parameter was null");
				return false;
			}
			if(params[1] == null) {
				AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "scheme parameter was null");
				return false;
			}
			
			if(!importProfile(success, params[1].toLowerCase())) {
				AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Failed to import profile.");
				return false;
			}
			else {
				return true;
			}

		}
		
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Boolean importResults) {

			// if no exit message set, set the correct one.
			if(mExitMessage == null) {
				// check ImportResult.
				if (!importResults)
					mExitMessage = UITranslator.getString(2131427607);
				else
					mExitMessage = UITranslator.getString(2131427606);
			}

			// Reached on the UI thread only when the task was not cancelled; any message set by
			// importProfile is kept over the generic success or failure text chosen above.
			mCallback.ImportEndCB(importResults, mExitMessage, new HashMap<String, Object>());	
		}
	}
}
