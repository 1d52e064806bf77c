/*
 * Imports a client certificate into the VPN service. processImport registers a prompt handler and
 * a certificate listener through the caller's callback, reports the start, and runs a background
 * task that reads the file through FileRetriever and passes its bytes to the service's
 * RequestImportPKCS12. A handler timer cancels the task and reports failure after IMPORT_TIMEOUT
 * unless a user prompt or the completion callback stops it first. The final result arrives
 * asynchronously in ImportPKCS12CompleteCB, while failures found by the background task are
 * reported from onPostExecute using mExitMessage.
 */
package com.cisco.anyconnect.vpn.android.service.helpers.uri;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.service.ConnectPromptInfoParcel;
import com.cisco.anyconnect.vpn.android.service.ICertificateListener;
import com.cisco.anyconnect.vpn.android.service.IPromptHandler;
import com.cisco.anyconnect.vpn.android.service.IVpnCertificateList;
import com.cisco.anyconnect.vpn.android.service.IVpnService;
import com.cisco.anyconnect.vpn.android.service.VpnServiceResult;
import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.util.HashMap;

public class ClientCertImporter{
    private static final String ENTITY_NAME = "ClientCertImporter";  
    /**
     * Size limit handed to FileRetriever.getFile along with the location and scheme.
     */
    private static final int MAX_CERT_FILE_SIZE_BYTES = 256000;
    /**
     * Milliseconds the import may run before mImportTaskTimeout cancels it; 30000 ms is 30
     * seconds.
     */
    private final long IMPORT_TIMEOUT = 30000;
    /**
     * Key under which ImportPKCS12CompleteCB stores the returned hash bytes in the result map
     * passed to ImportEndCB.
     */
    public final static String IMPORT_RESULT_CERT_HASH_KEY = "cert_hash"; 

    private Context mContext;
    private IImportOperationCB mCallback;
    private IVpnService mVpnService;

    /**
     * Prompt handler registered with the service for the import; only user prompts are acted on,
     * and the other callbacks just log an error.
     */
    private IPromptHandler mPromptHandler = new IPromptHandler.Stub()
    {
        @Override
        public void BannerCB(String message)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "encountered unexpected BannerCB");
        }

        public boolean StartActivity(Intent intent) throws RemoteException
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "encountered unexpected StartActivity");
            return false;
        }

        @Override
        public Intent GetStartIntent() throws RemoteException {
            // not used
            return null;
        }

        @Override
        public void CertBannerCB(String message, byte[] clientCertHash, String[] issuerCertHints, boolean certHasChanged)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "encountered unexpected CertBannerCB");
        }

        @Override
        public void UserPromptCB(ConnectPromptInfoParcel promptData) throws RemoteException
        {
            AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "UserPromptCB");

            // A prompt means the service is waiting on the user, so the timeout is stopped to keep
            // it from cancelling the import while the prompt is shown.
            cancelImportTimer();
            
            //show the authentication prompt
            Intent promptIntent = new Intent("com.cisco.anyconnect.vpn.android.AUTHENTICATION_SHOW_INTENT");
            Bundle mBundle = new Bundle();
            mBundle.putParcelable("com.cisco.anyconnect.vpn.android.AUTHENTICATION_SHOW_KEY_USER_PROMPTS", promptData);
            promptIntent.putExtras(mBundle);
            // The prompt data travels as a parcelable extra, and the callback owner decides how to
            // launch the intent.
            mCallback.LaunchActivityOrService(promptIntent, false);
 
        }
    };

    /**
     * Receives the asynchronous import result; the other listener callbacks are empty.
     */
    private ICertificateListener mCertificateListener = new ICertificateListener.Stub()
    {

        @Override
        public void ClientCertificateCB(IVpnCertificateList certList) throws RemoteException
        {
            //Not used
        }

        @Override
        public void SCEPEnrollExitCB() throws RemoteException
        {
            //Not used
        }

        @Override
        public void SCEPEnrollStartCB() throws RemoteException
        {
            //Not used
        }
        
        @Override
        public void ImportPKCS12CompleteCB(byte[] hash, String statusString) throws RemoteException
        {
            //unregister
            mCallback.UnregisterCertificateListener(mCertificateListener);
            cancelImportTimer();
            
            String importMessage;
            HashMap<String, Object> resultData = new HashMap<String, Object>();
            resultData.put(IMPORT_RESULT_CERT_HASH_KEY, hash);
            
            // An empty hash counts as failure, and the service's status string becomes the
            // message; a non-empty hash is success with a translated message. Both cases pass the
            // hash in resultData.
            if(hash.length > 0) {
                importMessage = UITranslator.getString(2131427604);
                mCallback.ImportEndCB(true, importMessage, resultData);
            } else {
                importMessage = statusString;
                mCallback.ImportEndCB(false, importMessage, resultData); 
            }
            
            return;
        }
    };
    
    /**
     * Created once in the constructor; this single task instance is executed by processImport and
     * cancelled by the timeout or Cancel.
     */
    private final ProcessImportAsynchTask mProcessImportTask;
    /**
     * Set once both registrations succeed, so repeat calls to registerHandlers do nothing.
     */
    private boolean mRegisteredHandlers;
    /**
     * Failure text set by importPkcs12 on the background thread and read in onPostExecute; while
     * it is still null, a default translated message is used.
     */
    private String mExitMessage;

