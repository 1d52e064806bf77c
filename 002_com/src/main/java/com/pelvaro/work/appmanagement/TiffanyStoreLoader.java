/*
 * Loads the web store launch URL off the main thread through an AndroidX AsyncTaskLoader.
 * loadInBackground gets the AppManagementController for the given controller's profile, asks it
 * for the URL using the shared delivery-services context, and wraps the URL or the failure in a
 * TiffanyStoreLoaderResult. Cancelling the loader cancels that context, and loadInBackground
 * checks the context before it starts.
 */
package com.pelvaro.work.appmanagement;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.pelvaro.work.Result;
import com.pelvaro.work.activities.AllInOneController;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.log.Logger;
import com.tellelin.monitor.Monitor;

public class TiffanyStoreLoader extends AsyncTaskLoader<TiffanyStoreLoader.TiffanyStoreLoaderResult> {
    private static final Logger m_logger = Logger.getLogger(TiffanyStoreLoader.class);
    DSClientExecutionContext m_dsContext;
    private AllInOneController m_controller;

    public TiffanyStoreLoader(Context context, AllInOneController controller,
                              DSClientExecutionContext dsCtx) {
        super(context);
        m_controller = controller;
        m_dsContext = dsCtx;

    }


    @Override
    public TiffanyStoreLoaderResult loadInBackground() {
        m_logger.i("start loadInBackground()");

        TiffanyStoreLoaderResult result = new TiffanyStoreLoaderResult();

        // When the context is already cancelled, this returns a result with both url and result
        // left null.
        if(m_dsContext.isCancelled()) {
            return result;
        }

        try{
            result.url = AppManagementController.getInstance(Monitor.getAppContext(),
                    m_controller.getProfileId()).getWebStoreLaunchURL(m_dsContext, Monitor.getAppContext());

            m_logger.d("Tiffany store launchUrl has been retrieved");
        } catch (DeliveryServicesException e) {
            // On failure url stays null and result carries the exception and its mapped error
            // code. On success result stays null, so callers tell the two cases apart by which
            // field is set.
            result.result = new Result();
            result.result.exception = e;
            result.result.asyncTaskResult = Result.getErrorCode(e);
            m_logger.i("new Tiffany store DeliveryServices error status : " +  result.result.asyncTaskResult);
        }

        return result;
    }

    @Override
    public void cancelLoadInBackground() {
        // Cancels the shared context, so a later loadInBackground call returns early.
        if(m_dsContext != null) {
            m_dsContext.cancel();
        }
    }

    public static class TiffanyStoreLoaderResult {
        public Result result;
        public String url;
    }
}
