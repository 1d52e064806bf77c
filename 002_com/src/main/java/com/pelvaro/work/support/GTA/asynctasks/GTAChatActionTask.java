/*
 * Uploads GTA chat logs off the UI thread and reports the outcome through an optional callback.
 * doInBackground hands the first parameter's cookie and the task's execution context to
 * GTAHelper.uploadLogs and records any DeliveryServicesException in the returned result.
 * onPostExecute then calls the success or failed callback according to that result's isSuccess.
 * onCancelled reports cancellation through notifyOnCancel and the canceled callback instead.
 */
package com.pelvaro.work.support.GTA.asynctasks;

import android.content.Context;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.Result;
import com.pelvaro.work.asynctask.BaseAsyncTask;
import com.pelvaro.work.deliveryservices.DeliveryServicesResult;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.support.GTA.GTAHelper;

public class GTAChatActionTask extends BaseAsyncTask<GTAChatActionTaskParams, Void, Result> {

    /**
     * May be null, in which case outcomes are reported only through notifyOnCancel on
     * cancellation.
     */
    private GTAChatActionTaskCallback   m_completionCallback;
    
	public interface GTAChatActionTaskCallback {
		 void onGTAChatLogUploadTaskSuccess();
		 void onGTAChatLogUploadTaskFailed();
		 void onGTAChatLogUploadTaskCanceled();

    }

    public GTAChatActionTask(final IUIActivityCallback uiCallback, Context context, GTAChatActionTaskCallback completionCallback) {
        super(uiCallback,context);
        m_completionCallback = completionCallback;
    }

    @Override
    public void onCancelled() { 

        notifyOnCancel(true);
        if(m_completionCallback!=null) {
            m_completionCallback.onGTAChatLogUploadTaskCanceled();
        }
    }

    @Override
    protected Result doInBackground(GTAChatActionTaskParams... asyncParams) {
        // Only the first element is read, so execute must be given at least one params object.
        GTAChatActionTaskParams params = asyncParams[0];

        DeliveryServicesResult returnResult = new DeliveryServicesResult();

        try {

            GTAHelper.uploadLogs(getExecutionContext(), params.m_cookie);
  
        } catch (DeliveryServicesException e) {
           returnResult.processException(e);
        }

        return returnResult;
      

    }

    @Override
    protected void onPostExecute(Result result) {

    	if(m_completionCallback!=null) {
    		if(result.isSuccess()) {
    			m_completionCallback.onGTAChatLogUploadTaskSuccess();
    		}
    		else {
    			m_completionCallback.onGTAChatLogUploadTaskFailed();	
    		}
    	}

    }

}