//-------------------------------------------------------------------------    
    public ClientCertImporter(IImportOperationCB callback, Context context, IVpnService service)
    {
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "CertImporter()");     
            
        // All three collaborators are required, and any null fails construction at once.
        if(null == callback || null == context || null == service)
        {
            throw new IllegalArgumentException("Null argument(s) passed to CertImporter()");
        }
        
        mCallback = callback;
        mContext = context;
        mVpnService = service;
        
        mProcessImportTask = new ProcessImportAsynchTask();
    }
  
//-------------------------------------------------------------------------    
    /**
     * Attempts to import a client certificate.
     * @param type - supported cert type
     * @param fileScheme - the scheme to use when looking for the file
     * @param fileLoc Uri location, file path, or stream
     * @return true if the process has started and is calling back with status
     */
    public boolean processImport(ImportTypes type, FileRetriever.SupportedURISchemes fileScheme, String fileLoc)
    {    
        try
        {
            // Registration runs before the location check, so a failed registration has already
            // reported ImportEndCB before its VpnServiceException is caught below and false is
            // returned.
            registerHandlers();

            if(null == fileLoc)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "null location parameter.");
                return false;
            }

            String importStartMessage;
            
            // Only pkcs12 is handled; any other type returns false without calling ImportStartCB
            // or starting the timer.
            switch(type)
            {
                case pkcs12:
                    importStartMessage = UITranslator.getString(2131427601);
                    mCallback.ImportStartCB(importStartMessage);
                    // The task receives the type name, the scheme name and the location as three
                    // strings; doInBackground lowercases the first two before using them.
                    mProcessImportTask.execute(new String[] {type.toString(), fileScheme.name().toString(), fileLoc});
                    // The timer starts right after the task is queued, so the timeout window
                    // covers both file retrieval and the wait for the completion callback.
                    startImportTimer();
                    break;
                // Add additional file formats here
                default:
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Invalid import type.");
                    return false;
            }
            
            return true;
        }
        catch(VpnServiceException vse)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "processImport failed due to exception.", vse);
            return false;
        }
    }
    
//-------------------------------------------------------------------------           
    private class ProcessImportAsynchTask extends AsyncTask<String, Void, Boolean>
    {
        /**
         * Requires exactly three non-null strings, parses the type, and for pkcs12 runs
         * importPkcs12 with the location and the lowercased scheme; any failure returns false so
         * onPostExecute reports it. A true result only means the service accepted the request,
         * since the outcome arrives later through ImportPKCS12CompleteCB.
         */
        @Override
        protected Boolean doInBackground(String... params)
        {
            AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "doInBackground()");
            
            //verify parameters
            if(3 != params.length)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Invalid number of arguments.");
                return false;
            }

            for(String param : params)
            {
                if(null == param)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "null paramaters passed to doInBackground");
                    return false;
                }             
            }
            
            ImportTypes type; 
            String location; //filename, uri location, or file stream
            
            //get the import type
            try
            {
                // valueOf throws IllegalArgumentException for a name that matches no constant,
                // which is logged and returned as failure.
                type = ImportTypes.valueOf(params[0].toLowerCase());
            }
            catch(IllegalArgumentException iae)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Invalid import type: " + params[0]);
                return false;
            }
            
            location = params[2];
            
            switch(type)
            {
                case pkcs12:
                    if(!importPkcs12(location, params[1].toLowerCase()))
                    {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Failed to import pkcs12.");
                        return false;
                    }
                    break;
                // Add additional file formats here
                default:
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Invalid import type.");
                    return false;
             }
            
            return true;
        }
        
        @Override
        protected void onPostExecute(Boolean result)
        {
            // On success nothing is reported here, because the completion callback does that. On
            // failure the timer is stopped and ImportEndCB gets the message set during the import,
            // or a default one. A cancelled task gets onCancelled instead of this method, so the
            // timeout path reports its own end.
            if (!result)
            {
                if(null == mExitMessage) {
                    mExitMessage = UITranslator.getString(2131427605);
                }

                cancelImportTimer();
                mCallback.ImportEndCB(false, mExitMessage, new HashMap<String, Object>());
            }
        }
    }

//-------------------------------------------------------------------------    
    private static class VpnServiceException extends Exception
    {
        private static final long serialVersionUID = 1L;

        /**
         * Raised only by registerHandlers, after the failure has already been reported through
         * ImportEndCB.
         */
        public VpnServiceException(String message)
        {
            super(message);
        }
    }

