/*
 * Runs an account creation off the UI thread and turns its outcome into one call on the screen's
 * callback. onPreExecute gives the UI event sink a cancel hook. doInBackground builds the request
 * parameters, calls AddAccountClient and maps each outcome or exception onto an AddAccountResult.
 * onPostExecute reads that result back in a fixed order to pick the callback method.
 */
package com.pelvaro.work.profile.management.asynctasks;

import android.content.Context;
import android.content.Intent;

import java.security.GeneralSecurityException;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.Result;
import com.pelvaro.work.asynctask.BaseAsyncTask;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.certificatehandling.AcceptUserSelectedCertsFtuTrustManager;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.work.deliveryservices.utilities.ProfileCreationException;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.management.AddAccountClient;
import com.pelvaro.work.profile.management.AddAccountResult;
import com.pelvaro.work.profile.management.PreAccountCreationData;
import com.pelvaro.work.profile.management.asynctasks.params.AddAccountTaskParams;
import com.pelvaro.work.util.httputilities.UserAgentHelper;

/**
 * Adds the account of an already discovered server off the UI thread and reports the outcome to
 * its callback: the screen to start, the offline PIN that must be created first, a failure or the
 * user's cancel.
 */
public class AddAccountTask extends BaseAsyncTask<AddAccountTaskParams, Void, AddAccountResult> {

    private static final Logger m_logger = Logger.getLogger(AddAccountTask.class.getSimpleName());

    /**
     * onPostExecute calls the first, second or fourth method; onAccountCreationCancelled is called
     * only from the cancel hook set up in onPreExecute.
     */
    public interface AddAccountTaskCallback {
        void onAccountCreationSucceeded(Intent mainActivityIntent);

        void onAccountCreationFailed(Result result);

        void onAccountCreationCancelled();

        void onAccountCreationOfflinePasswordRequired(PreAccountCreationData preAccountCreationData);
    }

    /**
     * When this is null no cancel hook is registered, so the task can't report a cancel.
     */
    private final AsyncTaskEventSinks.UIEventSink m_uiEventSink;
    /**
     * Must be non-null whenever a UI event sink is given, because the cancel hook calls it without
     * a check; only onPostExecute skips a null one.
     */
    private final AddAccountTaskCallback m_callback;
    /**
     * AddAccountClient keeps no per-call state, so one instance per task is enough.
     */
    private final AddAccountClient m_addAccountClient = new AddAccountClient();

    public AddAccountTask(IUIActivityCallback uiActivityCallback, Context applicationContext,
                          AsyncTaskEventSinks.UIEventSink uiEventSink, AddAccountTaskCallback callback) {
        super(uiActivityCallback, applicationContext);
        m_uiEventSink = uiEventSink;
        m_callback = callback;
    }

    @Override
    protected void onPreExecute() {
        if (m_uiEventSink != null) {
            // The hook first tells the base task it was cancelled, then reports the cancel to the
            // screen.
            m_uiEventSink.onAysncTaskPreExecute(this, new AsyncTaskEventSinks.AsyncTaskCancelCallback() {
                @Override
                public void onCancelled() {
                    notifyOnCancel(true);
                    m_callback.onAccountCreationCancelled();
                }
            }, true);
        }
    }

    @Override
    protected AddAccountResult doInBackground(AddAccountTaskParams... taskParams) {
        // Only the first parameter object is read; executing with none throws
        // ArrayIndexOutOfBoundsException.
        AddAccountTaskParams params = taskParams[0];
        Context context = params.getContext();
        HttpRequestParameters httpRequestParams = new HttpRequestParameters();
        httpRequestParams.setKeyManager(params.getInputData().getKeyManager());
        // A fixed value, not taken from the user's input.
        httpRequestParams.setTimeout(10000);
        httpRequestParams.setUserAgent(UserAgentHelper.getUserAgentString());
        try {
            // Creating or setting this trust manager is the step in the try that can throw the
            // GeneralSecurityException caught below.
            httpRequestParams.setTrustManager(new AcceptUserSelectedCertsFtuTrustManager());
            Intent intent = m_addAccountClient.addAccount(getExecutionContext(), httpRequestParams,
                    params.getInputData(), AndroidDatabaseHelper.getHelper(context), context);
            return new AddAccountResult(intent);
        } catch (ProfileCreationException e) {
            m_logger.i("account creation waits for the offline password");
            return new AddAccountResult(e.getPreAccountCreationData());
        } catch (DeliveryServicesException e) {
            m_logger.e("account creation failed", e);
            return new AddAccountResult(e);
        } catch (GeneralSecurityException e) {
            m_logger.e("account creation failed", e);
            // Wrapped so that onPostExecute only ever has to handle a DeliveryServicesException.
            return new AddAccountResult(new DeliveryServicesException(e));
        }
    }

    @Override
    protected void onPostExecute(AddAccountResult result) {
        // With no callback, the result is dropped.
        if (m_callback == null) {
            return;
        }
        // The checks run in order: an intent means success, then pending PIN state. A result with
        // neither counts as a failure; for example, new AddAccountResult(e) from either catch
        // block has no intent and no PIN state, so it reaches the else.
        if (result.getResultIntent() != null) {
            m_callback.onAccountCreationSucceeded(result.getResultIntent());
        } else if (result.getPreAccountCreationData() != null) {
            m_callback.onAccountCreationOfflinePasswordRequired(result.getPreAccountCreationData());
        } else {
            Result failure = new Result();
            // The exception becomes the status of the Result that the callback receives.
            failure.processException(result.getDeliveryServicesException());
            m_callback.onAccountCreationFailed(failure);
        }
    }
}