//------------------------------------------------------------------------       
    private Handler mHandler = new Handler()
    {
        // No messages are sent; the handler only serves as the queue for the timeout runnable.
        @Override
        public void handleMessage( Message msg )
        {
 
        }
    };

//------------------------------------------------------------------------    
    private void startImportTimer()
    {
        // Removing any pending timeout first keeps at most one scheduled, so a restart begins a
        // fresh 30-second window.
        mHandler.removeCallbacks(mImportTaskTimeout);
        mHandler.postDelayed(mImportTaskTimeout, IMPORT_TIMEOUT);
    }

//------------------------------------------------------------------------    
    private Runnable mImportTaskTimeout = new Runnable() {
        // Runs on the handler's thread once IMPORT_TIMEOUT passes without a prompt, completion or
        // failure cancelling it.
        public void run() {
            cancelImportTask();
        }
    };

//------------------------------------------------------------------------    
    private void cancelImportTask()
    {
        if (mProcessImportTask != null) {
            // cancel(true) allows the background thread to be interrupted, and the end callback is
            // reported here directly with its own translated message.
            mProcessImportTask.cancel(true);
            mCallback.ImportEndCB(false, UITranslator.getString(2131427737), new HashMap<String, Object>());
        }
    }

//------------------------------------------------------------------------    
    private void cancelImportTimer()
    {
        mHandler.removeCallbacks(mImportTaskTimeout);
    }

//------------------------------------------------------------------------    
    private void registerHandlers() throws VpnServiceException
    {
        // Registration is done at most once per importer.
        if (mRegisteredHandlers == true)
            return;
        
        if(!mCallback.RegisterPromptHandler(mPromptHandler))
        {
            // The failure is reported to the caller before throwing, so the catch in processImport
            // only logs and returns false.
            mCallback.ImportEndCB(false, UITranslator.getString(2131427539), new HashMap<String, Object>());
            throw new VpnServiceException("RegisterPromptHandler failed.");
        }
        
        if(!mCallback.RegisterCertificateListener(mCertificateListener))
        {
            mCallback.ImportEndCB(false, UITranslator.getString(2131427539), new HashMap<String, Object>());
            throw new VpnServiceException("RegisterCertificateListener failed.");
        }
        
        mRegisteredHandlers = true;
    }

//------------------------------------------------------------------------    
    private boolean importPkcs12(String uri, String scheme)
    {
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "importPkcs12(String Enum)");
        byte[] cert = null;

        try {
            // A null return is treated as failure without setting mExitMessage, so the default
            // message is shown.
            cert = FileRetriever.getFile(uri, scheme, mContext, mCallback, MAX_CERT_FILE_SIZE_BYTES);
        } catch (FileRetriever.FileRetrieverException ae) {

            // Three result codes map to specific messages; any other code leaves mExitMessage
            // unchanged, so onPostExecute falls back to its default.
            if (FileRetriever.FileResultCode.failure_file_not_found == ae.getResult()) {
               mExitMessage = UITranslator.getString(2131427740);
            } else if (FileRetriever.FileResultCode.failure_file_too_big == ae.getResult()) {
               mExitMessage = UITranslator.getString(2131427741);
            } else if (FileRetriever.FileResultCode.failure_invalid_uri == ae.getResult()) { 
               mExitMessage = UITranslator.getString(2131427701);
            }

            return false;
        }
        
        if (null == cert)
            return false;
 
        return importPkcs12(cert);
    }
    
    private boolean importPkcs12(byte[] certBuffer)
    {
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "importPkcs12(byte[])");
        VpnServiceResult svcResult;
        
        if(null == certBuffer)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "null certificate bytes passed");
            return false;
        }
        
        try
        {
            // A synchronous call to the service on the background thread; a RemoteException
            // returns false and leaves the message to the default.
            svcResult = mVpnService.RequestImportPKCS12(certBuffer);
        }
        catch (RemoteException e)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "RequestImportPKCS12 failed.");
            return false;
        }
        
        // Invalid-state and in-progress results get their own messages; any other non-success
        // result returns false with mExitMessage unchanged.
        if(svcResult.equals(VpnServiceResult.SUCCESS))
        {
            return true;
        }
        else if(svcResult.equals(VpnServiceResult.CERT_IMPORT_INVALID_STATE))
        {
            mExitMessage = UITranslator.getString(2131427608);
            return false;
        }
        else if(svcResult.equals(VpnServiceResult.CERT_IMPORT_IN_PROGRESS))  
        {
            mExitMessage = UITranslator.getString(2131427609);
            return false;           
        }
        
        return false;
    }
    
//------------------------------------------------------------------------    
    public void Cancel() {
		// Stops the timeout first so it cannot report an end later. cancel(false) does not
		// interrupt a running background step and, unlike the timeout, reports no ImportEndCB
		// itself.
		cancelImportTimer();
        if (null != mProcessImportTask) {
            mProcessImportTask.cancel(false);
        }
	}
}
